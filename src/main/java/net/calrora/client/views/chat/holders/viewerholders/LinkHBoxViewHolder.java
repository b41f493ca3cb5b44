/*
 * Shows one chat message as a rounded, auto-sized rich text box whose links open a small context
 * menu. The constructor calls bind, which builds the layout in initContent and then adds one
 * non-editable text area. Every height that area reports lands in the paneHeight map, and an Rx
 * pipeline debounces those changes and resizes this holder and its parent on the JavaFX thread. A
 * click runs makeAction, which matches the caret against the links found in the message content
 * and offers to open or copy the link under it. updateMessage disposes the subscriptions and
 * rebuilds everything, for instance with new search text to highlight, while onRelease undoes the
 * width bindings.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.chat.cell.IRepliedMessage;
import net.calrora.client.views.chat.holders.viewerholders.imageviewers.ImageViewerUtil;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.UpdateLists;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import smile.cti.client.MessageInfo;

public class LinkHBoxViewHolder extends ImageViewerUtil implements IActionOnRelease {

    /**
     * Transparent background with 10px rounded corners, applied to the holder itself in the
     * constructor.
     */
    private final String withRadius = "-fx-background-color:transparent;" +
            "-fx-border-radius: 10 10 10 10;" +
            "-fx-background-radius: 10 10 10 10;";
    private VBox messageBox;
    private HBox hBox;
    private MessageInfo messageInfo;
    private boolean isOutgoing;
    /**
     * Height per text block, keyed by the displayed text; each change is pushed into the resize
     * pipeline built in initContent, so two blocks with identical text share one entry.
     */
    private final ObservableMap<String, Double> paneHeight = FXCollections.observableHashMap();
    private final int paneWidth;
    /**
     * Keys of the link data map read by setLinkData; the image entry is cast to a JavaFX Image.
     */
    public static String LINK_TITLE = "linkTitle";
    public static String LINK_DESCRIPTION = "linkDescription";
    public static String LINK_IMAGE_URL = "linkImageUrl";
    public static String LINK_IMAGE = "linkImage";
    public static int LINK_DATA_SIZE = 4;
    /**
     * Each non-empty anchor pane created by addStyledTextArea, kept so onRelease can unbind its
     * widths and clear its text area.
     */
    private final List<AnchorPane> anchorPanes = new ArrayList<>();
    private Disposable disposableImageAndTitle;
    private Disposable disposaHeight;
    private Disposable disposableHeightChanges;
    /**
     * Link preview panes by message index, looked up by setLinkMap; setLinkData expects child 0 of
     * each pane to hold the image and child 1 the title and description texts.
     */
    private final Map<Integer, Pane> linkPanes = new HashMap<>();
    private final IChatListCell iChatListCell;
    private final IRepliedMessage iRepliedMessage;
    private final boolean isComment;
    /**
     * Holds the most recently created text area; makeAction and refreshBackground act on this one.
     */
    private MyStyledTextArea myStyledTextArea;
    private ContextMenu contextMenu;
    private String mContent;

    /**
     * paneWidth and the comment flag are assigned before bind runs, because bind builds the layout
     * straight away and initContent reads them.
     */
    public LinkHBoxViewHolder(IRepliedMessage iRepliedMessage, IChatListCell iChatListCell, MessageInfo messageInfo, int width, boolean isComment, String inputText) {
        paneWidth = width;
        setStyle(withRadius);
        this.iChatListCell = iChatListCell;
        this.iRepliedMessage = iRepliedMessage;
        this.isComment = isComment;
        bind(messageInfo, inputText);
    }

    /**
     * Builds the resize pipeline and the inner VBox; it must run before any text area is added,
     * since addStyledTextArea binds to messageBox widths and writes to paneHeight.
     */
    private void initContent() {
        PublishSubject<Map<String, Double>> publishSubject = PublishSubject.create();
        // Resizes this holder and its parent to the summed text heights once the changes settle
        disposaHeight = publishSubject.
                debounce(200, TimeUnit.MILLISECONDS, UpdateLists.scheduler).
                switchMap(data -> Observable.just(data)).
                observeOn(JavaFxScheduler.platform()).
                subscribe(linkMap -> {
                    // Without a parent there is nothing to size, so the emission is dropped.
                    if (getParent() != null) {
                        AtomicInteger atomicInteger = new AtomicInteger();
                        // Each block adds its height truncated to an int plus 5 pixels of spacing,
                        // e.g. heights 40.0 and 52.7 give 45 + 57 = 102.
                        linkMap.forEach((key, value) -> atomicInteger.addAndGet(value.intValue() + 5));
                        setMaxHeight(atomicInteger.get());
                        setMinHeight(atomicInteger.get());
                        // The parent also reserves room for the replied message pane, so with a
                        // 20px reply pane the parent gets 122 while this holder stays at 102.
                        atomicInteger.addAndGet(iRepliedMessage.getRepliedMessagePaneHeight());
                        ((Pane) getParent()).setMinHeight(atomicInteger.get());
                        ((Pane) getParent()).setPrefHeight(atomicInteger.get());
                    }
                });

        // Every put or clear on paneHeight emits the whole map; the 200 ms debounce above
        // collapses bursts of relayout heights into one resize.
        disposableHeightChanges = JavaFxObservable.emitOnChanged(paneHeight).subscribe(publishSubject::onNext);
        messageBox = new VBox();
        setAlignment(Pos.CENTER);
        // The inner box cannot grow beyond the holder's min size, which is fixed at paneWidth + 10
        // below and set to the summed height by the pipeline.
        messageBox.maxWidthProperty().bind(this.minWidthProperty());
        messageBox.maxHeightProperty().bind(this.minHeightProperty());
        messageBox.setPadding(new Insets(5, 5, 5, 5));
        setMaxWidth(paneWidth + 10);
        setMinWidth(paneWidth + 10);
        // The background is picked from the message and the comment flag; isOutgoing is derived
        // from the same message.
        messageBox.setStyle(MessageInfoCellLabels.getCellBackground(messageInfo, false, isComment));
        isOutgoing = MessageInfoCellLabels.isISendTheMessage(messageInfo);
        this.getChildren().add(messageBox);
    }

    /**
     * Also re-run by updateMessage after the old children and heights are cleared, so each call
     * adds one anchor pane.
     */
    private void bind(MessageInfo messageInfo, String inputText) {
        this.messageInfo = messageInfo;
        initContent();
        mContent = messageInfo.getContent();
        // Content carrying both a number tag and a text tag is treated as JSON, and only the value
        // of its text tag is shown.
        if (JsonMessageParser.hasTag(mContent, "number\":\"") && JsonMessageParser.hasTag(mContent, "text\":\""))
            mContent = JsonMessageParser.getJsonTag(mContent, "text\":\"");
        AnchorPane anchorPane = addStyledTextArea(mContent, false, true, inputText);
        // The id keeps the raw content, not the extracted text.
        anchorPane.setId(messageInfo.getContent());
        makeCallOnClick(anchorPane);
        messageBox.getChildren().add(anchorPane);
    }

    private List<String> parseContent(String content, List<String> links) throws Exception {
        List<String> res = new ArrayList<>();
        int start = 0;
        for (String link : links) {
            int indexOfLink = content.indexOf(link, start);
            // A link that starts exactly at the current position is skipped without adding it or
            // moving start.
            if (start == indexOfLink)
                continue;
            String text = content.substring(start, indexOfLink);
            res.add(text);
            res.add(link);
            start = indexOfLink + link.length();
        }
        if (start < content.length()) {
            String s = content.substring(start);
            res.add(s);
        }
        return res;
    }

    /**
     * Subscriptions are disposed before the map is cleared, so the old pipeline never sees the
     * empty map and shrinks the holder; bind then creates a fresh pipeline and text area with
     * mtext as the highlight term.
     */
    public void updateMessage(String mtext) {
        dispose();
        this.getChildren().clear();
        paneHeight.clear();
        bind(messageInfo, mtext);
    }

    /**
     * Fills a preview pane from the link map. The title goes first only when the content pane
     * holds one child, and the description goes last only when it then holds two, so a description
     * shows only once a node sits before it, and repeated calls add neither twice.
     */
    private void setLinkData(Pane pane, Map<String, Object> lMessages) {
        Pane contentPane = (Pane) pane.getChildren().get(1);
        int sideLength = 85;
        String title = (String) lMessages.get(LINK_TITLE);
        // Titles over 30 characters are cut to 30 plus "...", so a 35 character title shows as 33
        // characters; a font failure is printed and the text is still added.
        if (title != null && !title.isEmpty() && contentPane.getChildren().size() == 1) {
            String ttitle = title;
            if (title.length() > 30)
                ttitle = title.substring(0, 30) + "...";
            Text text = new Text(ttitle);
            try {
                ClientSingleton.getInstance().setStyledTextFont(text, false, "#ffffff", 14);
            } catch (Exception e) {
                e.printStackTrace();
            }
            contentPane.getChildren().add(0, text);
        }
        String description = (String) lMessages.get(LINK_DESCRIPTION);
        // Same rule at 42 characters for the description, set at size 12 against 14 for the title.
        if (description != null && !description.isEmpty() && contentPane.getChildren().size() == 2) {
            String tdescription = description;
            if (description.length() > 42)
                tdescription = description.substring(0, 42) + "...";
            Text text = new Text(tdescription);
            try {
                ClientSingleton.getInstance().setStyledTextFont(text, false, "#ffffff", 12);
            } catch (Exception e) {
                e.printStackTrace();
            }
            contentPane.getChildren().add(contentPane.getChildren().size(), text);
        }
        Image image = null;
        // An image with zero width or height is removed from the caller's map, so it is neither
        // shown nor kept for later calls.
        if (lMessages.containsKey(LINK_IMAGE)) {
            image = (Image) lMessages.get(LINK_IMAGE);
            if (image.getWidth() == 0 || image.getHeight() == 0)
                lMessages.remove(LINK_IMAGE);
            else
                lMessages.put(LINK_IMAGE, image);
        }
        // A usable image replaces whatever the image pane held before.
        if (lMessages.containsKey(LINK_IMAGE)) {
            image = (Image) lMessages.get(LINK_IMAGE);
            Pane imagePane = (Pane) pane.getChildren().get(0);
            imagePane.getChildren().clear();
            ImageView imageView = createImageView(image);
            imagePane.getChildren().add(imageView);
        }
    }

    /**
     * Creates one non-editable text area in an anchor pane sized to messageBox, records its height
     * under its text and, when search is non-empty, highlights each match; search must not be
     * null. Empty content returns a bare pane that is neither tracked nor measured.
     */
    private AnchorPane addStyledTextArea(String content, boolean isSelectable, boolean needHeight, String search) {
        if (content.isEmpty())
            return new AnchorPane();
        String color = Theme.getInstance().getCommentTextFill(isComment);
        AnchorPane anchorPane = new AnchorPane();
        anchorPanes.add(anchorPane);
        anchorPane.minWidthProperty().bind(messageBox.minWidthProperty());
        anchorPane.prefWidthProperty().bind(messageBox.maxWidthProperty());
        anchorPane.maxWidthProperty().bind(messageBox.maxWidthProperty());
        // Only one leading newline is dropped; the stripped text is both the displayed text and
        // the height key.
        if(content.startsWith("\n"))
            content = content.substring(1);
        // The starting height is the text measured at paneWidth - 50 but at least 30, plus 10 when
        // needHeight; e.g. width 300 and a measured 22 give 30 + 10 = 40.
        paneHeight.put(content,
                Math.max(30.0, ClientSingleton.getInstance().getContentTextHeight(paneWidth - 50, content)) + (needHeight ? 10 : 0));
        AtomicReference<String> atomicReference = new AtomicReference<>(content);
        // Only resizeParent does work here; the other callbacks do nothing.
        myStyledTextArea = new MyStyledTextArea(new IInnerMessageTextArea() {

            @Override
            public void sendMessage(String content) {
            }

            @Override
            public void clearMessagePane(int height) {
            }

            @Override
            public void resizeParent(int height, int lines) {
                // The reported height never drops below the measured one, and the put under the
                // same key triggers the resize pipeline.
                height = Math.max(height, ClientSingleton.getInstance().getContentTextHeight(paneWidth - 50, atomicReference.get()));
                height += needHeight ? 10 : 0;
                paneHeight.put(atomicReference.get(), (double) height);
            }

            @Override
            public void clearEditedMessage() {
            }

        }, null, color, 15);

        // Without selection the area has no context menu and shows a default cursor while hovered,
        // switching to a hand when the pointer leaves.
        if (!isSelectable) {
            myStyledTextArea.setContextMenu(null);
            myStyledTextArea.addEventHandler(MouseEvent.MOUSE_ENTERED,
                    (MouseEvent e) -> {
                        myStyledTextArea.setCursor(Cursor.DEFAULT);
                    });
            myStyledTextArea.addEventHandler(MouseEvent.MOUSE_EXITED,
                    (MouseEvent e) -> {
                        myStyledTextArea.setCursor(Cursor.HAND);
                    });
        }
        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        AnchorPane.setTopAnchor(myStyledTextArea, 0.0);
        AnchorPane.setBottomAnchor(myStyledTextArea, 0.0);
        AnchorPane.setRightAnchor(myStyledTextArea, 0.0);
        AnchorPane.setLeftAnchor(myStyledTextArea, 0.0);
        myStyledTextArea.setMinWidth(paneWidth);
        myStyledTextArea.setContentToStyledTextArea(content);
        myStyledTextArea.makeLinks();
        // Matching is case-insensitive and advances one character at a time, so overlaps count:
        // "aaa" with search "aa" marks [0,2) and [1,3).
        if(!search.isEmpty()) {
            int nfirstOc = content.toLowerCase().indexOf(search.toLowerCase());
            List<IndexRange> indexRange = new ArrayList<>();
            while(nfirstOc != -1) {
                indexRange.add(new IndexRange(nfirstOc, nfirstOc + search.length()));
                nfirstOc = content.toLowerCase().indexOf(search.toLowerCase(), nfirstOc + 1);
            }
            // Highlighting failures are swallowed, leaving the text shown without highlights.
            if(!indexRange.isEmpty())
                try {
                    myStyledTextArea.updateTextColor(indexRange, "#8B8000");
                } catch (IndexOutOfBoundsException idx) {} catch (Exception e) {}
        }
        anchorPane.getChildren().add(myStyledTextArea);
        return anchorPane;
    }

    public void refreshBackground() {
        myStyledTextArea.clearStyleInSelection();
    }

    /**
     * Sizes the view to the image's own pixel size and clips it to a rectangle with 20px rounded
     * corners.
     */
    private ImageView createImageView(final Image imageToLoad) {
        final ImageView imageView;
        imageView = new ImageView();
        imageView.setFitWidth(imageToLoad.getWidth());
        imageView.setFitHeight(imageToLoad.getHeight());
        imageView.setImage(imageToLoad);
        Rectangle clip = new Rectangle(imageView.getFitWidth(), imageView.getFitHeight());
        int ARC_WIDTH = 20;
        clip.setArcWidth(ARC_WIDTH);
        int ARC_HEIGHT = 20;
        clip.setArcHeight(ARC_HEIGHT);
        imageView.setClip(clip);
        return imageView;
    }

    /**
     * A new menu is built per click and kept in contextMenu so the next click can hide it; the
     * first item opens the link in the browser and the second copies it through WindowsJNAManager,
     * printing any failure.
     */
    private void addContextMenu(MouseEvent mouseEvent, Pane anchorPane, String url) {
        contextMenu = new ContextMenu();
        MenuItem menuItem1 = ClientSingleton.getInstance().getMenuItem("linkItem1");
        menuItem1.setOnAction(e -> {
            ClientSingleton.getInstance().openWebBrowser(url);
        });
        MenuItem menuItem2 = ClientSingleton.getInstance().getMenuItem("linkItem2");
        menuItem2.setOnAction(e -> {
            try {
                WindowsJNAManager.setClipboardText(url);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });
        contextMenu.getItems().addAll(menuItem1, menuItem2);
        // Shown at the screen point of the click.
        contextMenu.show(anchorPane, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    private void makeCallOnClick(Pane anchorPane) {
        ClientSingleton.getInstance().setMouseCursor(anchorPane);
        // A filter rather than a handler, so the click is seen on the pane before it reaches the
        // text area; any failure in makeAction is printed and dropped.
        anchorPane.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            try {
                makeAction(e, anchorPane);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Undoes the width bindings of each tracked pane, clears its text area and empties the list;
     * the subscriptions are released separately by dispose.
     */
    @Override
    public void onRelease() {
        if (anchorPanes != null) {
            anchorPanes.forEach(anchorPane -> {
                anchorPane.prefWidthProperty().unbind();
                anchorPane.minWidthProperty().unbind();
                anchorPane.maxWidthProperty().unbind();
                if(!anchorPane.getChildren().isEmpty() &&
                        anchorPane.getChildren().get(0) instanceof MyStyledTextArea) {
                    MyStyledTextArea myStyledTextArea = (MyStyledTextArea) anchorPane.getChildren().get(0);
                    if(myStyledTextArea != null) {
                        myStyledTextArea.prefWidthProperty().unbind();
                        myStyledTextArea.clear();
                        myStyledTextArea = null;
                    }
                }
            });
            anchorPanes.clear();
        }
        messageBox.maxWidthProperty().unbind();
        messageBox.maxHeightProperty().unbind();
    }

    /**
     * Each subscription is null-checked because it may not have been created.
     */
    public void dispose() {
        if (disposableImageAndTitle != null)
            disposableImageAndTitle.dispose();
        if (disposaHeight != null)
            disposaHeight.dispose();
        if (disposableHeightChanges != null)
            disposableHeightChanges.dispose();
    }

    /**
     * Indexes with no registered preview pane are ignored.
     */
    public void setLinkMap(int indexOfMessage, Map<String, Object> lMessages) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setLinkMap lMessages : " + lMessages);
        Pane pane = linkPanes.get(indexOfMessage);
        if (pane != null)
            setLinkData(pane, lMessages);
    }

    /**
     * Links come from the raw message content while positions come from the displayed text, so a
     * link counts only if its exact text appears there.
     */
    private void makeAction(MouseEvent e, Pane anchorPane) throws Exception {
        if (contextMenu != null && contextMenu.isShowing()) {
            contextMenu.hide();
        }
        List<ThreeObjects<String, Integer, Integer>> result = MyUtils.bindLink(messageInfo.getContent());
        int indexCCC = myStyledTextArea.getCaretPosition();
        String txt = myStyledTextArea.getText();
        char[] arrayTxt = txt.toCharArray();
        // A caret equal to the text length does nothing; getWord returns null when the caret sits
        // on a delimiter, which also keeps the menu closed.
        if (indexCCC >= 0 && indexCCC < arrayTxt.length) {
            String url = getWord(indexCCC, txt, arrayTxt,
                    chr -> chr == ' ' || chr == '\n' || chr == ')' || chr == '(');
            // The menu opens only when the click lies inside a link found in the content, and
            // acts on the full link.
            String link = findLinkAt(result, txt, indexCCC);
            if (url != null && !url.isEmpty() && link != null) {
                ClientSingleton.toLog(getClass().getSimpleName(), "MOUSE_CLICKED url=" + link + " event.getButton()=" + e.getButton());
                addContextMenu(e, anchorPane, link);
            }
        }
    }

    // Returns the link whose text covers the given position, or null
    private String findLinkAt(List<ThreeObjects<String, Integer, Integer>> links, String txt, int indexCCC) {
        for (ThreeObjects<String, Integer, Integer> link : links) {
            String url = link.getFirst();
            if (url == null || url.isEmpty())
                continue;
            int index = txt.indexOf(url);
            while (index != -1) {
                if (indexCCC >= index && indexCCC < index + url.length())
                    return url;
                index = txt.indexOf(url, index + 1);
            }
        }
        return null;
    }

    // Returns the text around the caret bounded by the delimiters matched by the predicate
    private String getWord(int indexCCC, String txt, char[] arrayTxt, Predicate<Character> predicate) {
        String result = null;
        int textStart = indexCCC;
        while (textStart >= 0 && !predicate.test(arrayTxt[textStart]))
            textStart--;
        if(textStart >= 0)
            textStart++;
        int textEnd = indexCCC;
        while (textEnd < arrayTxt.length && !predicate.test(arrayTxt[textEnd]))
            textEnd++;
        // If the caret itself is a delimiter, start ends one past end, substring throws and the
        // result stays null; a scan that ran off the left edge is raised back to 0.
        textStart = Math.max(textStart, 0);
        try {
            result = txt.substring(textStart, textEnd);
        } catch (Exception fr) {}
        return result;
    }
}
