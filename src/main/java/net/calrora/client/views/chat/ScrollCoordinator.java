package net.calrora.client.views.chat;

import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

/**
 * Event-driven scroll coordinator.
 * <p>
 * All scroll operations are funneled through a single pipeline:
 * request → debounce → execute.
 * Callers simply call a request method. Only one actual scroll
 * fires per debounce window (cancel-and-reschedule collapses rapid events).
 * </p>
 */
public class ScrollCoordinator {

    /** What the coordinator should do when the next execution fires. */
    private static final int INTENT_NONE = 0;
    /**
     * pendingIntent holds one of these at a time. A newer request replaces an older one.
     */
    private static final int INTENT_SHOW_INDEX = 1;
    private static final int INTENT_KEEP_POSITION = 2;
    private static final int INTENT_SCROLL_TO_NEWEST_LOAD = 3;

    /**
     * Each signal restarts its timer. With signals every 50 ms, execute runs once, 80 ms after the
     * last signal.
     */
    private static final int DEBOUNCE_MS = 80;
    private static final int NEWEST_DEBOUNCE_MS = 40;
    private static final int BUTTON_SHOW_DEBOUNCE_MS = 400;

    /** Resolves a message ID to its current list index, returning a negative value if not found. */
    @FunctionalInterface
    public interface IndexResolver {
        int resolve(String messageId);
    }

    @FunctionalInterface
    public interface IntSupplier {
        int getAsInt();
    }

    private final VirtualFlow<?, ?> virtualFlow;
    private final IndexResolver indexResolver;
    private final IntSupplier listSizeSupplier;
    private final Runnable showScrollButton;
    private final Runnable hideScrollButton;

    // Pending state — only the LAST request wins (overwrites previous)
    private int pendingIntent = INTENT_NONE;
    /**
     * -1 means no index is pending.
     */
    private int pendingIndex = -1;
    private String keepVisibleId = null;
    private Runnable onScrollSettledOnce = null;

    /**
     * The debounce timer fires off the FX thread. observeOn(JavaFxScheduler.platform()) moves
     * execution back so the VirtualFlow is touched only on the FX thread.
     */
    private final PublishSubject<Boolean> scrollSignal = PublishSubject.create();
    private final Disposable disposable;

    // Separate fast-path for "scroll to newest" — fires faster than the general debounce
    private final PublishSubject<Boolean> newestSignal = PublishSubject.create();
    private final Disposable newestDisposable;

    // Separate path for button visibility — debounced more aggressively so the
    // button only appears after scrolling stops
    private final PublishSubject<Boolean> buttonSignal = PublishSubject.create();
    private final Disposable buttonDisposable;

    public ScrollCoordinator(VirtualFlow<?, ?> virtualFlow,
                             VirtualizedScrollPane<?> scrollPane,
                             IndexResolver indexResolver,
                             IntSupplier listSizeSupplier,
                             Runnable showScrollButton,
                             Runnable hideScrollButton) {
        this.virtualFlow = virtualFlow;
        this.indexResolver = indexResolver;
        this.listSizeSupplier = listSizeSupplier;
        this.showScrollButton = showScrollButton;
        this.hideScrollButton = hideScrollButton;

        // General debounce: collapses rapid "show index" / "keep position" intents
        disposable = scrollSignal
                .debounce(DEBOUNCE_MS, TimeUnit.MILLISECONDS)
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        ignored -> execute(),
                        Throwable::printStackTrace
                );

        // Fast debounce for "scroll to newest" — short delay just to let VirtualFlow settle
        newestDisposable = newestSignal
                .debounce(NEWEST_DEBOUNCE_MS, TimeUnit.MILLISECONDS)
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        ignored -> executeScrollToNewest(),
                        Throwable::printStackTrace
                );

        // Slow debounce for button visibility — waits until scrolling stops
        buttonDisposable = buttonSignal
                .debounce(BUTTON_SHOW_DEBOUNCE_MS, TimeUnit.MILLISECONDS)
                .observeOn(JavaFxScheduler.platform())
                .subscribe(
                        ignored -> evaluateScrollButtonAfterStop(),
                        Throwable::printStackTrace
                );
    }

    // ===== Public request methods =====

    /** Scroll so the row at given index is visible. At index 0, forces estimatedScrollY to 0. */
    public void requestShowIndex(int index) {
        pendingIntent = INTENT_SHOW_INDEX;
        pendingIndex = index;
        scrollSignal.onNext(true);
    }

    /** Scrolls to newest, then fires callback. A previously pending callback is run immediately. */
    public void requestScrollToNewestOnLoad(Runnable onSettled) {
        // An overwritten callback is run at once so a caller waiting on it is never dropped.
        if (this.onScrollSettledOnce != null) {
            this.onScrollSettledOnce.run();
        }
        this.onScrollSettledOnce = onSettled;
        pendingIntent = INTENT_SCROLL_TO_NEWEST_LOAD;
        // Index 0 is the newest message. execute() ignores pendingIndex for this intent and always
        // shows 0.
        pendingIndex = 0;
        hideScrollButton.run();
        scrollSignal.onNext(true);
    }

    /** Keep the given message visible on screen (resolves ID to current index). */
    public void requestKeepPosition(String messageId) {
        // Null or empty IDs are ignored and leave any pending intent untouched.
        if (messageId != null && !messageId.isEmpty()) {
            this.keepVisibleId = messageId;
            pendingIntent = INTENT_KEEP_POSITION;
            scrollSignal.onNext(true);
        }
    }

    /** Scrolls to the newest message. Hides button immediately for responsiveness. */
    public void requestScrollToNewest() {
        hideScrollButton.run();
        newestSignal.onNext(true);
    }

    /**
     * Feeds the debounce pipeline but only if an intent is already pending.
     * Cancel-and-reschedule: rapid layout cascades collapse into one execution.
     */
    public void onLayoutChanged() {
        // Layout events never start a scroll on their own. They only push back the execution of an
        // already pending intent.
        if (this.pendingIntent != INTENT_NONE) {
            scrollSignal.onNext(true);
        }
    }

    /**
     * Cheap path: only toggles button visibility. No layout triggers, no scanning.
     */
    public void onScrollPositionChanged() {
        int size = listSizeSupplier.getAsInt();
        if (size == 0) return;

        int firstVisible = virtualFlow.getFirstVisibleIndex();
        int lastVisible = virtualFlow.getLastVisibleIndex();

        // A first visible index above 0 means the newest row is off screen.
        if (firstVisible > 0 && lastVisible > 0) {
            // Feed the slow debounce — button only appears after scrolling stops
            buttonSignal.onNext(true);
        } else {
            hideScrollButton.run();
        }
    }

    /** True when the user has scrolled away from the newest messages. */
    public boolean isUserScrolledUp() {
        int firstVisible = virtualFlow.getFirstVisibleIndex();
        return firstVisible > 0;
    }

    // ===== Internal execution =====

    private void execute() {
        // State is snapshotted and cleared before acting. Requests made during execution,
        // including from the settled callback, then start a fresh cycle instead of being wiped.
        int intent = pendingIntent;
        int index = pendingIndex;
        String keepId = keepVisibleId;
        pendingIntent = INTENT_NONE;
        pendingIndex = -1;
        keepVisibleId = null;
        Runnable settled = onScrollSettledOnce;
        onScrollSettledOnce = null;

        switch (intent) {
            case INTENT_SHOW_INDEX:
                executeShowIndex(index);
                break;
            case INTENT_SCROLL_TO_NEWEST_LOAD:
                executeShowIndex(0);
                break;
            case INTENT_KEEP_POSITION:
                executeKeepPosition(keepId);
                break;
            default:
                break;
        }

        // Fire settled callback
        if (settled != null) {
            // Runs even when a later request replaced the load intent, or when the list was empty
            // and nothing scrolled.
            settled.run();
        }
    }

    private void executeShowIndex(int index) {
        int size = listSizeSupplier.getAsInt();
        if (size == 0 || index < 0) return;
        // Clamps to the last row. For example, index 12 with size 10 shows row 9.
        int safe = Math.min(index, size - 1);
        try {
            if (safe == 0) {
                // Resetting the estimated offset puts the viewport at the very start, not merely
                // bringing row 0 into view.
                virtualFlow.estimatedScrollYProperty().setValue(0.0);
            }
            virtualFlow.show(safe);
        } catch (IndexOutOfBoundsException ignored) {
        }
        // Button state follows the target index even if show() threw.
        if (safe == 0) {
            hideScrollButton.run();
        } else {
            showScrollButton.run();
        }
    }

    /**
     * Resets the estimated scroll position, shows the newest message (index 0)
     * and hides the scroll button.
     */
    private void executeScrollToNewest() {
        int size = listSizeSupplier.getAsInt();
        // On an empty list nothing scrolls. requestScrollToNewest has already hidden the button.
        if (size == 0) return;

        try {
            virtualFlow.estimatedScrollYProperty().setValue(0.0);
            virtualFlow.show(0);
        } catch (Exception ignored) {
        }

        hideScrollButton.run();
    }

    /**
     * Debounced button visibility evaluation. Only fires after scrolling has stopped
     * for BUTTON_SHOW_DEBOUNCE_MS. Shows the scroll-to-bottom button if the user
     * is scrolled up from the newest messages.
     */
    private void evaluateScrollButtonAfterStop() {
        int size = listSizeSupplier.getAsInt();
        if (size == 0) return;

        int firstVisible = virtualFlow.getFirstVisibleIndex();
        int lastVisible = virtualFlow.getLastVisibleIndex();

        // The position is re-read after scrolling stops. A user who returned to the newest row
        // during the wait gets no button.
        if (firstVisible > 0 && lastVisible > 0) {
            showScrollButton.run();
        }
        // If first visible is 0, button was already hidden by onScrollPositionChanged
    }

    private void executeKeepPosition(String messageId) {
        if (messageId == null) return;
        // A negative result, such as for a message no longer in the list, means no scroll.
        int index = indexResolver.resolve(messageId);
        if (index >= 0) {
            executeShowIndex(index);
        }
    }

    // ===== Lifecycle =====

    public void dispose() {
        // Once the pipelines are disposed, later requests emit to no subscriber and have no
        // effect. A pending settled callback never runs.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (newestDisposable != null && !newestDisposable.isDisposed()) {
            newestDisposable.dispose();
        }
        if (buttonDisposable != null && !buttonDisposable.isDisposed()) {
            buttonDisposable.dispose();
        }
    }
}
