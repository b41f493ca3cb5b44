/*
 * An anchor pane that fills itself with a single InnerTextArea and prepares the text it shows.
 * When built from a MessageInfo, it defers spell: bindToTextArea rewrites links or a file path and
 * collects the strings to highlight, getSearchIndexes finds search matches, and a file message
 * then gets a shortened file name as its text. When built from a plain string, it only sets that
 * text and binds the inner area's preferred height to its own height. Given a mouse handler, it
 * suppresses context menus and passes presses to that handler.
 */
package net.calrora.client.utils.viewers.RichTextViwer;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

public class MyTextArea extends AnchorPane {
    private final InnerTextArea textArea;
    private MessageInfo messageInfo;
    private String searchingText;

    /**
     * This is the longest file name spell shows unshortened. Because spell is deferred,
     * setLabelWidth takes effect if it is called before spell runs.
     */
    private int fileNameLength = 32;

    public MyTextArea(MessageInfo messageInfo, Pane node, String searchingText,
                      boolean isNeedResize, EventHandler<? super MouseEvent> eventHandler, int fileNameLength) {
        super();
        this.fileNameLength = fileNameLength;
        this.messageInfo = messageInfo;
        this.searchingText = searchingText;
        // The inner area gets no FileInfo, so pressing a highlight can only open a link found in
        // the text, never a file.
        textArea = new InnerTextArea(null, node, "rgb(69,90,100)", isNeedResize, eventHandler);

        getChildren().addAll(textArea);
        AnchorPane.setTopAnchor(textArea, 0.0);
        AnchorPane.setBottomAnchor(textArea, 0.0);
        AnchorPane.setRightAnchor(textArea, 0.0);
        AnchorPane.setLeftAnchor(textArea, 0.0);

        if (eventHandler !=null){
            addMenuEventHandler(eventHandler);
        }

        // spell runs later through runLater. It reads messageInfo and calls isEmpty on
        // searchingText, so both must be non-null.
        ClientSingleton.getInstance().runLater(this::spell);

    }
    /**
     * These constructors default the text color and, where not given, turn resizing on and use no
     * mouse handler.
     */
    public MyTextArea(String mContent, Pane node) {
       this(mContent, node, " rgb(69,90,100)", true, null);
    }
    public MyTextArea(String mContent, Pane node, boolean isNeedResize) {
       this(mContent, node, " rgb(69,90,100)", isNeedResize, null);
    }

    public MyTextArea(String mContent, Pane node, boolean isNeedResize, EventHandler<? super MouseEvent> eventHandler) {
        this(mContent, node, " rgb(69,90,100)", isNeedResize, eventHandler);
    }

    public MyTextArea(String mContent, Pane node, String textColor, boolean isNeedResize, EventHandler<? super MouseEvent> eventHandler) {
        super();
        textArea = new InnerTextArea(null, node, textColor, isNeedResize, eventHandler);

        HBox.setHgrow(textArea, Priority.ALWAYS);
        // Binding the preferred height to this pane's height makes the area follow the pane's size
        // instead of the pane sizing itself around the area.
        textArea.prefHeightProperty().bind(heightProperty());

        getChildren().add(textArea);
        AnchorPane.setTopAnchor(textArea, 0.0);
        AnchorPane.setBottomAnchor(textArea, 0.0);
        AnchorPane.setRightAnchor(textArea, 0.0);
        AnchorPane.setLeftAnchor(textArea, 0.0);

        if (eventHandler !=null){
            addMenuEventHandler(eventHandler);
        }

        if (mContent != null){
            textArea.setText(mContent);
        }
    }

    public void setLabelWidth(int width){
        fileNameLength = width;
    }

    /**
     * Removes every style class from the inner area and leaves the text unchanged.
     */
    public void clear(){
        if (textArea != null){
            textArea.getStyleClass().clear();
        }
    }

    public String getText(){
        return textArea.getText();
    }


    public InnerTextArea getTextArea() {
        return textArea;
    }

    public void setEditable(boolean mode){
        textArea.setEditable(mode);
    }

    private void spell(){
        // The links are collected first because bindToTextArea may set the text that later
        // highlight positions refer to.
        ArrayList<String> linked = bindToTextArea(textArea);

        // A non-empty search takes priority over links, and only its first match is highlighted.
        // Match positions are taken from the raw message content.
        if (!searchingText.isEmpty()){
            List<Pair<Integer, Integer>> searchIndexes = getSearchIndexes(searchingText);
            if(!searchIndexes.isEmpty()){
                textArea.setHighlightStyle(textArea.SEARCH_HIGH_LITE);
                Pair<Integer, Integer> pair = searchIndexes.get(0);
                textArea.highlight(pair.getKey(), pair.getValue());
            }

        }else if (!linked.isEmpty()){
            // Each highlight call replaces the stored range, so the range left stored at the end
            // belongs to the last link.
            linked.forEach(link -> {
                int startIndex = 0;
                // type 2 is a file message
                if( messageInfo instanceof FileInfo && (messageInfo.getType() == 2 &&
                  (((FileInfo) messageInfo).getFileName() == null || ((FileInfo)messageInfo).getFileName().isEmpty())) ){
                    StringBuilder text = new StringBuilder(messageInfo.getContent());
                    startIndex = text.indexOf(link) + 1;
                    textArea.setHighlightStyle(textArea.LINK_HIGH_LITE);
                }else{
                    textArea.setHighlightStyle(textArea.FILE_HIGH_LITE);
                }
                int endIndex = startIndex + link.length();
                textArea.highlight(startIndex, endIndex);
            });
        }
        if( messageInfo instanceof FileInfo){
            try {
                String mContent = ((FileInfo) messageInfo).getFileName();
                // An empty file name falls back to the message content. A null file name throws
                // here and is caught below.
                mContent = MessageInfoCellLabels.checkFileName(mContent.isEmpty() ? messageInfo.getContent() : mContent);
                int length = mContent.length();
                // A name of 40 characters with its dot at 36 and a limit of 32 gives delta 4 and
                // ind 18. Characters 14 to 21 become "...", which leaves 35 characters.
                if (length > fileNameLength){
                    int delta = (length - fileNameLength)/2;
                    int index = mContent.lastIndexOf(".");
                    if (index != -1){
                        int ind = index/2;
                        if (ind - delta > 0 && ind + delta < index)
                            mContent = mContent.substring(0, ind -delta) + "..." + mContent.substring(ind + delta);
                        else if (index - 5 > 0){
                            // If the middle cut does not fit, the name keeps the text up to five
                            // characters before the dot and continues just after the dot, since
                            // index - 5 + 6 equals index + 1. For example, "abcdefgh.txt" becomes
                            // "abc...txt".
                            mContent = mContent.substring(0, index -5) + "..." + mContent.substring(index - 5 + 6);
                        }
                    }
                }
                textArea.setText(mContent.replace("\n", ""));

            }catch (Exception ex) {
                textArea.setText(messageInfo.getContent());
            }
        } else {
            textArea.setText(messageInfo.getContent());
        }
    }

    /**
     * Returns the strings spell should highlight and sets the area's text directly when it
     * rewrites it. Content without http: or https: is rewritten only for a type 2 message with a
     * non-empty file name. Otherwise the list stays empty and the text is left alone.
     */
    private ArrayList<String> bindToTextArea(TextArea messagePane){
        ArrayList<String> linked = new ArrayList<>();
        String mContent = messageInfo.getContent();
        if(!mContent.contains("http:") && !mContent.contains("https:")) {
            // type 2 is a file message
            if (messageInfo.getType() == 2) {
                // A type 2 message is used as a FileInfo through this cast.
                FileInfo fileInfo = (FileInfo) messageInfo;
                if (fileInfo.getFileName() != null && fileInfo.getFileName().length() > 0) {
                    mContent = fileInfo.getFileName();
                    // Only the last path segment is kept, and everything up to the first
                    // underscore is dropped, so "C:\dir\12_report.pdf" becomes "report.pdf".
                    String mess = mContent.replace("\\", "/");
                    String fn = mess.substring(mess.lastIndexOf("/") + 1);
                    if (fn.contains("_")) {
                        fn = fn.substring(fn.indexOf("_") + 1);
                    }
                    messagePane.setText(fn);
                    linked.add(fn);
                }
            }
        }else{
            // The rewritten text starts from whatever the area already holds.
            StringBuilder text = new StringBuilder(messagePane.getText());
            do {
                int urlStart = mContent.indexOf("http:");
                int indexSecure = mContent.indexOf("https:");
                // indexOf returns -1 for a missing scheme, so the earliest scheme present is used.
                if(urlStart == -1 || (indexSecure != -1 && indexSecure < urlStart)){
                    urlStart = indexSecure;
                }

                // A link ends at the first space or newline, whichever comes first, else the end
                // of the content.
                int urlEnd = mContent.indexOf(" ", urlStart);
                int indexNewLine = mContent.indexOf("\n", urlStart);
                if(urlEnd == -1 || (indexNewLine != -1 && indexNewLine < urlEnd)){
                    urlEnd = indexNewLine;
                }
                if (urlEnd == -1){
                    urlEnd = mContent.length();
                }
                String url = mContent.substring(urlStart, urlEnd);
                char lastSymbol = url.charAt(url.length() - 1 );
                while (!Character.isDigit(lastSymbol) && !Character.isLetter(lastSymbol)){
                    url = url.substring(0, url.length() - 1);
                    lastSymbol = url.charAt(url.length() - 1 );
                }

                String mess = mContent.substring(0, urlStart);
                if (!mess.isEmpty()) text.append(mess);
                linked.add(url);
                // A space is placed on each side of every link, which shifts link positions
                // relative to the raw content.
                text.append(" ");
                text.append(url);
                text.append(" ");
                mContent = mContent.substring(urlEnd);

            } while (mContent.contains("http:") || mContent.contains("https:"));

            if (mContent.length() > 0) text.append(mContent);

            messagePane.setText(text.toString());
        }
        return linked;
    }

    /**
     * Matching ignores case and advances one character at a time, so matches can overlap: "aaa"
     * searched for "aa" gives (0,2) and (1,3). A null or empty search returns an empty list.
     */
    private List<Pair<Integer, Integer>> getSearchIndexes(String search){
        int index = 0;
        List<Pair<Integer, Integer>> indexes = new ArrayList<>();
        if(search == null || search.isEmpty()){
            return indexes;
        }

        while( (index = messageInfo.getContent().toLowerCase().indexOf(search.toLowerCase(), index)) >= 0) {
            Pair<Integer, Integer> pair = new Pair<>(index, index + search.length());
            indexes.add(pair);
            index++;
        }

        return indexes;
    }

    public void setText(String text){
        textArea.setText(text);
    }

    public void setWhiteBackground(){
        textArea.setWhiteBackground();
    }

    public void setAlertBackground(){
        textArea.setAlertBackground();
    }

    public void setReplayBackground(){
        textArea.setReplayBackground();
    }

    public void setOutgoingBackground(){
        textArea.setOutgoingBackground();
    }

    public void setIncomingBackground(){
        textArea.setIncomingBackground();
    }

    public void setCommentBackground(){
        textArea.setCommentBackground();
    }
    public void setProfileBackground(){
        textArea.setProfileBackground();
    }

    public void setEventHandler(EventHandler<? super MouseEvent> eventHandler){
        textArea.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    textArea.setCursor(Cursor.HAND);
                });
        textArea.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    textArea.setCursor(Cursor.DEFAULT);
                });
        // setOnMouseClicked replaces any earlier click handler, but the cursor handlers are added,
        // so every call adds another pair.
        textArea.setOnMouseClicked(eventHandler);
    }

    /**
     * Context menus are suppressed on both this pane and the inner area. The handler is added for
     * presses on the area and on this pane, each of which also gets hand-cursor handling.
     */
    private void addMenuEventHandler(EventHandler<? super MouseEvent> eventHandler){
        setOnContextMenuRequested(event -> {
            event.consume();
        });
        textArea.setOnContextMenuRequested(event -> {
            event.consume();
        });
        textArea.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    textArea.setCursor(Cursor.HAND);
                });
        textArea.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    textArea.setCursor(Cursor.DEFAULT);
                });

        textArea.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);

        addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> {
                    textArea.setCursor(Cursor.HAND);
                });
        addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> {
                    textArea.setCursor(Cursor.DEFAULT);
                });
        addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
    }

    public StringProperty getTextProperty() {
        return textArea.getTextProperty();
    }

    public void setPromptText(String value) {
        textArea.setPromptText(value);
    }
}
