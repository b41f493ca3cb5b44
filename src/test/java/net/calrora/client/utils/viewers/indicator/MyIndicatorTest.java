package net.calrora.client.utils.viewers.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;

class MyIndicatorTest {

    @Test
    void theBarSpansTheIndicatorWidth() throws Exception {
        HeadlessFx.start();
        double width = HeadlessFx.call(() -> {
            MyIndicator indicator = new MyIndicator();
            new Scene(new VBox(indicator), 200, 20).getRoot().layout();
            return ((Pane) ((Pane) indicator.getChildren().get(0)).getChildren().get(0)).getWidth();
        });
        assertEquals(200, width);
    }

    @Test
    void aValueOfAQuarterOfTheWidthFillsAQuarterOfTheBar() throws Exception {
        HeadlessFx.start();
        String style = HeadlessFx.call(() -> {
            MyIndicator indicator = new MyIndicator();
            new Scene(new VBox(indicator), 200, 20).getRoot().layout();
            indicator.setValue(50);
            return ((Pane) indicator.getChildren().get(0)).getChildren().get(0).getStyle();
        });
        assertTrue(style.contains("#252b40 25.0%"), style);
    }
}
