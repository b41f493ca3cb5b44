/*
 * Runs a MyAction once, either after a millisecond delay through RxJava timers on a pooled thread,
 * or right away on the JavaFX thread. The delayed variants keep the subscription in job; each tick
 * runs the action, then calls cancel(), which clears the action and disposes the job.
 */
package net.calrora.client.utils.scheduledwork;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;

public class TimerExecutor {

    /**
     * Worker scheduler backed by the executor from MyThreadPoolManager.
     */
    private final Scheduler ioScheduler = Schedulers.from(MyThreadPoolManager.getInstance(15).getThreadPoolExecutor());

    private MyAction myAction;
    private Disposable job;

    private TimerExecutor() {
    }

    public static TimerExecutor getInstance() {
        return new TimerExecutor();
    }

    public TimerExecutor setMyAction(MyAction myAction) {
        this.myAction = myAction;
        return this;
    }

    public void start(MyAction myAction) {
        setMyAction(myAction);
        // Fixed 20 ms delay; the action runs on the pool thread.
        startWithDelay(20);
    }

    public void startInGUI(MyAction myAction) {
        // Runs inline when already on the FX thread, otherwise queues it; neither path touches
        // myAction or job.
        if (javafx.application.Platform.isFxApplicationThread()) {
            try {
                myAction.execute();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        } else {
            javafx.application.Platform.runLater(() -> {
                try {
                    myAction.execute();
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
            });
        }
    }

    public void startWithDelay(long delay) {
        job = Single.timer(delay, TimeUnit.MILLISECONDS, ioScheduler)
                .doOnError(getThrowableConsumer())
                .subscribe(tick -> {
                    // The local copy means a cancel() that nulls the field between the check and
                    // the call cannot cause a null call, and a tick after cancel() skips the
                    // action.
                    MyAction action = myAction;
                    if (action != null) {
                        action.execute();
                    }
                    cancel();
                }, getThrowableConsumer());
    }

    public void startWithDelayInGUIThread(long delay) {
        job = Single.timer(delay, TimeUnit.MILLISECONDS, ioScheduler)
                .observeOn(JavaFxScheduler.platform())
                .doOnError(getThrowableConsumer())
                .subscribe(tick -> {
                    myAction.execute();
                    cancel();
                }, getThrowableConsumer());
    }

    public void cancel() throws Exception {
        myAction = null;
        if (job != null && !job.isDisposed()) {
            job.dispose();
        }
        job = null;
    }

    public Consumer<? super Throwable> getThrowableConsumer() {
        return (Consumer<Throwable>) throwable -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "----------------------");
            throwable.printStackTrace();
        };
    }
}
