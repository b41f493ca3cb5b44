/*
 * A read-only or editable rich-text area for chat messages that tells its host pane how tall it
 * needs to be, underlines words after edits, and keeps mention and newline bookkeeping. Each
 * constructor funnels into the five-argument one, which installs the context menu, size and caret
 * listeners in init() and subscribes a debounced restyle via computeHighlighting. Text changes,
 * height estimates and pastes all end in notifyResizePane, which passes a pixel height and a
 * visual line count to the host. Key handling is only active after addInputMap is called, and
 * mention-aware styling depends on initMentions having filled the mentions list.
 */
package net.calrora.client.utils.viewers.richtext;

import static net.calrora.client.connector.ClientSingleton.getInstance;
import static org.fxmisc.wellbehaved.event.EventPattern.keyPressed;
import static org.fxmisc.wellbehaved.event.InputMap.consume;

import java.text.BreakIterator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.StyledWord;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.emoji.utils.EmojiClass;

import org.fxmisc.richtext.NavigationActions;
import org.fxmisc.richtext.StyleClassedTextArea;
import org.fxmisc.richtext.model.SegmentOps;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;
import org.fxmisc.richtext.model.TextOps;
import org.fxmisc.wellbehaved.event.Nodes;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MyStyledClassesTextArea extends StyleClassedTextArea {

    /**
     * Base row height in pixels, used for placeholder measurement, for clearing the host pane and
     * for the one-line size after a reset.
     */
    public static final int lineHeight = 20;
    private final IInnerMessageTextArea iInnerMessageTextArea;
    private final String helloMessage = getInstance().getString("write_message");
    /**
     * Words with character intervals; the context menu offers link actions for the entry whose
     * interval holds the caret. Cleared whenever the content is reset.
     */
    private final List<StyledWord> styledLinkList = new ArrayList<>();
    /**
     * -1 means no caret bounds have been seen yet, which makes the getters fall back to the area's
     * own screen bounds.
     */
    private double caretPositionX = -1;
    private double caretPositionY = -1;
    /**
     * Character offsets where newlines were inserted; the text listener drops any offset beyond
     * the current length.
     */
    private final List<Integer> newLines = new ArrayList<>();
    private static final TextOps<String, TextStyle> styledTextOps = SegmentOps.styledTextOps();
    private static final LinkedImageOps<TextStyle> linkedImageOps = new LinkedImageOps<>();
    /**
     * "@" plus each group member's toString(); empty for one-to-one sessions, so then no word is
     * exempted from underlining.
     */
    private List<String> mentions = new ArrayList<>();
    private StyleSpansBuilder<Collection<String>> defaultStyleSpans;

    /**
     * Defaults to the dark text colour and a listener-less, non-editable area.
     */
    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea) {
        this(iInnerMessageTextArea, null, "#252b40");
        setEditable(false);
    }

    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea, String textColor) {
        this(iInnerMessageTextArea, null, textColor);
        setEditable(false);
    }

    /**
     * With a focus listener the area keeps its default editability and also gets a placeholder.
     */
    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener) {
        this(iInnerMessageTextArea, listener, "#252b40");
    }

    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener, String textColor) {
        this(iInnerMessageTextArea, listener, textColor, Constants.RICH_TEXT_AREA_TEXT_SIZE);
    }

    /**
     * Focus listener and placeholder are only installed when listener is non-null.
     */
    public MyStyledClassesTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener, String textColor, int size) {
        super(true);
        setWrapText(true);
        this.iInnerMessageTextArea = iInnerMessageTextArea;
        init();
        if (listener != null) {
            focusedProperty().addListener(listener);
            createPalaceHolder();
        }
        // Restyles the whole text once edits pause for 500 ms, so a burst of typing costs a single
        // pass of computeHighlighting.
        multiPlainChanges()
                .successionEnds(Duration.ofMillis(500))
                .subscribe(ignore -> setStyleSpans(0, computeHighlighting(getText())));
        // Starts with a zero-length underlined span, which styles nothing until the first
        // debounced restyle.
        final StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        spansBuilder.add(Collections.singleton("underlined"), 0);
        setStyleSpans(0, spansBuilder.create());
    }

    /**
     * Must be called per session before typing; a non-group session leaves the list empty. collect
     * keeps the parties' order even though the stream is parallel.
     */
    public void initMentions(SessionInfo sessionInfo) {
        mentions.clear();
        if (!sessionInfo.isGroup()) {
            return;
        }
        this.mentions = sessionInfo.getParties().stream().parallel().map(member -> "@" + member.toString()).collect(Collectors.toList());
    }

    private void createPalaceHolder() {
        // Built later on the GUI thread; the box is capped at the measured size of the prompt text
        // for a 20 px row.
        TimerExecutor.getInstance().startInGUI(() -> {
            Text placeHolder = new Text(helloMessage);
            try {
                ClientSingleton.getInstance().setStyledTextFont(placeHolder, false, "#A7AAB2");
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int width = getInstance().getContentTextWidth(lineHeight, helloMessage);
            final int height = getInstance().getContentTextHeight(lineHeight, helloMessage);
            HBox hBox = new HBox();
            hBox.setMaxSize(width, height);
            hBox.getChildren().add(placeHolder);
            setPlaceholder(hBox);
        });
    }

    @Override
    protected void configurePlaceholder(Node placeholder) {
        placeholder.layoutYProperty().bind(Bindings.createDoubleBinding(() -> 0.0, heightProperty(), placeholder.layoutBoundsProperty()));
        placeholder.layoutXProperty().bind(Bindings.createDoubleBinding(() -> 10.0, widthProperty(), placeholder.layoutBoundsProperty()));
    }

    public String getTextString() {
        return getText();
    }

    private void moveCaretToEnd() {
        lineEnd(NavigationActions.SelectionPolicy.CLEAR);
    }

    private void setCaretPosition(int position) {
        moveTo(position);
    }

    /**
     * Inserts at offset 0 without removing anything, so any existing text follows the new content;
     * the link list is reset and the host is resized right away.
     */
    public void setContentToStyledTextArea(String text) {
        styledLinkList.clear();
        replaceText(0, 0, text);
        notifyResizePane();
    }

    public void setText(String text) {
        setTAText(text);
    }

    /**
     * The replacement is queued with runLater, so getText() right after this call still returns
     * the old text; exceptions from the replace are swallowed.
     */
    private void setTAText(String text) {
        getInstance().runLater(() -> {
            try {
                replaceText(0, getText().length(), text);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * A non-empty message is inserted as content; otherwise, when a host exists, the pane shrinks
     * to one row and text and links are cleared. A null or empty message with no host does
     * nothing.
     */
    public void clearMessage(String message) {
        if (message != null && !message.isEmpty()) {
            setContentToStyledTextArea(message);
        } else if (iInnerMessageTextArea != null) {
            iInnerMessageTextArea.clearMessagePane(lineHeight);
            setTAText("");
            styledLinkList.clear();
        }
    }

    private void init() {
        setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY)));
        final ContextMenu contextMenu = new ContextMenu();
        final MenuItem copyItem = getInstance().getMenuItem("context_menu_copy");
        final MenuItem selectAllItem = getInstance().getMenuItem("context_menu_select_all");
        // The paste entry is not in the initial menu; the showing handler adds or removes it.
        final MenuItem pasteItem = getInstance().getMenuItem("context_menu_past");
        copyItem.setOnAction(event -> copy());
        selectAllItem.setOnAction(event -> selectAll());
        pasteItem.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            if (getStyleCodecs().isPresent()) {
                getInstance().runLater(() -> insertText(getCaretPosition(), clipboard.getString()));
            }
        });
        // The menu starts with two items, so more than three on showing means extra entries from
        // an earlier showing are present.
        contextMenu.getItems().addAll(copyItem, selectAllItem);
        setContextMenu(contextMenu);
        contextMenu.setOnShowing(event -> {
            if (!styledLinkList.isEmpty()) {
                // Removes the last two items, the link entries, before adding fresh ones for the
                // word under the caret.
                if (contextMenu.getItems().size() > 3) {
                    contextMenu.getItems().remove(contextMenu.getItems().size() - 1);
                    contextMenu.getItems().remove(contextMenu.getItems().size() - 1);
                }
                styledLinkList.stream().filter(styledWord -> styledWord.inInterval(getCaretPosition())).findAny().ifPresent(styledWord -> {
                    final MenuItem openLinkItem = getInstance().getMenuItem("linkItem1");
                    openLinkItem.setOnAction(actionEvent -> getInstance().openWebBrowser(styledWord.getWord()));
                    contextMenu.getItems().add(openLinkItem);
                    final MenuItem copyLinkItem = getInstance().getMenuItem("linkItem2");
                    copyLinkItem.setOnAction(actionEvent -> {
                        try {
                            WindowsJNAManager.setClipboardText(styledWord.getWord());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getInstance().openWebBrowser(styledWord.getWord());
                    });
                    contextMenu.getItems().add(copyLinkItem);
                });
            }
            // Paste is offered only for an editable area when the clipboard holds non-empty text,
            // and is added at most once.
            if (isEditable()) {
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                if (getStyleCodecs().isPresent() && clipboard != null) {
                    final String clipboardText = clipboard.getString();
                    if (clipboardText != null && !clipboardText.isEmpty()) {
                        if (!contextMenu.getItems().contains(pasteItem)) {
                            contextMenu.getItems().add(pasteItem);
                        }
                    } else {
                        contextMenu.getItems().remove(pasteItem);
                    }
                }
            }
        });
        // Every change to the estimated content height reschedules a resize of the host on the UI
        // thread.
        totalHeightEstimateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && iInnerMessageTextArea != null) {
                getInstance().runLater(this::notifyResizePane);
            }
        });
        textProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing text that was longer than 20 characters shrinks the host to 25 px and one
            // line.
            if (oldValue != null && oldValue.length() > lineHeight && newValue.length() == 0) {
                iInnerMessageTextArea.resizeParent(lineHeight + 5, 1);
            }
            if (newValue.isEmpty()) {
                newLines.clear();
            } else if (newLines.stream().anyMatch(integer -> integer > newValue.length())) {
                // Walks backwards so removing an entry does not shift indices still to be checked.
                for (int index = newLines.size() - 1; index >= 0; index--) {
                    if (newLines.get(index) > newValue.length()) {
                        newLines.remove(index);
                    }
                }
            }
        });
        // Caches the right edge and top of the caret for callers that position popups next to it.
        caretBoundsProperty().addListener((observable, oldValue, newValue) -> newValue.ifPresent(bounds1 -> {
            this.caretPositionX = bounds1.getMaxX();
            this.caretPositionY = bounds1.getMinY();
        }));
    }

    /**
     * Sums wrapped visual lines over all paragraphs and sends them with the preferred height for
     * the current width; any failure leaves the host size unchanged.
     */
    private void notifyResizePane() {
        try {
            int count = 0;
            for (int i = 0; i < getParagraphs().size(); i++) {
                count += getParagraphLinesCount(i);
            }
            iInnerMessageTextArea.resizeParent((int) computePrefHeight(getLayoutBounds().getWidth()), count);
        } catch (Exception e) {

        }
    }

    // Underlines every word that is not one of the known mentions
    private StyleSpans<Collection<String>> computeHighlighting(String text) {
        // Spans must cover the text exactly: each kept word adds the unstyled gap since lastKwEnd
        // and then its own length. For "hi ok": 0 plain, 2 underlined, 1 plain, 2 underlined, then
        // a final 0 plain, totalling 5.
        final StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        BreakIterator wb = BreakIterator.getWordInstance();
        wb.setText(text);
        int lastKwEnd = 0;
        int lastIndex = wb.first();
        while (lastIndex != BreakIterator.DONE) {
            int firstIndex = lastIndex;
            lastIndex = wb.next();

            // Only segments starting with a letter or digit are words; spaces and punctuation fall
            // into the following gap.
            if (lastIndex != BreakIterator.DONE && Character.isLetterOrDigit(text.charAt(firstIndex))) {
                // A word that lies inside a mention ("@" plus a member's name, which may hold
                // several words) stays unstyled.
                final int wordEnd = lastIndex;
                if (mentions.stream().noneMatch(mention -> {
                    // Searches for the mention starting before the word; with mention "@Ann Lee"
                    // in "hi @Ann Lee ok", "Ann" at 4..7 finds it at 3 and 3 + 8 = 11 reaches 7,
                    // so it is skipped, while "ok" ending at 14 is not covered. A firstIndex of 0
                    // searches from -1 and finds nothing.
                    int at = text.lastIndexOf(mention, firstIndex - 1);
                    return at != -1 && at + mention.length() >= wordEnd;
                })) {
                    spansBuilder.add(Collections.emptyList(), firstIndex - lastKwEnd);
                    spansBuilder.add(Collections.singleton("underlined"), lastIndex - firstIndex);
                    lastKwEnd = lastIndex;
                }
                System.err.println();
            }
        }
        // Trailing plain span so the total length equals text.length().
        spansBuilder.add(Collections.emptyList(), text.length() - lastKwEnd);
        return spansBuilder.create();
    }

    public static Map<Integer, ContactInfo> getMentions(String content) {
        final Map<Integer, ContactInfo> map = Collections.synchronizedMap(new HashMap<>());
        if (!content.contains("@")) {
            return map;
        }
        final SessionInfo sessionInfo = ClientSingleton.getInstance().getCurrentSessionInfo();
        if (!sessionInfo.isGroup()) {
            return map;
        }
        sessionInfo.getParties().stream().parallel().filter(contactInfo -> content.contains(contactInfo.toString())).forEach(contactInfo -> {
            final String mention = "@" + contactInfo;
            int mentionLen = 0;
            int index = 0;
            while (index != -1) {
                // The first search starts at 0; later ones start past the previous match, so
                // matches don't overlap. In "@Bo hi @Bo", "@Bo" is found at 0, then at 7 from
                // offset 3, then not from 10.
                index = content.indexOf(mention, index + mentionLen);
                if (index != -1) {
                    map.put(index, contactInfo);
                }
                mentionLen = mention.length();
            }
        });
        return map;
    }

    /**
     * Until the caret has reported bounds, returns the area's left screen edge plus 25 and caches
     * it.
     */
    public double getCaretPositionX() {
        if (caretPositionX == -1) {
            final Bounds boundsInScene = localToScreen(getBoundsInLocal());
            caretPositionX = boundsInScene.getMinX() + 25;
        }
        return caretPositionX;
    }

    /**
     * Same fallback as the X getter, using the area's top screen edge.
     */
    public double getCaretPositionY() {
        if (caretPositionY == -1) {
            final Bounds boundsInScene = localToScreen(getBoundsInLocal());
            caretPositionY = boundsInScene.getMinY();
        }
        return caretPositionY;
    }

    public void insertMentionText(ContactInfo contactInfo) {
    }

    public void insertEmoji(EmojiClass emoji) {
    }

    public void addInputMap() {
        // Enter with or without the shortcut modifier sends the trimmed text and clears the area;
        // blank text or a missing host leaves everything as is.
        Nodes.addInputMap(this, consume(keyPressed(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHORTCUT_ANY)), event -> {
            final String message = getTextString().trim();
            if (!message.isEmpty() && iInnerMessageTextArea != null) {
                iInnerMessageTextArea.sendMessage(message);
                clearMessage(null);
            }
        }));
        Nodes.addInputMap(this, consume(keyPressed(new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN)), event -> copy()));
        Nodes.addInputMap(this, consume(keyPressed(new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN)), event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            if (getStyleCodecs().isPresent() && clipboard != null) {
                final int position = getCaretPosition();
                final String text = clipboard.getString();
                if (text != null) {
                    // Offsets recorded here are positions within the clipboard string, not within
                    // the document.
                    final char[] chars = text.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        if (chars[index] == '\n') {
                            newLines.add(index);
                        }
                    }
                    insertText(position, clipboard.getString());
                    notifyResizePane();
                }
            }
        }));
        // Added last, so this map is consulted before the earlier Enter mapping and Ctrl+Enter
        // inserts a newline instead of sending.
        Nodes.addInputMap(this, consume(keyPressed(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN)), event -> insertNewLineInText()));
    }

    public void insertNewLineInText() {
        if (getText().isEmpty()) {
            insertText(getText().length(), "\n");
            moveCaretToEnd();
        } else {
            // A caret past the end is clamped to length - 1. In "abc" with the caret at 1 the
            // result is "a\nbc" with the caret at 2.
            int position = getCaretPosition() > getText().length() ? getText().length() - 1 : getCaretPosition();
            if (!getMentionsList().isEmpty()) {
                String text = getTextString();
                if (text.length() > getText().length()) {
                    position += text.length() - getText().length();
                }
                StringBuilder sbText = new StringBuilder(text);
                sbText.insert(position, "\n");
                setContentToStyledTextArea(sbText.toString());
            } else {
                StringBuilder sbText = new StringBuilder(getText());
                sbText.insert(position, "\n");
                // Rebuilds the whole text with the newline spliced in rather than inserting at the
                // caret.
                replaceText(0, getText().length(), sbText.toString());
            }
            // Records the newline offset and places the caret just after it, capped at the text
            // length.
            newLines.add(position);
            setCaretPosition(Math.min(position + 1, getText().length()));
        }
    }

    public List<String> getMentionsList() {
        return new ArrayList<>();
    }
}
