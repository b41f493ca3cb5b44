package net.calrora.client.utils.threadpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadPoolManagersTest {

    @Test
    void listRebuildsRunOneAtATimeInTheOrderTheyWereHandedIn() throws Exception {
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        UpdateListThreadPoolManager pool = UpdateListThreadPoolManager.getInstance();
        pool.execute(() -> {
            sleep(100);
            order.add(1);
            done.countDown();
        });
        pool.execute(() -> {
            order.add(2);
            done.countDown();
        });
        pool.execute(() -> {
            order.add(3);
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2, 3), order);
    }

    @Test
    void aShutDownPoolIsReplacedByANewOneThatRunsWork() throws Exception {
        MyThreadPoolManager old = MyThreadPoolManager.getInstance();
        old.shutDownNow();
        MyThreadPoolManager fresh = MyThreadPoolManager.getInstance(15);
        assertNotSame(old, fresh);
        CountDownLatch ran = new CountDownLatch(1);
        fresh.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
