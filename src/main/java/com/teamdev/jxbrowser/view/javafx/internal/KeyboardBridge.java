package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.internal.ui.ToolkitKeyCodes;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.ui.event.KeyReleased;
import com.teamdev.jxbrowser.ui.event.KeyTyped;
import com.teamdev.jxbrowser.ui.internal.KeyCodes;
import com.teamdev.jxbrowser.ui.internal.KeyEvents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.event.EventType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Forwards JavaFX key press/release/type events to a Chromium embedded
 * off-screen.
 *
 * <p>The codes of the pressed keys are tracked, so that releases of keys
 * that were never pressed are ignored and typed characters are sent with
 * the code of the last pressed key.
 */
final class KeyboardBridge {

    /**
     * Tracks pressed keys so that releases and typed events can be checked against an earlier
     * press, and typed characters carry the code of the key that produced them.
     */
    private final OffScreenRenderWidget widget;
    private final ToolkitKeyCodes<FxKey> keyCodes;
    /**
     * Certain keys cannot be released before they were pressed.
     * Key press memory allows us to keep track of such keys
     * while sending messages to the native part.
     */
    private final Set<KeyCode> keyPressedMemory;
    /**
     * Maps events from JavaFX to corresponding methods which handle those
     * events.
     */
    private final Map<EventType<? extends KeyEvent>, Consumer<KeyEvent>> handlers;

    /**
     * The last pressed JavaFX key code.
     */
    private KeyCode lastKeyCode;

    static KeyboardBridge newInstance(OffScreenRenderWidget widget) {
        Preconditions.checkNotNull(widget);
        return new KeyboardBridge(widget);
    }

    private KeyboardBridge(OffScreenRenderWidget widget) {
        this.widget = widget;
        this.keyCodes = FxKeyCodes.instance();
        this.handlers = new HashMap<>();
        this.handlers.put(KeyEvent.KEY_PRESSED, this::dispatchKeyPressed);
        this.handlers.put(KeyEvent.KEY_RELEASED, this::dispatchKeyReleased);
        this.handlers.put(KeyEvent.KEY_TYPED, this::dispatchKeyTyped);
        this.keyPressedMemory = new HashSet<>();
    }

    /**
     * Forwards the passed JavaFX event to a Chromium embedded off-screen.
     */
    void forward(KeyEvent event) {
        EventType<KeyEvent> eventType = event.getEventType();
        // Only the three types registered in the constructor are handled; any other type, such as
        // KeyEvent.ANY, is logged and dropped.
        if (handlers.containsKey(eventType)) {
            handlers.get(eventType)
                    .accept(event);
        } else {
            Logger.warn("Handler is not found for the event type: {0}", eventType);
        }
    }

    private KeyModifiers getModifiers(KeyEvent event) {
        return KeyModifiers.newBuilder()
                .altDown(event.isAltDown())
                .shiftDown(event.isShiftDown())
                .controlDown(event.isControlDown())
                .metaDown(event.isMetaDown())
                .build();
    }

    /**
     * Generates {@link KeyPressed} event from the passed JavaFX event and sends
     * it to a Chromium embedded off-screen.
     */
    private void dispatchKeyPressed(KeyEvent event) {
        // Recorded before dispatching, so the release and any typed event for this key pass the
        // wasNotPressed check.
        this.keyPressedMemory.add(event.getCode());
        String character = event.getCharacter();
        com.teamdev.jxbrowser.ui.KeyCode keyCode = keyCodes.toKeyCode(FxKey.from(event));
        KeyPressed keyPressed = KeyPressed.newBuilder(keyCode)
                .keyChar(characterOrZero(character))
                .keyModifiers(getModifiers(event))
                .build();
        this.widget.widget()
                   .dispatch(keyPressed);

        // Must be set before shouldDispatchKeyTyped, because dispatchKeyTyped drops the event
        // unless lastKeyCode is a recorded pressed key.
        this.lastKeyCode = event.getCode();
        if (shouldDispatchKeyTyped(event)) {
            dispatchKeyTyped(event);
        }
    }

    /**
     * Only the first UTF-16 unit of the text is sent; empty text becomes '\0'.
     */
    private char characterOrZero(String character) {
        return !character.isEmpty()
               ? character.charAt(0)
               : '\0';
    }

    /**
     * Generates {@link KeyReleased} and sends it to a Chromium embedded
     * off-screen.
     */
    private void dispatchKeyReleased(KeyEvent event) {
        // A release whose press was never recorded is dropped, so Chromium never sees an unmatched
        // release.
        if (wasNotPressed(event.getCode())) {
            return;
        }
        this.keyPressedMemory.remove(event.getCode());
        KeyReleased keyReleased = KeyReleased
                .newBuilder(keyCodes.toKeyCode(FxKey.from(event)))
                .keyModifiers(getModifiers(event))
                .build();
        // Any release clears the last key, even while other keys are still held, so typed events
        // are dropped until the next press.
        this.lastKeyCode = null;
        this.widget.widget()
                   .dispatch(keyReleased);
    }

    /**
     * Generates {@link KeyTyped} and sends it to a Chromium embedded
     * off-screen.
     */
    private void dispatchKeyTyped(KeyEvent event) {
        // A null last key is never in the pressed set, so typed events after a release or before
        // any press are dropped. They are also dropped while IME text is being composed.
        if (wasNotPressed(lastKeyCode)
                || widget.isComposingImeText()) {
            return;
        }

        FxKey key = FxKey.of(lastKeyCode != null
                             ? lastKeyCode
                             : event.getCode());
        com.teamdev.jxbrowser.ui.KeyCode keyCode = keyCodes.toKeyCode(key);

        String character = event.getCharacter();
        char keyChar = characterOrZero(character);
        KeyModifiers modifiers = getModifiers(event);
        // On macOS, access-key combinations send the alphabetic character of the key code instead
        // of the event's character.
        if (Environment.isMac() && KeyEvents.isMacAccessKey(keyCode, modifiers)) {
            keyChar = KeyCodes.toAlphabeticChar(keyCode);
        }
        KeyTyped keyTyped = KeyTyped.newBuilder(keyCode)
                                    .keyChar(keyChar)
                                    .keyModifiers(modifiers)
                                    .build();
        widget.widget()
              .dispatch(keyTyped);
    }

    /**
     * @return {@code true} if the key with the passed code was not
     *         pressed before, {@code false} otherwise
     */
    private boolean wasNotPressed(KeyCode lastKeyCode) {
        return !keyPressedMemory.contains(lastKeyCode);
    }

    /**
     * Returns {@code true} if a {@code KeyTyped} event should be generated
     * from the passed {@code KeyPressed} event.
     *
     * <p>A {@code KeyTyped} should be generated if:
     * <ol>
     *     <li>We run on Linux.</li>
     *     <li>The pressed key is {@code Enter}.</li>
     *     <li>Key text is empty.</li>
     * </ol>
     */
    private boolean shouldDispatchKeyTyped(KeyEvent event) {
        // Called only from the press path; any other event type throws IllegalArgumentException.
        Preconditions.checkArgument(event.getEventType()
                           .equals(KeyEvent.KEY_PRESSED));

        com.teamdev.jxbrowser.ui.KeyCode keyCode =
                keyCodes.toKeyCode(FxKey.from(event));
        // On Linux, an Enter press with empty text gets a typed event synthesized right after the
        // press.
        return Environment.isLinux()
                && keyCode == com.teamdev.jxbrowser.ui.KeyCode.KEY_CODE_RETURN
                && event.getText()
                        .isEmpty();
    }
}
