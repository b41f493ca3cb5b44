package net.calrora.client.views.chat.holders;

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
import net.calrora.client.views.chat.holders.utils.ImageViewerUtil;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import smile.cti.client.MessageInfo;

/**
 * Shows the content of the messageInfo and creates the list of links from the given data.
 * The list has the link value and the start and end indices as a {@link ThreeObjects}.
 * Everytime we click over any of the words, we check if any of the links contains the clicked word; if it does, a link menu appears (Open in browser/Copy link).
 *
 */

public class LinkHBoxViewHolder extends ImageViewerUtil implements IActionOnRelease, IInnerMessageTextArea {

    private MessageInfo messageInfo;
    private boolean isComment; // keeps track if its comment to apply theme


    private MyStyledTextArea myStyledTextArea;
    private ContextMenu contextMenu;
    private String mContent;
    private IInvalidateListener iInvalidateListener;

    public LinkHBoxViewHolder() {
        // isComment still holds its default false here, so this is the non-comment colour. bind()
        // sets the real flag, and setStyledTextArea() applies the comment style when it is true.
        String color = Theme.getInstance().getCommentTextFill(isComment);
        myStyledTextArea = new MyStyledTextArea(this, null, color, 15);
        myStyledTextArea.setPadding(new Insets(5, 5, -2, -2));
        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        myStyledTextArea.setContextMenu(null);

        myStyledTextArea.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> myStyledTextArea.setCursor(Cursor.DEFAULT));
        myStyledTextArea.addEventHandler(MouseEvent.MOUSE_EXITED, event -> myStyledTextArea.setCursor(Cursor.HAND));

        setAlignment(Pos.CENTER_LEFT);
        getChildren().add(myStyledTextArea);
        double setMinHeight = 26;
        setMinHeight(setMinHeight);
        setMaxHeight(Double.MAX_VALUE);
        setPrefWidth(Double.NEGATIVE_INFINITY);
        setPrefHeight(Double.NEGATIVE_INFINITY);
        setAlignment(Pos.CENTER_LEFT);
    }

    /**
     * customizing the StyledTextArea size and binding the links
     */
    public void bind(IInvalidateListener iInvalidateListener, MessageInfo messageInfo, int width, boolean isComment, String inputText) {
        this.messageInfo = messageInfo;
        this.isComment = isComment;
        this.iInvalidateListener = iInvalidateListener;
        myStyledTextArea.setTag(messageInfo.getId());
        myStyledTextArea.setHeightCalibrated(false);
        myStyledTextArea.setFixedWidth(width);
        myStyledTextArea.setMinWidth(width);
        setContent();
        setDefaultSize(width);
        setStyledTextArea(inputText);
        makeCallOnClick(this);
    }

    /**
     * formatting the message content for link text
     */
    private void setContent() {
        mContent = messageInfo.getContent();
        // When the content carries both a "number" and a "text" tag, only the text value is shown
        // and searched.
        if (JsonMessageParser.hasTag(mContent, "number\":\"") && JsonMessageParser.hasTag(mContent, "text\":\"")) {
            mContent = JsonMessageParser.getJsonTag(mContent, "text\":\"");
        }
        // Only one leading newline is dropped, so "\n\nhi" becomes "\nhi".
        if (mContent.startsWith("\n"))
            mContent = mContent.substring(1);
    }

    /**
     * update the content label and resize the styled text area
     */
    @SuppressWarnings("Duplicates")
    public void resize(int width) {
        MessageInfoCellLabels.setContentLabel(messageInfo);
        setDefaultSize(width);
    }

    /**
     * calc the size of the styled text area
     */
    private void setDefaultSize() {
        // Reuses the min width that bind() set. Call it only after bind().
        setDefaultSize((int) myStyledTextArea.getMinWidth());
        applyCss();
        layout();
    }

    private void setDefaultSize(int width) {
        ClientSingleton.getInstance().setDefaultSize(myStyledTextArea, this, messageInfo.getId(), mContent, width, true);
    }

    /**
     * setting the text content to the styled text area, highlighting matches of the input text
     */
    private void setStyledTextArea(String inputText) {
        if (isComment) {
            myStyledTextArea.setTextStyle(Theme.getInstance().getCommentTextFill(isComment), 15);
        }
        myStyledTextArea.setContentToStyledTextArea(mContent);
        myStyledTextArea.makeLinks();
        if (!inputText.isEmpty()) {
            // The search is case-insensitive. Ranges index into mContent, so setContent() must run
            // before this.
            int index = mContent.toLowerCase().indexOf(inputText.toLowerCase());
            List<IndexRange> indexRanges = new ArrayList<>();
            while (index != -1) {
                indexRanges.add(new IndexRange(index, index + inputText.length()));
                // Searching again from index + 1 keeps overlapping matches. For example, "aaa"
                // searched for "aa" gives [0,2) and [1,3).
                index = mContent.toLowerCase().indexOf(inputText.toLowerCase(), index + 1);
            }
            if (!indexRanges.isEmpty()) {
                // A highlighting failure is swallowed; the text and links are already set.
                try {
                    myStyledTextArea.updateTextColor(indexRanges, "#8B8000");
                } catch (IndexOutOfBoundsException e) {
                    // highlighting is skipped on failure
                } catch (Exception e) {
                    // highlighting is skipped on failure
                }
            }
        }
    }

    /**
     * refresh background
     */
    public void refreshBackground() {
        myStyledTextArea.clearStyleInSelection();
    }

    private void addContextMenu(MouseEvent mouseEvent, Pane pane, String url) {

        contextMenu = new ContextMenu();
        MenuItem openItem = ClientSingleton.getInstance().getMenuItem("linkItem1");
        openItem.setOnAction(event -> ClientSingleton.getInstance().openWebBrowser(url));

        MenuItem copyItem = ClientSingleton.getInstance().getMenuItem("linkItem2");
        copyItem.setOnAction(event -> {
            try {
                WindowsJNAManager.setClipboardText(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        contextMenu.getItems().addAll(openItem, copyItem);
        contextMenu.show(pane, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    /**
     * shows the link menu if we clicked in a URL
     */
    private void makeCallOnClick(Pane urlPane) {

        ClientSingleton.getInstance().setMouseCursor(urlPane);

        // This is an event filter, so it sees the click in the capture phase before the text
        // area's own handlers.
        urlPane.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            try {
                makeAction(event, urlPane);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * free model
     */
    @Override
    public void onRelease() {
        // Clearing runs on the FX thread. Afterwards myStyledTextArea is null, which
        // resizeParent() checks for.
        ClientSingleton.getInstance().runLater(() -> {
            getChildren().clear();
            if (myStyledTextArea != null) {
                myStyledTextArea.clear();
                myStyledTextArea = null;
            }
        });
    }

    /**
     * implement click action for the styled text area
     */
    private void makeAction(MouseEvent event, Pane urlPane) throws Exception {
        // Hiding the old menu first keeps at most one link menu open.
        if (contextMenu != null && contextMenu.isShowing()){
            contextMenu.hide();
        }

        // Links come from the raw message content, not from mContent.
        List<ThreeObjects<String, Integer, Integer>> links = MyUtils.bindLink(messageInfo.getContent());

        int position = myStyledTextArea.getCaretPosition();

        String pureText = myStyledTextArea.getText();

        char[] chars = pureText.toCharArray();

        // A caret at the very end (position == length) has no character under it, so the click is
        // ignored.
        if (!(position >= 0 && position < chars.length)) {
            return;
        }
        String word = getWord(position, pureText, chars,
                character -> character == ' ' ||
                        character == '\n' ||
                        character == ')' ||
                        character == '(' ||
                        character == '\"');

        if (word == null || word.isEmpty())
            return;

        // A click matches when the clicked position lies inside a link in the text. The menu then
        // acts on the full link.
        String link = findLinkAt(links, pureText, position);
        if (link != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "MOUSE_CLICKED url=" + link + " event.getButton()=" + event.getButton());

            addContextMenu(event, urlPane, link);

        }
    }

    /**
     * get the link whose text covers the given position, or null
     */
    private String findLinkAt(List<ThreeObjects<String, Integer, Integer>> links, String pureText, int position) {
        for (ThreeObjects<String, Integer, Integer> link : links) {
            String url = link.getFirst();
            if (url == null || url.isEmpty())
                continue;
            int index = pureText.indexOf(url);
            while (index != -1) {
                if (position >= index && position < index + url.length())
                    return url;
                index = pureText.indexOf(url, index + 1);
            }
        }
        return null;
    }

    /**
     * get the word at the clicked position, bounded by characters matching the predicate
     */
    private String getWord(int position, String pureText, char[] chars, Predicate<Character> t) {
        String word = null;
        int left = position;
        while (!(left < 0) && !t.test(chars[left])) {
            left--;
        }
        if (left >= 0) {
            left++;
        }
        int right = position;
        while (!(right >= chars.length) && !t.test(chars[right])) {
            right++;
        }
        left = Math.max(left, 0);
        // If the caret sits on a delimiter, left ends at position + 1 and right at position.
        // substring then throws and null is returned, so the click is ignored.
        try {
            word = pureText.substring(left, right);
        } catch (Exception e) {

        }
        return word;
    }

    @Override
    public void sendMessage(String msg) {
        //not implemented
    }

    public void updateMessage() {
        setContent();
        setDefaultSize();
        myStyledTextArea.setContentToStyledTextArea(mContent);
        myStyledTextArea.makeLinks();
    }

    @Override
    public void resizeParent(int textWidth, int paddingSide) {
        int resizeWidth = textWidth;
        // Text under 10 characters takes its height from the line height. Otherwise the value
        // passed as textWidth becomes the pref and min height.
        if (myStyledTextArea != null && myStyledTextArea.getText().length() < 10) {//short text uses a single line height
            resizeWidth = myStyledTextArea.getLineHeight();
        }
        setPrefHeight(resizeWidth);
        setMinHeight(resizeWidth);
    }

    @Override
    public void clearEditedMessage() {

    }

    @Override
    public void clearMessagePane(int padding) {

    }
}
