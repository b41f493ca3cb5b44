/*
 * Serialises values into a consumer at a fixed pace on the JavaFX thread. addToQueue buffers up to
 * 500 values and starts an RxJava interval timer if none is running. Each tick polls one value and
 * passes it to the action, and a tick that finds the queue empty disposes the timer. The next add
 * then starts it again. addToQueue and stop share the instance lock, so the null check on the
 * timer handle and its reset never interleave.
 */
package net.calrora.client.views.mainview;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.calrora.client.connector.ClientSingleton;

public class QueueForAction<T> {

    /**
     * Bounded at 500, so add throws IllegalStateException when full; that value is logged and
     * dropped.
     */
    private final BlockingQueue<T> queueOfActions = new ArrayBlockingQueue<>(500);
    private Disposable disposableQueue;
    private final Consumer<T> action;

    /**
     * Milliseconds between ticks. It is read only when a timer starts, so a change takes effect
     * after the queue next drains and restarts. The default of 20 allows at most 50 values per
     * second.
     */
    private int interval = 20;

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public QueueForAction(Consumer<T> action) {
        this.action = action;
    }

    public synchronized void addToQueue(T value) {
        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(getClass().getSimpleName(), "addToQueue: " + value);
        try {
            queueOfActions.add(value);
        } catch (IllegalStateException ex) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error : " + ex.getMessage());
        }
        // Only one timer runs at a time; it is created only while the handle is null.
        if (disposableQueue == null) {
            start();
        }
    }

    private void start() {
        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(getClass().getSimpleName(), "start");
        initObservable();
    }

    private synchronized void stop() {
        // The emptiness check stops the timer only when nothing is waiting. A value added between
        // the empty tick and this call keeps the timer running.
        if (disposableQueue != null && queueOfActions.isEmpty()) {
            disposableQueue.dispose();
            disposableQueue = null;
        }
    }

    private void initObservable() {
        if (ClientSingleton.IS_DEBUG_MODE())
            ClientSingleton.toLog(getClass().getSimpleName(), "startObservable");

        // Each tick takes one queued value on the JavaFX thread and hands it on there, so stopping
        // the timer never drops a value taken; an empty queue stops the timer.
        disposableQueue = Observable
                .interval(interval, TimeUnit.MILLISECONDS)
                .doOnError(Throwable::printStackTrace)
                .observeOn(JavaFxScheduler.platform())
                .switchMap(tick -> {
                    if (!queueOfActions.isEmpty()) {
                        T value = queueOfActions.poll();
                        if (value != null) {
                            return Observable.just(value);
                        }
                    }
                    // An empty tick disposes the timer, so idle queues cost no ticks.
                    stop();
                    return Observable.<T>empty();
                })
                .subscribe(action::accept, Throwable::printStackTrace);
    }
}
