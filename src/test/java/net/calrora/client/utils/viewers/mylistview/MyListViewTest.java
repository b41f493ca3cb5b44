package net.calrora.client.utils.viewers.mylistview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;

class MyListViewTest {

    @Test
    void theWheelStillScrollsTheListAfterTheScrollBarWasUsed() throws Exception {
        HeadlessFx.start();
        MyListView list = HeadlessFx.call(() -> {
            MyListView view = new MyListView();
            List<Pane> rows = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                Pane row = new Pane();
                row.setPrefHeight(40);
                rows.add(row);
            }
            view.setList(rows);
            Stage stage = new Stage();
            stage.setScene(new Scene(view, 300, 400));
            stage.show();
            return view;
        });
        Thread.sleep(500);
        double before = HeadlessFx.call(() -> {
            ScrollBar bar = (ScrollBar) list.lookup(".scroll-bar");
            Event.fireEvent(bar, mouse(MouseEvent.MOUSE_PRESSED));
            Event.fireEvent(bar, mouse(MouseEvent.MOUSE_RELEASED));
            Pane content = (Pane) ((FlingPane) list.getChildren().get(0)).getContent().get();
            Event.fireEvent(list.getChildren().get(0), new ScrollEvent(ScrollEvent.SCROLL, 10, 10, 10, 10,
                    false, false, false, false, false, false, 0, -40, 0, -40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            return content.getTranslateY();
        });
        Thread.sleep(500);
        double after = HeadlessFx.call(() -> ((FlingPane) list.getChildren().get(0)).getContent().get().getTranslateY());
        assertTrue(after < before, "the list moved on: " + before + " -> " + after);
    }

    private static MouseEvent mouse(EventType<MouseEvent> type) {
        return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }
}
