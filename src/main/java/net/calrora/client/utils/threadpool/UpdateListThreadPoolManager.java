package net.calrora.client.utils.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One thread for list rebuilds, so they run one at a time in the order they were handed in and
 * the last rebuild asked for is the last one applied.
 */
public class UpdateListThreadPoolManager {

    private static UpdateListThreadPoolManager instance;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "UpdateListThreadPool");
        t.setDaemon(true);
        return t;
    });

    private UpdateListThreadPoolManager() {
    }

    public static synchronized UpdateListThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new UpdateListThreadPoolManager();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }
}
