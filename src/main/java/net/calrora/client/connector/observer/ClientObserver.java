package net.calrora.client.connector.observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import net.calrora.client.connector.ClientSingleton;

/**
 * <p>
 *     Implementation of {@link IGUIObserver GUI Observer}
 * </p>
 * <p>
 *     set of methods {@link #registerObserver(IGUIObservable, String)} and {@link #registerObserver(IGUIObservable, String[]) }
 *     guarantee that newly registered Observable will be notified for actions first.
 * </p>
 * <p>
 *     Incoming messages received through {@link #onNotifiedMessage(String, Map) onNotifiedMessage } are put into
 *     a pending queue, once for each observer registered for that action.
 * </p>
 * <p>
 *     Pending messages are drained on a dedicated scheduled thread.
 *     All notifications are posted to the JavaFX thread via {@link Platform#runLater(Runnable)}.
 * </p>
 */
public class ClientObserver implements IGUIObservable, IGUIObserver {

    /**
     * Tick period used when no delay is given; also the wait before the first tick.
     */
    private static final int DEFAULT_DELAY_MS = 50;

    /**
     * For each action, observers in notification order, newest registration first. A plain HashMap
     * with no locking of its own.
     */
    private final Map<String, List<IGUIObservable>> observerMap = new HashMap<>();
    /**
     * Lock-free queue, because onNotifiedMessage offers from the caller's thread while
     * dispatchTick polls on the dispatch thread.
     */
    private final Queue<PendingNotification> pendingQueue = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ClientObserver-dispatch");
                // Daemon thread, so an unshut dispatcher does not keep the JVM alive on exit.
                t.setDaemon(true);
                return t;
            });
    private final String name;
    private volatile boolean running = false;

    private ClientObserver(String name) {
        this.name = "ClientObserver-"+name;
        ClientSingleton.toLog(getClass().getSimpleName(), name + " created");
    }

    /**
     * Create new instance of ClientObserver with given name
     */
    public static ClientObserver getInstance(String name) {
        // Every call builds a new instance with its own dispatch thread; nothing is cached or
        // shared.
        return new ClientObserver(name);
    }

    /**
     * Start dispatching thread with given <b><i>delay</i></b>
     */
    public ClientObserver startWithScheduled(int delayMs) {
        // A repeated start is ignored, and the first delay stays in force. After shutDown the
        // executor rejects new schedules with RejectedExecutionException, so an instance cannot be
        // restarted.
        if (running) return this;
        running = true;
        // delayMs must be positive, or scheduleAtFixedRate throws IllegalArgumentException.
        scheduler.scheduleAtFixedRate(this::dispatchTick,
                delayMs, delayMs, TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * Start dispatching thread with default delay of {@value #DEFAULT_DELAY_MS}ms
     */
    public ClientObserver startWithScheduled() {
        return startWithScheduled(DEFAULT_DELAY_MS);
    }

    /**
     * Shuts down the dispatcher thread immediately
     */
    public void shutDown() {
        // Cleared first so onNotifiedMessage stops enqueueing. Items still queued are never
        // dispatched.
        running = false;
        scheduler.shutdownNow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerObserver(IGUIObservable observer, String action) {
        synchronized (observerMap) {
            List<IGUIObservable> list =
                    observerMap.computeIfAbsent(action, k -> new ArrayList<>());
            // Matched by identity. Re-registering moves the observer to the front instead of adding a
            // duplicate.
            list.removeIf(existing -> existing == observer);
            list.add(0, observer); // newly registered get notified first
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerObserver(IGUIObservable observer, String[] actions) {
        // A null array throws NullPointerException; duplicate actions only re-register.
        for (String action : actions) {
            registerObserver(observer, action);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeObserver(IGUIObservable observer, String action) {
        synchronized (observerMap) {
            List<IGUIObservable> list = observerMap.get(action);
            if (list != null) {
                list.removeIf(existing -> existing == observer);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseAllObservers() {
        synchronized (observerMap) {
            observerMap.forEach((action, list) -> list.clear());
            observerMap.clear();
        }
    }

    /**
     * Puts notification onto the internal queue for later
     * dispatch to appropriate Observables.
     */
    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // Messages that arrive before start or after shutDown are dropped, not buffered.
        if (!running) return;
        // Also dropped during system sleep and not replayed afterwards.
        if (ClientSingleton.getInstance().getMainViewModel().isSystemSleep()) {
            return;
        }

        List<IGUIObservable> snapshot;
        synchronized (observerMap) {
            List<IGUIObservable> targets = observerMap.get(action);
            if (targets == null || targets.isEmpty()) {
                return;
            }
            // Snapshot of targets so concurrent modification don't affect iteration
            snapshot = new ArrayList<>(targets);
        }
        for (IGUIObservable target : snapshot) {
            // One entry per target, all sharing the same data map instance.
            pendingQueue.offer(new PendingNotification(target, action, data));
        }
    }

    /**
     * Single scheduled dispatch tick.
     * Drains pending queue and posts the batch to JavaFX thread.
     */
    private void dispatchTick() {
        if (pendingQueue.isEmpty()) return;
        // Drain queue into local list
        List<PendingNotification> batch = new ArrayList<>();
        PendingNotification item;
        while ((item = pendingQueue.poll()) != null) {
            batch.add(item);
        }
        if (batch.isEmpty()) return;
        // Dispatch on JavaFX thread
        Platform.runLater(() -> {
            for (PendingNotification n : batch) {
                try {
                    n.target.onNotifiedMessage(n.action, n.data);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Currently does nothing.
     */
    public void checkForRunning() {
        // No-op here
    }

    @Override
    public String toString() {
        return name + " [running=" + running + "]";
    }

    // -------------------------------------------------------------------------
    // Pending notification holder
    // -------------------------------------------------------------------------

    /**
     * Simple value class: target observable + action + data payload.
     */
    private static final class PendingNotification {
        final IGUIObservable target;
        final String action;
        final Map<String, Object> data;

        PendingNotification(IGUIObservable target, String action, Map<String, Object> data) {
            this.target = target;
            this.action = action;
            this.data = data;
        }
    }
}
