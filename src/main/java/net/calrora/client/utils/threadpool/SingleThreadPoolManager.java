package net.calrora.client.utils.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One thread behind UpdateLists.scheduler: the list updates scheduled on it run in order, never
 * two at once.
 */
public class SingleThreadPoolManager {

    private static SingleThreadPoolManager instance;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SingleThreadPool");
        t.setDaemon(true);
        return t;
    });

    private SingleThreadPoolManager() {
    }

    public static synchronized SingleThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new SingleThreadPoolManager();
        }
        return instance;
    }

    public ExecutorService getThreadPoolExecutor() {
        return executorService;
    }
}
