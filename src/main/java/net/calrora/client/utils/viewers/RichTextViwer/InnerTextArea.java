/*
 * A read-only, word-wrapping text area that draws a lasting, clickable highlight over one range of
 * its text and can grow its height to fit that text. highlight stores a range and selects it. When
 * the skin redraws the selection, a listener set up in layoutChildren calls
 * updateHightlightBounds, which copies the selection shape into highlightPath, adds it to the
 * content pane and clears the real selection. Pressing the highlight opens a web browser or the
 * attached file, and a file that is not yet loaded is fetched first and opened in transferEnded. A
 * text change removes the highlight, while a width change selects the stored range again so the
 * shape follows the new wrapping.
 */
package net.calrora.client.utils.viewers.RichTextViwer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;

import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

public class InnerTextArea extends TextArea implements FileTransferListener {

    private final double NEW_LINE_HEIGHT = 16d;
    private final double TOP_PADDING = 2d;
    private final double BOTTOM_PADDING = 2d;
    private final double TA_HEIGHT = NEW_LINE_HEIGHT;

    private final ArrayList<Highlight> highlightArrayList = new ArrayList<>();

    /**
     * A value of -1 in either position means no range is stored. removeHighlight resets both, and
     * the width listener selects the range again only when both are set.
     */
    private int highlightStartPos = -1;
    private int highlightEndPos = -1;

    /**
     * Overlay that outlives the real selection. It is unmanaged so it does not affect layout, and
     * it has no stroke and uses ADD blending so it tints the text beneath it rather than covering
     * it.
     */
    private final Path highlightPath = new Path();

    /**
     * Skin nodes that layoutChildren finds lazily, because the skin creates them only when it lays
     * out.
     */
    private Group selectionGroup;
    private StackPane contentPane;
    private Region textContent;


    /**
     * Set just before selectRange so that the next bounds change of the selection group copies its
     * shape once. updateHightlightBounds clears it again, so later selections made by the user are
     * not copied.
     */
    private boolean highlightInProgress = false;

    /**
     * Of the three modes, only LINK_HIGH_LITE changes what updateHightlightBounds does: it also
     * underlines the text node.
     */
    public final int FILE_HIGH_LITE = 0;
    public final int LINK_HIGH_LITE = 1;
    public final int SEARCH_HIGH_LITE = 2;
    private int highlightMode = FILE_HIGH_LITE;

    private final Pane parentPane;

    private final Font currentFont;

    private final String textColor;

    private final FileInfo fileInfo;

    private boolean isNeedResize = true;

    private final EventHandler<? super MouseEvent> withPopupMenu;

    private Node decoratedText;


    public InnerTextArea(FileInfo fileInfo,
                         Pane parentPane, String textColor,
                         boolean isNeedResize,
                         EventHandler<? super MouseEvent> eventHandler) {
        super();
        this.parentPane = parentPane;
        this.textColor = textColor;
        this.fileInfo = fileInfo;
        this.isNeedResize = isNeedResize;
        withPopupMenu = eventHandler;
        if (withPopupMenu != null) {
            // The formatter moves each change's anchor to its caret, so the changes it filters
            // leave no selected range when a popup handler is in use.
            setTextFormatter(new TextFormatter<String>(change -> {
                change.setAnchor(change.getCaretPosition());
                return change;
            }));
        }
        setWrapText(true);
        setEditable(false);
        currentFont = Font.font("Roboto", 15d);
        init();
    }

    private void init() {
        setHighlightStyle(FILE_HIGH_LITE);
        highlightPath.setCursor(Cursor.HAND);
        highlightPath.setManaged(false);
        highlightPath.setStroke(null);
        highlightPath.setBlendMode(BlendMode.ADD);
        highlightPath.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            // The action is chosen from the whole trimmed text of the text node, not from the
            // highlighted range. An http: or https: anywhere in it sends the full text to the
            // browser.
            String word = ((Text)textContent.lookup(".text")).getText().trim();
            if(!word.contains("http:") && !word.contains("https:")) {
                if (fileInfo != null) {
                    Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
                    if (optionalClientConnector.isPresent()) {
                        // A file that is already loaded opens at once. Otherwise this area
                        // registers as a transfer listener and opens the file in transferEnded
                        // after loadFile completes.
                        if (fileInfo.isLoaded()) {
                            try {
                                File file = optionalClientConnector.get().getFile(fileInfo);
                                ClientSingleton.getInstance().openFile(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            fileInfo.addTransfrerListener(this);
                            optionalClientConnector.get().loadFile(fileInfo);
                        }
                    }
                }
            }else {
                ClientSingleton.getInstance().openWebBrowser(word);
            }
        });

        // The bar is disabled only when the lookup finds it at this point. If it is not found,
        // nothing happens.
        ScrollBar verticalScrollBar = (ScrollBar)lookup(".scroll-bar:vertical");
        if(verticalScrollBar != null) {
            verticalScrollBar.setDisable(true);
        }

        textProperty().addListener((obs, oldVal, newVal) -> removeHighlight());

        widthProperty().addListener((obs, oldVal, newVal) -> {
            // A new width rewraps the text, so the stored range is selected again and the copy
            // step runs with the new line breaks.
            if (highlightStartPos > -1 && highlightEndPos > -1 && selectionGroup != null) {
                highlightInProgress = true;
                selectRange(highlightStartPos, highlightEndPos);
            }
        });
        sceneProperty().addListener((observableNewScene, oldScene, newScene) -> {
            if (newScene != null) {
                // applyCss makes the skin create its nodes so the .text lookup can succeed.
                // Returning when the same text node is already decorated keeps its handlers from
                // being added twice if the area joins a scene again.
                applyCss();
                Node text = lookup(".text");
                if (text == decoratedText) {
                    return;
                }
                decoratedText = text;
                // With a popup handler, the text node's context menu is suppressed, a hand cursor
                // is shown until a release, and presses are passed to the handler.
                if (withPopupMenu != null) {
                    text.setOnContextMenuRequested(event -> {
                        event.consume();
                    });
                    text.addEventHandler(MouseEvent.MOUSE_ENTERED,
                            event -> {
                                text.setCursor(Cursor.HAND);
                            });
                    text.addEventHandler(MouseEvent.MOUSE_RELEASED,
                            event -> {
                                text.setCursor(Cursor.DEFAULT);
                            });
                    text.addEventHandler(MouseEvent.MOUSE_PRESSED, withPopupMenu);
                }
                if (isNeedResize) {
                    prefHeightProperty().bind(
                            Bindings.createDoubleBinding(() -> {
                                // The preferred height is the text height plus 4. For example,
                                // text bounds 32 high give a preferred height of 36, while the
                                // minimum and maximum heights of this area and its parent are
                                // pinned to 46. Any failure while setting the parent's limits,
                                // such as a null parentPane, is ignored.
                                double height = TOP_PADDING + text.getBoundsInLocal().getHeight() + BOTTOM_PADDING;

                                setMinHeight(height + 10d); // 10d - extra padding
                                setMaxHeight(height + 10d);
                                try {
                                    parentPane.setMinHeight(height + 10d); // 10d - extra padding
                                    parentPane.setMaxHeight(height + 10d);
                                } catch (Exception e) {
                                    // skip exception
                                }
                                return height;
                            }, text.boundsInLocalProperty()));

                    text.boundsInLocalProperty().addListener((obs, boundsBefore, boundsAfter) -> {
                                // requestLayout is deferred through ClientSingleton.runLater
                                // instead of being called inside the bounds change.
                                ClientSingleton.getInstance().runLater(this::requestLayout);
                            }
                    );
                }
            }

        });


    }

    /**
     * Positions go to selectRange unchanged, as indexes into the current text. The visible
     * highlight appears only after the skin reports new selection bounds, so the mode must already
     * be set.
     */
    public void highlight(int startPos, int endPos) {
        highlightStartPos = startPos;
        highlightEndPos = endPos;
        highlightInProgress = true;
        selectRange(highlightStartPos, highlightEndPos);
    }

    public void setHighlightStyle(int mode) {
        highlightMode = mode;
    }

    public Path getHighlightPath() {
        return highlightPath;
    }


    @Override
    protected void layoutChildren() {
        // The search runs only while selectionGroup or contentPane is null, so the bounds listener
        // is added at most once. The selection group is the first child Group whose children are
        // all Paths. An empty group also matches, and a group with any non-Path child is skipped.
        // If no group matches, selectionGroup stays null and the search repeats on the next
        // layout.
        super.layoutChildren();
        if (selectionGroup == null || contentPane == null) {
            Region content = (Region) lookup(".content");
            if (content != null) {
                contentPane = (StackPane) content.getParent();
                textContent = content;
                textContent.getChildrenUnmodifiable().stream()
                        .filter(node -> node instanceof Group)
                        .map(node -> (Group) node)
                        .filter(grp -> {
                            boolean notSelectionGroup = grp.getChildren().stream()
                                    .anyMatch(node -> !(node instanceof Path));
                            return !notSelectionGroup;
                        })
                        .findFirst().ifPresent(n -> {
                    n.boundsInLocalProperty().addListener((obs, oldBounds, newBounds) -> {
                        if (highlightInProgress) {
                            updateHightlightBounds();
                        }
                    });
                    selectionGroup = n;
                });
            }

        }

    }

    private void updateHightlightBounds() {
        // An empty group means nothing is selected yet, so the flag stays set and the copy is
        // tried again on the next bounds change.
        if (!selectionGroup.getChildren().isEmpty()) {
            Path p = (Path) selectionGroup.getChildren().get(0);
            // The elements are copied into a new list before highlightPath is cleared, so the
            // overlay holds its own list of the current shape.
            List<PathElement> elements = new ArrayList<>(p.getElements());
            highlightPath.getElements().clear();
            highlightPath.getElements().addAll(elements);
            Text textNode = (Text)textContent.lookup(".text");
            if (highlightMode == LINK_HIGH_LITE) {
                textNode.setUnderline(true);
            }

            // The overlay takes the text node's layout position so the copied shape lines up with
            // the text inside the content pane.
            highlightPath.setLayoutX(textNode.getLayoutX());
            highlightPath.setLayoutY(textNode.getLayoutY());
            if (contentPane != null  && !contentPane.getChildren().contains(highlightPath)) {
                contentPane.getChildren().add(highlightPath);
            }
            // The flag is cleared before deselecting, so the bounds change caused by deselect does
            // not copy an empty shape over the highlight. deselect itself is deferred through
            // runLater.
            highlightInProgress = false;
            ClientSingleton.getInstance().runLater(this::deselect);

        }
    }


    /**
     * Only the overlay and the stored range are reset. The mode, highlightInProgress and any
     * underline already set on the text node stay as they are.
     */
    public void removeHighlight() {
        if (contentPane != null) {
            contentPane.getChildren().remove(highlightPath);
        }
        highlightStartPos = -1;
        highlightEndPos = -1;
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {

    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        // The listener is removed first, so a later transfer of the same file does not open it
        // again. If the transfer ends without the file loaded, nothing opens. An absent connector
        // makes Optional.get throw, and that is caught like any other failure.
        fileInfo.removeTransfrerListener(this);
        if (fileInfo.isLoaded()) {
            try {
                File file = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);
                ClientSingleton.getInstance().openFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Each background setter applies one named Theme text-area style to this control.
     */
    public void setWhiteBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.WHITE_TEXT_AREA, this);
    }

    public void setAlertBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.ALERT_TEXT_AREA, this);
    }

    public void setReplayBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.REPLY_TEXT_AREA, this);
    }

    public void setOutgoingBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.OUTGOING_TEXT_AREA, this);
    }

    public void setIncomingBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.INCOMING_TEXT_AREA, this);
    }

    public void setCommentBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.COMMENT_TEXT_AREA, this);
    }
    public void setProfileBackground() {
        Theme.getInstance().applyTextAreaTo(Theme.PROFILE_TEXT_AREA, this);
    }


    public StringProperty getTextProperty() {
        return textProperty();
    }
}
