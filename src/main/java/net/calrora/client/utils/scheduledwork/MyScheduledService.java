/*
 * A JavaFX ScheduledService that runs a given Task after an optional delay and cancels itself when
 * it succeeds, so it stops after one successful run. Services made by name are tracked in a shared
 * static list until they succeed.
 */
package net.calrora.client.utils.scheduledwork;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;

public class MyScheduledService extends ScheduledService<Object> {

    /**
     * Names of name-constructed services that have not yet succeeded; duplicates are allowed, and
     * each success removes one entry.
     */
    public static List<String> count = new ArrayList<>();

    private String name = "";

    private boolean counted = false;

    private Task<Object> simpleTask = new Task<Object>() {
        @Override
        protected Object call() throws Exception {
            return null;
        }
    };

    private MyScheduledService(String name) {
        this.name = name;
        // ArrayList.add returns true, so these services always start counted.
        counted = count.add(name);
    }

    public static MyScheduledService getInstance(String name) {
        return new MyScheduledService(name);
    }

    public static MyScheduledService getInstance(Task<Object> task) {
        return new MyScheduledService(task, "");
    }

    public static MyScheduledService getInstance(Task<Object> task, String name) {
        return new MyScheduledService(task, name);
    }

    public MyScheduledService setOnSchedulerSucceeded(EventHandler<WorkerStateEvent> eventEventHandler) {
        super.setOnSucceeded(eventEventHandler);
        super.setOnFailed(event -> {
            ClientSingleton.toLog(getClass().getSimpleName(), name + " failed");
        });
        return this;
    }

    public MyScheduledService(Task<Object> simpleTask, String name) {
        this.simpleTask = simpleTask;
        this.name = name;
        // A failure ends scheduling instead of retrying.
        super.setRestartOnFailure(false);
    }

    public void startWithDelay(Duration sec) {
        super.setDelay(sec);
        super.start();
    }

    @Override
    public void succeeded() {
        // Cancel first so the scheduler does not queue another period.
        super.cancel();
        super.succeeded();
        if (counted) {
            counted = false;
            count.remove(name);
        }
    }

    @Override
    protected Task<Object> createTask() {
        // Hands back the stored task object itself on every call.
        return simpleTask;
    }
}
