package net.calrora.client.utils.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The process-wide background pool. Callers hand it Runnables, or wrap its executor in an Rx
 * Scheduler. A caller that asks for a bigger pool than the current one makes it grow.
 */
public class MyThreadPoolManager {

    private static final int DEFAULT_POOL_SIZE = 10;

    private static MyThreadPoolManager instance;

    private final ThreadPoolExecutor threadPoolExecutor;

    private MyThreadPoolManager(int poolSize) {
        AtomicInteger count = new AtomicInteger();
        threadPoolExecutor = new ThreadPoolExecutor(poolSize, poolSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "MyThreadPool-" + count.incrementAndGet());
            // Daemon threads, so pending work does not keep the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });
    }

    public static MyThreadPoolManager getInstance() {
        return getInstance(DEFAULT_POOL_SIZE);
    }

    public static synchronized MyThreadPoolManager getInstance(int poolSize) {
        if (instance == null) {
            instance = new MyThreadPoolManager(poolSize);
        } else if (instance.threadPoolExecutor.getMaximumPoolSize() < poolSize) {
            instance.threadPoolExecutor.setMaximumPoolSize(poolSize);
            instance.threadPoolExecutor.setCorePoolSize(poolSize);
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        threadPoolExecutor.execute(runnable);
    }

    public ExecutorService getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    /**
     * Stops the pool and drops queued work. The next getInstance builds a new pool.
     */
    public void shutDownNow() {
        synchronized (MyThreadPoolManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        threadPoolExecutor.shutdownNow();
    }
}
