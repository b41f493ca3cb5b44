package net.calrora.client;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * The JavaFX toolkit for the tests that need it. It runs headless (Monocle) through the system properties
 * pom.xml's surefire configuration sets.
 */
public final class HeadlessFx {

    private HeadlessFx() {
    }

    /** Starts the toolkit, unless it runs already. */
    public static void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
    }

    /** Runs work on the FX thread and returns its result, waiting up to 10 seconds. */
    public static <T> T call(Callable<T> work) throws Exception {
        return call(work, 10);
    }

    /** Runs work on the FX thread and returns its result, waiting up to the given seconds. */
    public static <T> T call(Callable<T> work, long seconds) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(seconds, TimeUnit.SECONDS);
    }

    /** Runs work on the FX thread and waits up to 10 seconds until it is done. */
    public static void run(Runnable work) throws Exception {
        call(() -> {
            work.run();
            return null;
        });
    }
}
