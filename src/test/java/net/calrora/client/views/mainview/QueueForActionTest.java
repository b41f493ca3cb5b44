package net.calrora.client.views.mainview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;

/**
 * Values handed one by one to the queue (as BLF lamp updates are) while the JavaFX thread is busy drawing.
 */
class QueueForActionTest {

    @Test
    void everyValueReachesTheActionWhileTheFxThreadIsBusy() throws Exception {
        HeadlessFx.start();
        List<Integer> got = new CopyOnWriteArrayList<>();
        QueueForAction<Integer> queue = new QueueForAction<>(got::add);
        for (int i = 0; i < 10; i++) {
            Platform.runLater(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            });
            queue.addToQueue(i);
            Thread.sleep(150);
        }
        HeadlessFx.run(() -> { });
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), got);
    }
}
