/*
 * Shows a chat message's text in a read-only styled text area that grows with its content. Links
 * in the text are marked, and every case-insensitive match of a search string is tinted. A click
 * that lands inside a link opens a two-item menu: open the link in a browser, or copy it to the
 * clipboard. bind must run before resize, updateMessage or any click, because those read
 * messageInfo and mContent, which bind sets. Sizing is handed to ClientSingleton.setDefaultSize
 * with the message id and text. onRelease later detaches the text area on the FX thread.
 */
package net.calrora.client.views.chat.holders_n;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.holders.viewerholders.imageviewers.ImageViewerUtil;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import smile.cti.client.MessageInfo;

public class LinkHBoxViewHolder extends ImageViewerUtil implements IActionOnRelease, IInnerMessageTextArea {

    private MessageInfo messageInfo;
    private boolean isComment;

    private MyStyledTextArea myStyledTextArea;
    private ContextMenu contextMenu;
    private String mContent;
    private IInvalidateListener iInvalidateListener;

    public LinkHBoxViewHolder() {
        // isComment is still false here, because it is only set in bind, so the area always starts
        // with the non-comment fill; setStyledTextArea restyles it when the message is a comment.
        String color = Theme.getInstance().getCommentTextFill(isComment);
        this.myStyledTextArea = new MyStyledTextArea(this, null, color, 15);
        myStyledTextArea.setPadding(new Insets(5, 5, -2, -2));
        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        myStyledTextArea.setContextMenu(null);
        // While the pointer is over the text, the cursor is forced to the default arrow; it is set
        // to a hand once the pointer leaves the area.
        myStyledTextArea.addEventHandler(MouseEvent.MOUSE_ENTERED, enter -> {
            myStyledTextArea.setCursor(Cursor.DEFAULT);
        });
        myStyledTextArea.addEventHandler(MouseEvent.MOUSE_EXITED, exit -> {
            myStyledTextArea.setCursor(Cursor.HAND);
        });
        setAlignment(Pos.CENTER_LEFT);
        getChildren().add(myStyledTextArea);
        double height = 25.;
        // The minimum of 25 is the same height that resizeParent gives to short texts.
        setMinHeight(height);
        setMaxHeight(Double.MAX_VALUE);
        setPrefWidth(Double.NEGATIVE_INFINITY);
        setPrefHeight(Double.NEGATIVE_INFINITY);
        setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * The order matters. messageInfo is set first because setContent reads it, and mContent is set
     * before sizing and filling because both use it. inputText must not be null, since
     * setStyledTextArea calls isEmpty on it.
     */
    public void bind(IInvalidateListener iInvalidateListener, MessageInfo msg, int messageMaxWidth, boolean isComment, String inputText) {
        this.messageInfo = msg;
        this.isComment = isComment;
        this.iInvalidateListener = iInvalidateListener;
        // The width is stored as the area's minimum width, and the no-argument setDefaultSize
        // reads it back later as the message width.
        myStyledTextArea.setMinWidth(messageMaxWidth);
        setContent();
        setDefaultSize(messageMaxWidth);
        setStyledTextArea(inputText);
        makeCallOnClick(this);
    }

    /**
     * When the content has both a number tag and a text tag, only the text tag's value is shown.
     * Only one leading newline is dropped, so "\n\nhi" becomes "\nhi".
     */
    private void setContent() {
        mContent = messageInfo.getContent();
        if (JsonMessageParser.hasTag(mContent, "number\":\"") && JsonMessageParser.hasTag(mContent, "text\":\"")) {
            mContent = JsonMessageParser.getJsonTag(mContent, "text\":\"");
        }
        if (mContent.startsWith("\n")) {
            mContent = mContent.substring(1);
        }
    }

    /**
     * The text area's minimum width is not changed here, so a later updateMessage still sizes with
     * the width given to bind.
     */
    public void resize(int messageMaxWidth) {
        MessageInfoCellLabels.setContentLabel(messageInfo);
        setDefaultSize(messageMaxWidth);
    }

    private void setDefaultSize() {
        // Drops the text height ClientSingleton keeps for this message id before sizing again;
        // applyCss and layout then force the new size at once instead of on the next pulse.
        ClientSingleton.getInstance().removeTextHeight(messageInfo.getId());
        setDefaultSize((int) myStyledTextArea.getMinWidth());
        applyCss();
        layout();
    }

    private void setDefaultSize(int messageMaxWidth) {
        ClientSingleton.getInstance().setDefaultSize(myStyledTextArea, this, messageInfo.getId(), mContent, messageMaxWidth, true);
    }

    private void setStyledTextArea(String inputText) {
        if (isComment) {
            myStyledTextArea.setTextStyle(Theme.getInstance().getCommentTextFill(isComment), 15);
        }
        myStyledTextArea.setContentToStyledTextArea(mContent);
        myStyledTextArea.makeLinks();
        if (!inputText.isEmpty()) {
            // Matching runs on lowercased copies, and the search restarts one character after each
            // hit, so overlaps count. For example, "Go go GO" with "go" gives [0,2), [3,5) and
            // [6,8), and "aaa" with "aa" gives [0,2) and [1,3).
            int startIndex = mContent.toLowerCase().indexOf(inputText.toLowerCase());
            List<IndexRange> positions = new ArrayList<>();
            while (startIndex != -1) {
                positions.add(new IndexRange(startIndex, startIndex + inputText.length()));
                startIndex = mContent.toLowerCase().indexOf(inputText.toLowerCase(), startIndex + 1);
            }
            if (!positions.isEmpty()) {
                // Any failure while colouring is swallowed, so the text stays uncoloured and
                // binding carries on.
                try {
                    myStyledTextArea.updateTextColor(positions, "#8B8000");
                } catch (IndexOutOfBoundsException ignored) {
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void refreshBackground() {
        myStyledTextArea.clearStyleInSelection();
    }

    private void addContextMenu(MouseEvent mouseEvent, Pane pane, final String link) {
        // A fresh menu is built on every hit and kept in contextMenu so that the next click can
        // hide it; the item labels come from ClientSingleton by key.
        contextMenu = new ContextMenu();
        MenuItem item1 = ClientSingleton.getInstance().getMenuItem("linkItem1");
        item1.setOnAction(actionEvent -> {
            ClientSingleton.getInstance().openWebBrowser(link);
        });
        MenuItem item2 = ClientSingleton.getInstance().getMenuItem("linkItem2");
        item2.setOnAction(actionEvent -> {
            try {
                // A copy failure is only printed; the menu still closes normally.
                WindowsJNAManager.setClipboardText(link);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        contextMenu.getItems().addAll(item1, item2);
        contextMenu.show(pane, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private void makeCallOnClick(final Pane pane) {
        ClientSingleton.getInstance().setMouseCursor(pane);
        // An event filter runs in the capture phase, before the text area's own handlers, so the
        // caret has already been placed when makeAction reads it; any exception is printed rather
        // than thrown.
        pane.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            try {
                makeAction(event, pane);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        });
    }

    @Override
    public void onRelease() {
        // The clearing is posted to the FX thread, and once it runs the text area field is null.
        ClientSingleton.getInstance().runLater(() -> {
            if (myStyledTextArea != null) {
                myStyledTextArea.clear();
                myStyledTextArea = null;
            }
            getChildren().clear();
        });
    }

    /**
     * Works out the word under the caret and offers the menu only when the caret lies inside one
     * of the links that MyUtils.bindLink finds in the raw message content.
     */
    private void makeAction(MouseEvent event, Pane pane) throws Exception {
        if (contextMenu != null && contextMenu.isShowing()) {
            contextMenu.hide();
        }
        // Links are parsed from the raw content, not from mContent. findLinkAt matches them only
        // where they also appear in the displayed text.
        List<ThreeObjects<String, Integer, Integer>> links = MyUtils.bindLink(messageInfo.getContent());
        int textPosition = myStyledTextArea.getCaretPosition();
        String allText = myStyledTextArea.getText();
        char[] allTextArray = allText.toCharArray();
        // A caret at or past the end of the text returns early, so a click after the last
        // character, or on empty text, does nothing.
        if ((textPosition < 0) || (textPosition >= allTextArray.length)) {
            return;
        }
        String link = getWord(textPosition, allText, allTextArray, chr ->
                chr == ' '
                        || chr == '\n'
                        || chr == ')'
                        || chr == '(');
        if (link == null || link.isEmpty()) {
            return;
        }
        // The clicked position must lie inside a link in the text; the menu acts on the full link.
        String url = findLinkAt(links, allText, textPosition);
        if (url != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "MOUSE_CLICKED url=" + url + " event.getButton()=" + event.getButton());
            addContextMenu(event, pane, url);
        }
    }

    /**
     * The link whose text covers the given position, or null.
     */
    private String findLinkAt(List<ThreeObjects<String, Integer, Integer>> links, String allText, int textPosition) {
        for (ThreeObjects<String, Integer, Integer> link : links) {
            String url = link.getFirst();
            if (url == null || url.isEmpty()) {
                continue;
            }
            int index = allText.indexOf(url);
            while (index != -1) {
                if (textPosition >= index && textPosition < index + url.length()) {
                    return url;
                }
                index = allText.indexOf(url, index + 1);
            }
        }
        return null;
    }

    private String getWord(int textPosition, String allText, char[] allTextArray, Predicate<Character> predicate) {
        int index = textPosition;
        String result = null;
        // The scan starts on the caret character itself, so a caret that sits on a separator stops
        // it at once.
        while (index >= 0 && !predicate.test(allTextArray[index])) {
            index--;
        }
        // skip the separator found on the left side
        if (index >= 0) {
            index++;
        }
        int j = textPosition;
        while (j < allTextArray.length && !predicate.test(allTextArray[j])) {
            j++;
        }
        // With no separator on the left, the scan ends at -1 and the increment is skipped, so the
        // start is clamped to 0.
        index = Math.max(index, 0);
        try {
            // When the caret is on a separator, the start is one past j, substring throws, and
            // null is returned, so makeAction opens no menu.
            result = allText.substring(index, j);
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * This re-reads and re-sizes the content like bind does, but it does not reapply the comment
     * style or the search highlight.
     */
    public void updateMessage() {
        setContent();
        setDefaultSize();
        myStyledTextArea.setContentToStyledTextArea(mContent);
        myStyledTextArea.makeLinks();
    }

    @Override
    public void clearMessagePane(int maxHeight) {
    }

    /**
     * The height argument is replaced. Text shorter than 10 characters gets 25; otherwise at least
     * 25 per line. The preferred height only changes when the result is above the current one.
     * With pref 50 and lineHeight 4, max(h, 100) = 100, so pref becomes 100.
     */
    @Override
    public void resizeParent(int height, int lineHeight) {
        if (myStyledTextArea.getText().length() < 10) {
            height = 25;
        } else {
            height = Math.max(height, 25 * lineHeight);
        }
        if (height > getPrefHeight()) {
            setPrefHeight(height);
        }
    }

    @Override
    public void sendMessage(String content) {
    }

    @Override
    public void clearEditedMessage() {
    }
}
