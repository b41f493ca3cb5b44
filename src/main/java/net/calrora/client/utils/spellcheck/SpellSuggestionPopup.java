/*
 * Adds mouse filters to a styled text area so that text whose style carries the spell-error flag
 * opens a suggestion menu. The menu opens at once on a left click, or after the pointer rests on
 * the text for the hover delay. Screen points become character indexes through area.hit. The
 * service supplies the word bounds and, asynchronously, the suggestions, and the menu is built in
 * that callback. Menu actions replace the word and request a recheck, add it to the user
 * dictionary, or ignore it and clear its error style. One ContextMenu is reused and refilled each
 * time.
 */
package net.calrora.client.utils.spellcheck;

import java.util.List;
import java.util.Optional;

import javafx.animation.PauseTransition;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.richtext.TextStyle;

import org.fxmisc.richtext.CharacterHit;
import org.fxmisc.richtext.model.StyleSpan;
import org.fxmisc.richtext.model.StyleSpansBuilder;

public class SpellSuggestionPopup {

    private static final int HOVER_DELAY_MS = 600;
    private static final int MAX_SUGGESTIONS = 5;

    private final MyStyledTextArea area;
    private final SpellCheckService service;
    private final ContextMenu menu = new ContextMenu();

    private final PauseTransition hoverTimer;
    /**
     * Pointer position saved on each move, for the hover timer to use when it fires.
     */
    private double mouseScreenX;
    private double mouseScreenY;

    public SpellSuggestionPopup(MyStyledTextArea area, SpellCheckService service) {
        this.area = area;
        this.service = service;
        this.hoverTimer = new PauseTransition(Duration.millis(HOVER_DELAY_MS));
        // showAt re-checks the spot itself, so a word whose mark disappeared during the delay gets
        // no popup.
        this.hoverTimer.setOnFinished(e -> showAt(mouseScreenX, mouseScreenY));
        attachListeners();
    }

    // ── Event listeners ──────────────────────────────────────────

    private void attachListeners() {
        // Linksklick → sofortiges Popup
        area.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // As an event filter this runs before the area's own handlers. The click is consumed
            // only when a popup opens, so other clicks still place the caret.
            if (e.getButton() != MouseButton.PRIMARY) return;
            if (!service.isEnabled()) return;
            // Cancels any pending hover popup and closes an open menu before deciding again.
            hoverTimer.stop();
            menu.hide();
            // Use mouse coordinates to check spell-error
            int charIdx = hitToIndex(e);
            if (charIdx >= 0 && isSpellError(charIdx)) {
                showAt(e.getScreenX(), e.getScreenY());
                e.consume();
            }
        });

        // Hover → Popup nach Delay
        area.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            if (!service.isEnabled()) return;
            mouseScreenX = e.getScreenX();
            mouseScreenY = e.getScreenY();
            int charIdx = hitToIndex(e);
            if (charIdx >= 0 && isSpellError(charIdx)) {
                // playFromStart restarts the countdown on every move, so the menu appears only
                // once the pointer has rested 600 ms over marked text.
                hoverTimer.playFromStart();
            } else {
                hoverTimer.stop();
                menu.hide();
            }
        });

        // Stops only the timer; a menu that is already showing stays open.
        area.addEventFilter(MouseEvent.MOUSE_EXITED, e -> hoverTimer.stop());
    }

    // ── Show popup ───────────────────────────────────────────────

    private void showAt(double screenX, double screenY) {
        int charIdx = charIndexAtScreen(screenX, screenY);
        if (charIdx < 0 || !isSpellError(charIdx)) return;

        // Wort-Grenzen: wenn null → kein Popup
        IndexRange wordRange = SpellCheckService.wordRangeAt(area.getText(), charIdx);
        if (wordRange == null) return;

        String word = area.getText().substring(wordRange.getStart(), wordRange.getEnd());
        if (word.isEmpty()) return;
        
        // Recorded so suggestions are capitalised to match: a marked "Teh" with the suggestion
        // "the" shows "The".
        boolean startsWithUpper = !word.isEmpty() && Character.isUpperCase(word.charAt(0));

        // Popup-Position: Bildschirm-Koordinaten des Wortes holen
        Bounds wordBounds = null;
        try {
            Optional<Bounds> opt =
                    area.getCharacterBoundsOnScreen(wordRange.getStart(), wordRange.getEnd());
            if (opt.isPresent()) wordBounds = opt.get();
        } catch (Exception ignored) {}
        final double popupX = wordBounds != null ? wordBounds.getMinX() : screenX;
        // The menu is anchored at the bottom-left corner of the word, or at the pointer when the
        // word's bounds cannot be obtained.
        final double popupY = wordBounds != null ? wordBounds.getMaxY() : screenY;

        service.getSuggestionsAsync(word, suggestions -> {
            buildAndShowMenu(word, wordRange, suggestions, startsWithUpper, popupX, popupY);
        });
    }

    private void buildAndShowMenu(String word, IndexRange wordRange,
                                   List<String> suggestions,
                                   boolean startsWithUpper,
                                   double screenX, double screenY) {
        menu.getItems().clear();

        // Eight suggestions give five items; none gives a single disabled placeholder instead.
        int count = Math.min(suggestions.size(), MAX_SUGGESTIONS);

        if (count == 0) {
            MenuItem noItem = new MenuItem("No suggestions");
            noItem.setDisable(true);
            menu.getItems().add(noItem);
        } else {
            for (int i = 0; i < count; i++) {
                String suggestion = applyCase(suggestions.get(i), startsWithUpper);
                MenuItem mi = new MenuItem(suggestion);
                mi.setStyle("-fx-font-weight: bold;");
                // Each item captures its own suggestion and the range measured when the menu
                // opened.
                mi.setOnAction(e -> replaceWord(wordRange, suggestion));
                menu.getItems().add(mi);
            }
        }

        menu.getItems().add(new SeparatorMenuItem());

        MenuItem addItem = new MenuItem("Add to dictionary");
        addItem.setOnAction(e -> service.addToUserDictionaryAsync(word));
        menu.getItems().add(addItem);

        MenuItem ignoreItem = new MenuItem("Ignore");
        ignoreItem.setOnAction(e -> {
            service.ignoreWordAsync(word);
            // Ignore clears the error style locally at once, while Add to dictionary leaves the
            // marking as it is.
            removeMarkForRange(wordRange);
        });
        menu.getItems().add(ignoreItem);

        menu.show(area, screenX, screenY);
    }

    // ── Actions ──────────────────────────────────────────────────

    private void replaceWord(IndexRange range, String replacement) {
        menu.hide();
        int start = range.getStart();
        int end   = range.getEnd();

        // If the range now runs past the end of the text because the text shrank, the replacement
        // is cancelled.
        if (end > area.getLength()) return;

        // Stil sofort entfernen, dann Text ersetzen
        removeMarkForRange(range);

        area.replaceText(start, end, replacement);
        // Rechecks from start for the new length. Replacing "teh" at 10 with "these" rechecks
        // index 10 with length 5, not the old three characters.
        service.recheckRange(start, replacement.length());
    }

    private void removeMarkForRange(IndexRange range) {
        menu.hide();
        int start = range.getStart();
        // The end is clamped to the current length and an empty range is skipped. Each span keeps
        // its length and style except the spell-error flag, so other formatting survives.
        int end = Math.min(range.getEnd(), area.getLength());
        if (start >= end) return;
        try {
            StyleSpansBuilder<TextStyle> builder =
                    new StyleSpansBuilder<>();
            for (StyleSpan<TextStyle> span : area.getStyleSpans(start, end)) {
                builder.add(span.getStyle().updateSpellError(false), span.getLength());
            }
            area.setStyleSpans(start, builder.create());
        } catch (Exception ignored) {}
    }

    // ── Helpers ──────────────────────────────────────────────────

    private int hitToIndex(MouseEvent e) {
        return charIndexAtScreen(e.getScreenX(), e.getScreenY());
    }

    /**
     * Converts screen coordinates to area-local ones and hits the text; returns -1 when there is
     * no character or anything fails.
     */
    private int charIndexAtScreen(double screenX, double screenY) {
        try {
            Point2D local = area.screenToLocal(screenX, screenY);
            CharacterHit hit = area.hit(local.getX(), local.getY());
            return hit.getCharacterIndex().orElse(-1);
        } catch (Exception ignored) {}
        return -1;
    }

    private boolean isSpellError(int idx) {
        // Out-of-range indexes and a style without the flag both count as no error.
        if (idx < 0 || idx >= area.getLength()) return false;
        try {
            return area.getStyleAtPosition(idx).getSpellError().orElse(false);
        } catch (Exception ignored) {}
        return false;
    }

    private String applyCase(String suggestion, boolean upperFirst) {
        // Only the first character is raised; the rest of the suggestion stays as given.
        if (upperFirst && !suggestion.isEmpty()) {
            return Character.toUpperCase(suggestion.charAt(0)) + suggestion.substring(1);
        }
        return suggestion;
    }
}
