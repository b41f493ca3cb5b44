package net.calrora.client.utils.scheduledwork;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.util.Duration;

import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;

/**
 * A view's load handed to the scheduled service (as the history and activity views do) runs once.
 */
class MyScheduledServiceTest {

    @Test
    void aFailingLoadEndsFailedOnceInsteadOfRestartingTheSpentTask() throws Exception {
        HeadlessFx.start();
        Task<Object> load = new Task<Object>() {
            @Override
            protected Object call() throws Exception {
                throw new Exception("load failed");
            }
        };
        MyScheduledService service = HeadlessFx.call(() -> {
            MyScheduledService s = MyScheduledService.getInstance(load, "load").setOnSchedulerSucceeded(e -> { });
            s.startWithDelay(Duration.millis(10));
            return s;
        });
        Thread.sleep(1000);
        assertEquals(Worker.State.FAILED, HeadlessFx.call(service::getState));
        assertEquals(1, (int) HeadlessFx.call(service::getCurrentFailureCount));
    }
}
