package net.calrora.client.utils.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread for notification work; shut down when the app restarts or exits.
 */
public class NotificationThreadPoolManager {

    private static NotificationThreadPoolManager instance;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NotificationThreadPool");
        t.setDaemon(true);
        return t;
    });

    private NotificationThreadPoolManager() {
    }

    public static synchronized NotificationThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new NotificationThreadPoolManager();
        }
        return instance;
    }

    public void shutDownNow() {
        synchronized (NotificationThreadPoolManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        executorService.shutdownNow();
    }
}
