package net.calrora.client.utils.splitpane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.SplitPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;

class MySplitPaneDividerSliderTest {

    @BeforeAll
    static void startFx() {
        HeadlessFx.start();
    }

    @Test
    void anOpenedSidePaneKeepsItsWidthAndClosingItTellsTheOwner() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch closed = new CountDownLatch(1);
        ISplitPaneDividerSlider owner = new ISplitPaneDividerSlider() {
            @Override
            public void dividerOpened(String id) {
                events.add("opened " + id);
            }

            @Override
            public void dividerClosed(String id) {
                events.add("closed " + id);
                closed.countDown();
            }
        };
        SplitPane split = new SplitPane(new Pane(), new Pane());
        MySplitPaneDividerSlider slider = new MySplitPaneDividerSlider(split, 0,
                MySplitPaneDividerSlider.Direction.RIGHT, owner);
        slider.setId("profileSplit");

        double[] p = HeadlessFx.call(() -> {
            split.resize(1000, 500);
            // the profile pane opens 300 px wide
            slider.moveDivider(false, 0.7, 300);
            split.resize(600, 500);
            slider.onResizeSplit();
            double atSix = split.getDividerPositions()[0];
            split.resize(1200, 500);
            slider.onResizeSplit();
            double[] positions = {atSix, split.getDividerPositions()[0]};
            slider.moveDividerToEndPosition();
            return positions;
        }, 5);

        assertEquals(0.5, p[0], 1e-9);
        assertEquals(0.75, p[1], 1e-9);
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("opened profileSplit", "closed profileSplit"), events);
        assertFalse(slider.isAimContentVisible());
        assertEquals(1.0, split.getDividerPositions()[0], 1e-9);
    }
}
