/*
 * Follows which Scene a Node belongs to and which Window holds that Scene, and turns JavaFX
 * property changes into the callbacks given to the Builder. After attach, each scene change is
 * handled later on the FX thread: the window listener moves from the old scene to the new one, and
 * the old window is dropped before the new one is picked up. For every tracked window, addWindow
 * installs listeners for showing, x/y location and, for a Stage, iconified, and removeWindow takes
 * them off again. The `attached` flag makes a scene change that was queued before detach do
 * nothing once it runs.
 */
package com.teamdev.jxbrowser.view.javafx.internal.offscreen;

import com.teamdev.jxbrowser.view.javafx.internal.window.NativeAwareWindow;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

final class SceneTracker implements ChangeListener<Scene> {

    private final Node node;
    private final Runnable onSceneSwitched;
    private final Runnable onWindowAppeared;
    private final Runnable onWindowDisappeared;
    /**
     * Listeners are kept in fields so that the same instances added to a property can later be
     * passed to removeListener; a new lambda would not match the registered one.
     */
    private final ChangeListener<Number> locationListener;
    private final ChangeListener<Window> windowListener;
    private final ChangeListener<Boolean> iconifiedListener;
    private final ChangeListener<Boolean> showingListener;

    /**
     * Scene whose windowProperty currently carries windowListener; null before the first handled
     * change and after detach.
     */
    private Scene scene;
    /**
     * Wrapper for the window holding the current scene, returned by window(); null while no window
     * is tracked.
     */
    private NativeAwareWindow window;
    private boolean attached;

    private SceneTracker(Node node,
                         Runnable onSceneSwitched,
                         Runnable onWindowAppeared,
                         Runnable onWindowDisappeared,
                         Runnable onWindowMoved,
                         Runnable onWindowMaximized,
                         Runnable onWindowMinimized) {
        this.node = node;
        this.onSceneSwitched = onSceneSwitched;
        this.onWindowAppeared = onWindowAppeared;
        this.onWindowDisappeared = onWindowDisappeared;
        // addWindow runs onWindowAppeared itself when a window is first tracked; this listener
        // covers later show and hide changes of that same window.
        this.showingListener = (o, oldValue, showing) -> {
            if (showing) {
                onWindowAppeared.run();
            } else {
                onWindowDisappeared.run();
            }
        };
        // X and y are listened to separately, so a diagonal move can run onWindowMoved twice.
        this.locationListener = (o, oldValue, newValue) -> onWindowMoved.run();
        // Leaving the minimized state (iconified false) is reported through onWindowMaximized, not
        // only a true maximize.
        this.iconifiedListener = (o, oldValue, minimized) -> {
            if (minimized) {
                onWindowMinimized.run();
            } else {
                onWindowMaximized.run();
            }
        };
        // The scene was moved to another window or taken out of one; null means no window now
        // holds it.
        this.windowListener = (o, oldWindow, newWindow) -> {
            if (newWindow != null) {
                addWindow(newWindow);
            } else {
                removeWindow();
            }
        };
    }

    static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only later scene changes are seen, since adding a ChangeListener does not fire it, so a
     * scene the node already has at this point is not tracked until the next change.
     */
    void attach() {
        attached = true;
        node.sceneProperty().addListener(this);
    }

    /**
     * Runs at once rather than deferred; clearing `attached` first makes any scene change still
     * queued by changed return without doing anything.
     */
    void detach() {
        attached = false;
        node.sceneProperty().removeListener(this);
        if (scene != null) {
            scene.windowProperty().removeListener(windowListener);
            scene = null;
        }
        if (window != null) {
            removeWindow();
        }
    }

    @Override
    public void changed(ObservableValue<? extends Scene> observable,
                        Scene oldScene, Scene newScene) {
        // The new scene is captured when the event fires, but the tracking switch happens in a
        // later FX pulse.
        Platform.runLater(() -> {
            if (!attached) {
                return;
            }
            // The old window is removed, which runs onWindowDisappeared, before the new scene's
            // window is added.
            if (scene != null) {
                scene.windowProperty().removeListener(windowListener);
                removeWindow();
            }
            scene = newScene;
            // A null new scene means the node left its scene; onSceneSwitched is not run in that
            // case.
            if (scene != null) {
                scene.windowProperty().addListener(windowListener);
                Window window = scene.getWindow();
                if (window != null) {
                    addWindow(window);
                }
                // Runs after addWindow, so the callback can already read window() when the new
                // scene has a window.
                onSceneSwitched.run();
            }
        });
    }

    NativeAwareWindow window() {
        return window;
    }

    /**
     * These start and stop methods act only on the currently tracked window; a window added later
     * gets location and minimize listeners again from addWindow.
     */
    void startTrackingMinimizing() {
        if (window != null) {
            startTrackingMinimizing(window.toolkitWindow());
        }
    }

    private void startTrackingMinimizing(Window window) {
        // Only a Stage has iconifiedProperty, so other window types are never tracked for
        // minimizing.
        if (window instanceof Stage) {
            ((Stage) window).iconifiedProperty().addListener(iconifiedListener);
        }
    }

    void stopTrackingMinimizing() {
        if (window != null) {
            stopTrackingMinimizing(window.toolkitWindow());
        }
    }

    private void stopTrackingMinimizing(Window window) {
        if (window instanceof Stage) {
            ((Stage) window).iconifiedProperty().removeListener(iconifiedListener);
        }
    }

    void startTrackingLocation() {
        if (window != null) {
            startTrackingLocation(window.toolkitWindow());
        }
    }

    private void startTrackingLocation(Window window) {
        window.xProperty().addListener(locationListener);
        window.yProperty().addListener(locationListener);
    }

    void stopTrackingLocation() {
        if (window != null) {
            stopTrackingLocation(window.toolkitWindow());
        }
    }

    private void stopTrackingLocation(Window window) {
        window.xProperty().removeListener(locationListener);
        window.yProperty().removeListener(locationListener);
    }

    /**
     * The wrapper is stored before onWindowAppeared runs, so the callback sees the new window
     * through window().
     */
    private void addWindow(Window newWindow) {
        window = NativeAwareWindow.newInstance(newWindow);
        newWindow.showingProperty().addListener(showingListener);
        startTrackingLocation(newWindow);
        startTrackingMinimizing(newWindow);
        onWindowAppeared.run();
    }

    /**
     * onWindowDisappeared runs while window() still returns the old wrapper; the null check makes
     * a repeated call do nothing.
     */
    private void removeWindow() {
        if (window != null) {
            onWindowDisappeared.run();
            Window toolkitWindow = window.toolkitWindow();
            toolkitWindow.showingProperty().removeListener(showingListener);
            stopTrackingLocation(toolkitWindow);
            stopTrackingMinimizing(toolkitWindow);
            window.detach();
            window = null;
        }
    }

    /**
     * The constructor's listeners and addWindow run the callbacks without null checks, so every
     * callback and the node should be set before build.
     */
    static final class Builder {

        private Runnable onSceneSwitched;
        private Runnable onWindowAppeared;
        private Runnable onWindowDisappeared;
        private Runnable onWindowMoved;
        private Runnable onWindowMaximized;
        private Runnable onWindowMinimized;
        private Node node;

        private Builder() {
        }

        Builder onSceneSwitched(Runnable onSceneSwitched) {
            this.onSceneSwitched = onSceneSwitched;
            return this;
        }

        Builder onWindowMoved(Runnable onWindowMoved) {
            this.onWindowMoved = onWindowMoved;
            return this;
        }

        Builder onWindowMaximized(Runnable onWindowMaximized) {
            this.onWindowMaximized = onWindowMaximized;
            return this;
        }

        Builder onWindowMinimized(Runnable onWindowMinimized) {
            this.onWindowMinimized = onWindowMinimized;
            return this;
        }

        Builder onWindowDisappeared(Runnable onWindowDisappeared) {
            this.onWindowDisappeared = onWindowDisappeared;
            return this;
        }

        Builder onWindowAppeared(Runnable onWindowAppeared) {
            this.onWindowAppeared = onWindowAppeared;
            return this;
        }

        Builder forNode(Node node) {
            this.node = node;
            return this;
        }

        SceneTracker build() {
            return new SceneTracker(
                    node,
                    onSceneSwitched,
                    onWindowAppeared,
                    onWindowDisappeared,
                    onWindowMoved,
                    onWindowMaximized,
                    onWindowMinimized
            );
        }
    }
}
