package com.teamdev.jxbrowser.view.javafx;

import static com.teamdev.jxbrowser.browser.callback.CreatePopupCallback.Response.create;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkState;
import static com.teamdev.jxbrowser.engine.RenderingMode.HARDWARE_ACCELERATED;
import static com.teamdev.jxbrowser.engine.RenderingMode.OFF_SCREEN;
import static com.teamdev.jxbrowser.internal.SystemProperties.getAsInt;
import static java.lang.Integer.MAX_VALUE;
import static java.lang.String.format;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.internal.ShowTextReplacementMenuCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.browser.internal.callback.ShowDropdownCallback;
import com.teamdev.jxbrowser.callback.internal.DefaultCallbacks;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.SystemProperties;
import com.teamdev.jxbrowser.internal.platform.win.MessageLoopHelper;
import com.teamdev.jxbrowser.internal.ui.HeadlessToolkits;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultAlertCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultBeforeFormRepostCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultBeforeUnloadCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultConfirmCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultOpenExtensionActionPopupCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultOpenExternalAppCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultOpenFileCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultOpenFilesCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultOpenFolderCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultOpenPopupCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultPrintCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultPromptCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultRequestPdfDocumentPasswordCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultSaveAsPdfCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultSaveCreditCardCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultSaveFileCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultSavePasswordCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultSaveUserDataProfileCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultSelectClientCertificateCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultSelectColorCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultShowContextMenuCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultShowDropdownCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultStartCaptureSessionCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultStartDownloadCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultUpdatePasswordCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultUpdateUserDataProfileCallback;
import com.teamdev.jxbrowser.view.javafx.callback.internal.DefaultShowSuggestionsCallback;
import com.teamdev.jxbrowser.view.javafx.callback.internal.DefaultShowTextReplacementMenuCallback;
import com.teamdev.jxbrowser.view.javafx.internal.RenderWidget;
import com.teamdev.jxbrowser.view.javafx.internal.WindowedWidget;
import com.teamdev.jxbrowser.view.javafx.internal.menu.SuggestionsListener;
import com.teamdev.jxbrowser.view.javafx.internal.offscreen.Graphics2dRenderWidget;
import com.teamdev.jxbrowser.view.javafx.internal.offscreen.IoSurfaceRenderWidget;
import com.teamdev.jxbrowser.view.javafx.internal.offscreen.OffScreenRenderWidget;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * Hosts a Chromium render widget in a StackPane. The widget type is fixed at construction from the
 * engine's rendering mode and the operating system.
 */
public final class BrowserView extends StackPane {

    private static final int GTK_VERSION_2 = 2;
    private final BrowserImpl browser;
    private final DragAndDrop dragAndDrop;
    private final DefaultCallbacks<BrowserCallback> defaultCallbacks;
    private final RenderingMode renderingMode;
    private final RenderWidget<?> renderWidget;
    private Subscription onBrowserClosed;

    /**
     * Creates an instance of {@code BrowserView} based on JavaFX {@code StackPane},
     * which encapsulates a Web page loaded into the specified {@code browser}.
     */
    public static BrowserView newInstance(Browser browser) {
        // Runs before the constructor, so an unsupported GTK version fails before any callback is
        // registered or listener attached.
        checkEnvironment();
        return new BrowserView(browser);
    }

    private BrowserView(Browser browser) {
        super();
        checkNotNull(browser);

        Logger.debug("UI Toolkit: JavaFX");
        final boolean nativeInputMethod =
                SystemProperties.hasProperty("jxbrowser.native.keyboard.input.enabled");
        Logger.debug(format("Keyboard input method: %s", nativeInputMethod ? "native" : "Java"));

        // Assumes the internal BrowserImpl; any other Browser implementation throws
        // ClassCastException here.
        this.browser = (BrowserImpl) browser;
        this.renderingMode = browser.engine().options().renderingMode();
        // Marks the thread running this constructor, so a view must be created on the thread that
        // pumps messages.
        if (MessageLoopHelper.isSupported()) {
            MessageLoopHelper.markAsMessageLoopThread();
        }
        // Building the callbacks already sets the dropdown and text-completion callbacks. The rest
        // take effect only at register() below.
        defaultCallbacks = defaultCallbacks();
        renderWidget = createRenderWidget(browserWidget());
        SuggestionsListener suggestionsListener = new SuggestionsListener(browser);
        // Runs once: it unsubscribes itself and undoes every registration made in this
        // constructor.
        onBrowserClosed = browser.on(BrowserClosed.class, event -> {
            defaultCallbacks.unregister();
            onBrowserClosed.unsubscribe();
            suggestionsListener.stopEventsProcessing();
            // Uses the same checks as registration, so only callbacks that were set get removed.
            unregisterCustomDropdownIfNecessary();
            unregisterTextCompletionCallbackIfNecessary();
        });
        dragAndDrop = new DragAndDropSupport();
        suggestionsListener.startEventsProcessing();

        // Registered last, after the render widget and listeners exist, so no default callback
        // fires against a half-built view.
        defaultCallbacks.register();


    }

    private BrowserWidget browserWidget() {
        return browser.widget();
    }

    private DefaultCallbacks<BrowserCallback> defaultCallbacks() {
        // Side effects on the browser and widget happen here, before the callback set is built.
        registerCustomDropdownIfNecessary();
        registerTextCompletionCallbackIfNecessary();
        return DefaultCallbacks.of(browser)
                .add((CreatePopupCallback) params -> create())
                .add(new DefaultOpenPopupCallback())
                .add(new DefaultAlertCallback(this))
                .add(new DefaultConfirmCallback(this))
                .add(new DefaultPromptCallback(this))
                .add(new DefaultOpenFileCallback(this))
                .add(new DefaultOpenFilesCallback(this))
                .add(new DefaultOpenFolderCallback(this))
                .add(new DefaultSaveFileCallback(this))
                .add(new DefaultSaveAsPdfCallback(this))
                .add(new DefaultSelectColorCallback(this))
                .add(new DefaultBeforeUnloadCallback(this))
                .add(new DefaultSelectClientCertificateCallback(this))
                .add(new DefaultBeforeFormRepostCallback(this))
                .add(new DefaultPrintCallback())
                .add(new DefaultShowContextMenuCallback(this))
                .add(new DefaultStartDownloadCallback(this))
                .add(new DefaultStartCaptureSessionCallback())
                .add(new DefaultOpenExternalAppCallback(this))
                .add(new DefaultShowSuggestionsCallback(this))
                .add(new DefaultSavePasswordCallback(this))
                .add(new DefaultUpdatePasswordCallback(this))
                .add(new DefaultSaveCreditCardCallback(this))
                .add(new DefaultSaveUserDataProfileCallback(this))
                .add(new DefaultUpdateUserDataProfileCallback(this))
                .add(new DefaultRequestPdfDocumentPasswordCallback(this))
                .add(new DefaultOpenExtensionActionPopupCallback())
                .build();
    }

    private void registerCustomDropdownIfNecessary() {
        if (isCustomDropdownsEnabled()) {
            // Set on the widget rather than the browser, and removed from the widget again on
            // close.
            browserWidget().set(ShowDropdownCallback.class, new DefaultShowDropdownCallback(this));
        }
    }

    private void registerTextCompletionCallbackIfNecessary() {
        if (isMacNativeInput()) {
            browser.set(ShowTextReplacementMenuCallback.class,
                    new DefaultShowTextReplacementMenuCallback(this));
        }
    }

    private void unregisterCustomDropdownIfNecessary() {
        if (isCustomDropdownsEnabled()) {
            browser.widget().remove(ShowDropdownCallback.class);
        }
    }

    private void unregisterTextCompletionCallbackIfNecessary() {
        if (isMacNativeInput()) {
            browser.remove(ShowTextReplacementMenuCallback.class);
        }
    }

    private boolean isCustomDropdownsEnabled() {
        // Custom dropdowns are drawn only for headless toolkits in off-screen mode.
        // Hardware-accelerated rendering never uses them.
        return HeadlessToolkits.isHeadlessToolkit() && renderingMode == OFF_SCREEN;
    }

    private boolean isMacNativeInput() {
        return Environment.isMac() &&
                SystemProperties.hasProperty("jxbrowser.native.keyboard.input.enabled");
    }

    /**
     * Mapping: OFF_SCREEN uses Graphics2D on every OS. HARDWARE_ACCELERATED uses an IOSurface on
     * macOS and a windowed widget on Windows and Linux. Any other combination throws, whatever the
     * mode.
     */
    private RenderWidget<?> createRenderWidget(BrowserWidget widget) {
        if (renderingMode == OFF_SCREEN) {
            return new Graphics2dRenderWidget(widget, this);
        } else if (renderingMode == HARDWARE_ACCELERATED) {
            if (Environment.isMac()) {
                return new IoSurfaceRenderWidget(widget, this);
            } else if (Environment.isWindows() || Environment.isLinux()) {
                return new WindowedWidget(widget, this);
            }
        }
        throw new IllegalStateException("Unsupported operating system");
    }

    /**
     * Obtains {@link Browser} which is encapsulated by this {@code BrowserView}.
     */
    public Browser getBrowser() {
        return browser;
    }

    @Override
    public void requestFocus() {
        super.requestFocus();
        // Focus is passed on only when the widget exposes a JavaFX node.
        renderWidget.node().ifPresent(Node::requestFocus);
    }

    /**
     * Obtains {@link DragAndDrop} which provides an API for controlling drag-and-drop between Java
     * application and embedded Chromium instance.
     */
    public DragAndDrop dragAndDrop() {
        return dragAndDrop;
    }

    private static void checkEnvironment() {
        if (Environment.isLinux()) {
            // When the property is unset, MAX_VALUE passes the check; only exactly 2 is rejected.
            // For example, jdk.gtk.version=2 throws "Unsupported GTK version: 2.", while 3 or
            // unset continues.
            final int gtkVersion = getAsInt("jdk.gtk.version", MAX_VALUE);
            checkState(gtkVersion != GTK_VERSION_2,
                    format("Unsupported GTK version: %d.", gtkVersion));
        }
    }

    /**
     * Off-screen widgets handle drag events themselves, so they are switched alongside the
     * browser. Other widgets only toggle the browser.
     */
    private class DragAndDropSupport implements DragAndDrop {

        @Override
        public void enable() {
            // Enabling turns on the browser first and then the widget; disable does the reverse,
            // so the widget is never active while the browser side is off.
            browser.dragAndDrop().enable();
            if (renderWidget instanceof OffScreenRenderWidget) {
                ((OffScreenRenderWidget<?>) renderWidget).enableDragAndDrop();
            }
        }

        @Override
        public void disable() {
            if (renderWidget instanceof OffScreenRenderWidget) {
                ((OffScreenRenderWidget<?>) renderWidget).disableDragAndDrop();
            }
            browser.dragAndDrop().disable();
        }

        @Override
        public boolean isEnabled() {
            // Reports the browser's state synchronously; the widget's own flag is not consulted.
            return browser.dragAndDrop().isEnabledSync();
        }

        @Override
        public void enableExternalDrag() {
            // The widget flag changes before the browser's in both directions of external drag.
            if (renderWidget instanceof OffScreenRenderWidget) {
                ((OffScreenRenderWidget<?>) renderWidget).setEnabledExternalDrag(true);
            }
            browser.dragAndDrop().enableExternalDrag();
        }

        @Override
        public void disableExternalDrag() {
            if (renderWidget instanceof OffScreenRenderWidget) {
                ((OffScreenRenderWidget<?>) renderWidget).setEnabledExternalDrag(false);
            }
            browser.dragAndDrop().disableExternalDrag();
        }

        @Override
        public boolean isExternalDragEnabled() {
            return browser.dragAndDrop().isExternalDragEnabledSync();
        }
    }
}
