package net.calrora.client.views.tabs.utils;

import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;

import org.fxmisc.flowless.VirtualFlow;

/**
 * Scroll coordinator.
 *
 * Single-point scroll management for virtualized lists (VirtualFlow).
 *
 * This coordinator:
 * 1. Resolves the target scroll index before any mutation
 * 2. Runs the mutation (set, addAll, remove, etc.)
 * 3. Restores the scroll position in three passes:
 *    — Pass 1: immediately after the mutation
 *    — Pass 2: in a runLater
 *    — Pass 3: in a runLater inside the second, followed by a fade-in reveal
 *
 * @param <T> the data type of the virtualized list items
 */
public class TabScrollCoordinator<T> {

    private final VirtualFlow<T, ?> virtualFlow;
    private Node fadeNode;
    /**
     * True from the start of suppressDuringUpdate until reveal, which runs only after both
     * deferred passes. It is volatile so reads from other threads see the latest value.
     */
    private volatile boolean suppressed = false;

    /**
     * Supplier for the persisted scroll position.
     * When set, suppressDuringUpdate() will jump directly to this
     * position instead of the top (index 0).
     */
    private Supplier<Integer> startPositionSupplier;
    private static final double FADE_DURATION_MS = 120;

    public TabScrollCoordinator(VirtualFlow<T, ?> virtualFlow) {
        this.virtualFlow = virtualFlow;
    }

    /**
     * Sets the node that will be faded in after the triple scroll
     * restore completes.
     * Optional — if not set, no fade is applied.
     *
     * @param fadeNode the node to fade in after scroll settles
     */
    public void setFadeNode(Node fadeNode) {
        this.fadeNode = fadeNode;
    }

    /**
     * Sets a supplier for the persisted scroll position.
     * When set, updates jump to this position instead of the top.
     *
     * @param supplier returns the index to scroll to, or 0 for top
     */
    public void setStartPositionSupplier(Supplier<Integer> supplier) {
        this.startPositionSupplier = supplier;
    }

    /**
     * Suppress scroll restore during a mutation.
     *
     * Protocol:
     * 1. Set the suppressed flag
     * 2. Hide the fade node
     * 3. Run mutation (set, addAll, remove — whatever happens inside)
     * 4. Immediate scroll restore to the target position
     * 5. Two more scroll restores via runLater chain
     * 6. Fade-in reveal
     *
     * @param mutation the list mutation to run
     */
    public void suppressDuringUpdate(Runnable mutation) {
        suppressDuringUpdate(mutation, null);
    }

    /**
     * Suppress scroll restore during a mutation, with optional callback
     * fired after the fade-in reveal completes.
     *
     * @param mutation  the list mutation to run
     * @param onComplete callback fired after reveal (may be null)
     */
    public void suppressDuringUpdate(Runnable mutation, Runnable onComplete) {
        // 1. Suppress scroll handler
        suppressed = true;

        // Resolve target scroll position: persisted position, or 0 (top).
        final int targetIndex = resolveStartPosition();

        // 2. Hide content — transparent until scroll settles
        if (fadeNode != null) {
            // Hidden before the mutation so intermediate scroll positions are not seen. reveal
            // brings it back.
            fadeNode.setOpacity(0);
        }

        // The finally block runs the restore and reveal even when the mutation throws, so
        // suppressed is cleared and the node is shown again. The exception still propagates.
        try {
            // 3. Run mutation (caller: set, addAll, remove, etc.)
            mutation.run();
        } finally {
            // 4. Scroll to persisted position (or top) + triple restore chain
            scrollToIndex(targetIndex);
            // Each runLater pass re-applies the same target after work already queued on the FX
            // thread has run, in case the first jump did not hold.
            Platform.runLater(() -> {
                scrollToIndex(targetIndex);
                Platform.runLater(() -> {
                    scrollToIndex(targetIndex);
                    // 5. Reveal content with fade-in
                    reveal(onComplete);
                });
            });
        }
    }

    /**
     * Scroll the virtual flow to the first item (index 0).
     */
    public void requestScrollToTop() {
        // Deferred and unsuppressed: neither this nor requestShowIndex touches the flag or the
        // fade.
        Platform.runLater(() -> scrollToIndex(0));
    }

    /**
     * Request that the viewport shows a specific index.
     *
     * @param index the index to scroll to
     */
    public void requestShowIndex(int index) {
        Platform.runLater(() -> scrollToIndex(index));
    }

    /**
     * @return true while scroll is suppressed (across all runLater passes)
     */
    public boolean isSuppressed() {
        return suppressed;
    }

    // ================================================================
    // INTERNALS
    // ================================================================

    private void scrollToIndex(int index) {
        try {
            // Index 0 and anything below also reset the estimated offset to 0 before showing the
            // first item.
            if (index <= 0) {
                // Jump to very top: set scroll offset to 0 first,
                // then use showAsFirst(0).
                virtualFlow.estimatedScrollYProperty().setValue(0.0);
                virtualFlow.showAsFirst(0);
            } else {
                virtualFlow.showAsFirst(index);
            }
        } catch (Throwable t) {
            // Failures are only logged, so one bad pass does not stop the remaining passes or the
            // reveal.
            ClientSingleton.toLog("TabScrollCoordinator",
                    "scrollToIndex(" + index + ") error: " + t.getMessage());
        }
    }

    private void reveal(Runnable onComplete) {
        suppressed = false;

        // With no fade node, or one already fully opaque, onComplete runs at once. Otherwise it
        // runs only when the 120 ms fade ends.
        if (fadeNode != null && fadeNode.getOpacity() < 1.0) {
            FadeTransition ft = new FadeTransition(Duration.millis(FADE_DURATION_MS), fadeNode);
            ft.setFromValue(0);
            ft.setToValue(1);
            ft.setOnFinished(e -> {
                if (onComplete != null) onComplete.run();
            });
            ft.play();
        } else {
            if (onComplete != null) onComplete.run();
        }
    }

    /**
     * Resolves the target scroll position from the supplier,
     * or returns 0 (top) as fallback.
     *
     * @return persisted index, or 0
     */
    private int resolveStartPosition() {
        if (startPositionSupplier != null) {
            try {
                // A null from the supplier fails on unboxing and falls back to 0. Negative values
                // are clamped, so -3 gives 0.
                int pos = startPositionSupplier.get();
                return Math.max(0, pos);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }
}
