package net.calrora.client.utils.stage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;
import net.calrora.client.constants.Constants;

class ResizeHelperTest {

    @BeforeAll
    static void startFx() {
        HeadlessFx.start();
    }

    @Test
    void theCompactModeNarrowsTheWindowAndDraggedEdgesStopAtTheModesLimits() throws Exception {
        double[] s = HeadlessFx.call(() -> {
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            Pane root = new Pane();
            stage.setScene(new Scene(root, 1230, 728));
            stage.show();
            ResizeHelper helper = new ResizeHelper(stage);

            helper.setMinWidth(Constants.VIEW_MODE_WITHOUT_CHAT);
            double compact = stage.getWidth();
            helper.setMinWidth(Constants.VIEW_MODE_WITH_CHAT);
            double wide = stage.getWidth();

            // drag the bottom-right corner far up and left
            Scene scene = stage.getScene();
            double x = scene.getWidth() - 2;
            double y = scene.getHeight() - 2;
            fire(root, MouseEvent.MOUSE_MOVED, x, y, 0, 0);
            fire(root, MouseEvent.MOUSE_PRESSED, x, y, 0, 0);
            fire(root, MouseEvent.MOUSE_DRAGGED, x, y, -2000, -2000);
            fire(root, MouseEvent.MOUSE_RELEASED, x, y, -2000, -2000);
            double[] sizes = {compact, wide, stage.getWidth(), stage.getHeight(), helper.getCurrentWidth()};
            stage.hide();
            return sizes;
        });
        assertEquals(Constants.TABS_MENU_PANE_WIDTH + Constants.TABS_PANE_WIDTH + 2 * Constants.SHADOW_PADDING, s[0], 0.5);
        assertEquals(1230, s[1], 0.5);
        assertEquals(Constants.MIN_WIDTH, s[2], 0.5);
        assertEquals(Constants.MIN_HEIGHT, s[3], 0.5);
        assertEquals(Constants.MIN_WIDTH, s[4], 0.5);
    }

    private static void fire(Pane target, EventType<MouseEvent> type, double x, double y, double dx, double dy) {
        boolean primary = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
        Event.fireEvent(target, new MouseEvent(type, x, y, 1000 + x + dx, 500 + y + dy,
                type == MouseEvent.MOUSE_MOVED ? MouseButton.NONE : MouseButton.PRIMARY, 1,
                false, false, false, false, primary, false, false, false, false, false, null));
    }
}
