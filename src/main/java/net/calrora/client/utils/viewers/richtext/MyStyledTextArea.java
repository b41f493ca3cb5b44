/*
 * A RichTextFX area that shows and edits chat text made of plain strings plus image, emoji and
 * mention segments, and keeps its host pane sized to the text. setContent parses emoji and
 * mentions into segments and estimates a height from character widths. calibrateIfVisible and
 * notifyResizePane then replace that estimate with a measured height once the area is laid out in
 * a scene, and report it through resizeParent on the IInnerMessageTextArea. Key filters, the
 * context menu, clipboard handling and an optional SpellCheckService all share the caret,
 * selection and text of the area. copy and getTextString turn non-text segments back into
 * characters.
 */
package net.calrora.client.utils.viewers.richtext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.InputMethodRequests;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import javax.imageio.ImageIO;

import net.calrora.client.click2dial.WindowsJNAManager;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.StyledWord;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.spellcheck.NativeSpellChecker;
import net.calrora.client.utils.spellcheck.SpellCheckService;
import net.calrora.client.utils.spellcheck.SpellSuggestionPopup;
import net.calrora.client.utils.spellcheck.WindowsSpellChecker;
import net.calrora.client.views.chat.messagepane.IChatInputTextArea;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.emoji.utils.EmojiClass;
import net.calrora.client.views.emoji.utils.EmojiUtils;

import org.fxmisc.richtext.CharacterHit;
import org.fxmisc.richtext.GenericStyledArea;
import org.fxmisc.richtext.NavigationActions;
import org.fxmisc.richtext.StyledTextArea;
import org.fxmisc.richtext.TextExt;
import org.fxmisc.richtext.model.Codec;
import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.richtext.model.SegmentOps;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyledSegment;
import org.fxmisc.richtext.model.TextOps;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;
import org.reactfx.collection.LiveList;
import org.reactfx.util.Either;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MyStyledTextArea extends GenericStyledArea<ParStyle, Either<String, LinkedImage>, TextStyle> {
    /**
     * Modifier flags set on KEY_PRESSED and cleared on KEY_RELEASED; together they detect an
     * Alt+Shift or Ctrl+Shift chord for the spell checker's layout check.
     */
    private boolean altWasPressed = false;
    private boolean shiftWasPressed = false;
    private boolean ctrlWasPressed = false;
    /**
     * Resolved once, when the class loads, from the theme that is active then; later theme
     * switches do not change this value.
     */
    private static final String Default_Font_Color = getFontColor();
    private static final String Underlined_Font_Color = getFontColor();
    private static final String Underlined_Background_Color = "#E65D5D";
    private static final String Link_Color = "#0a5ca1";
    /**
     * Italic, underlined, link-coloured style built in the constructor; paragraphHasLink
     * recognises links by exactly this italic+underline pair.
     */
    private final TextStyle underlineTypeStyle;
    private final TextStyle defaultTypeStyle = TextStyle.EMPTY.updateFontSize(Constants.RICH_TEXT_AREA_TEXT_SIZE).updateFontFamily(Constants.DEFAULT_FONT_FAMILY).updateTextColor(Color.web(Default_Font_Color));
    private final double LINE_HEIGHT = 22.0;
    private final double TOP_PADDING = 2.0;
    private final double BOTTOM_PADDING = 2.0;
    /**
     * Fallback line height in pixels, used by getLineHeight until calibrateLineHeight has measured
     * a real value.
     */
    public final int lineHeight = 26;
    /**
     * Zero means not measured yet; once set to a positive value, calibrateLineHeight never
     * overwrites it.
     */
    private int measuredLineHeight = 0;
    private int measuredLinkLineHeight = 0;
    private double avgCharWidth = 0;
    private IInnerMessageTextArea iInnerMessageTextArea;
    private final String helloMessage = ClientSingleton.getInstance().getString("write_message");
    private final String helloComment = ClientSingleton.getInstance().getString("write_message_comment");
    private final String replyMessage = ClientSingleton.getInstance().getString("reply_message");
    private static final TextOps<String, TextStyle> styledTextOps = SegmentOps.styledTextOps();
    private static final LinkedImageOps<TextStyle> linkedImageOps = new LinkedImageOps<>();

    /**
     * -1 is a sentinel for "no caret bounds seen yet"; the getters then fall back to the area's
     * screen position.
     */
    private double caretPositionX = -1;
    private double caretPositionY = -1;
    public static final int REPLY_TYPE_CODE = 1025;
    /**
     * Link ranges found by makeLinks; the context menu uses them to offer link actions for the
     * word under the caret.
     */
    private final List<StyledWord> styledLinkList = new ArrayList<>();
    /**
     * True once a measured height has been pushed to the parent; setContent resets it so new text
     * is measured again.
     */
    private boolean heightCalibrated = false;
    /**
     * When positive, overrides getWidth() as the wrap width for the line and height estimates.
     */
    private double fixedWidth = 0;
    /**
     * Line count from calculateVisualLinesCount for text that contains mentions; when non-zero it
     * takes the place of RichTextFX's paragraph line counts.
     */
    private int linesWithMentions = 0;
    /**
     * Kept in a field so setContent installs the bounds listener only once per instance.
     */
    private javafx.beans.value.ChangeListener<Bounds> boundsCalibrationListener;
    private SpellCheckService spellCheckService;
    private SpellSuggestionPopup spellPopup;
    private Object tag;

    public void setFixedWidth(double width) {
        this.fixedWidth = width;
    }

    public double getFixedWidth() {
        return fixedWidth;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setHeightCalibrated(boolean calibrated) {
        this.heightCalibrated = calibrated;
    }

    /**
     * Read-only constructor: it delegates with no focus listener and the theme font colour, then
     * turns editing off. Calling setEditable(false) also installs the copy-on-mouse-release
     * filter.
     */
    public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea) {
        this(iInnerMessageTextArea, null, getFontColor());
        this.setEditable(false);
    }

    public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea, String textColor) {
        this(iInnerMessageTextArea, null, textColor);
        this.setEditable(false);
    }

    public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener) {
        this(iInnerMessageTextArea, listener, getFontColor());
    }

    public static String getFontColor(){
        return Theme.getInstance().isDarkTheme()? "white" : "#252b40";
    }
    /**
     * Editable by default; only the one- and two-argument constructors switch editing off.
     */
    public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener, String textColor) {
        this(iInnerMessageTextArea, listener, textColor, Constants.RICH_TEXT_AREA_TEXT_SIZE);
    }

    public MyStyledTextArea(IInnerMessageTextArea iInnerMessageTextArea, ChangeListener<Boolean> listener, String textColor, int size) {
        // The segment ops pair string ops with image ops, and the merge function always returns
        // empty, so an image or mention segment never merges with a neighbour. createNode renders
        // strings as styled text and the other segments through LinkedImage::createNode.
        super(ParStyle.EMPTY.updateAlignment(TextAlignment.LEFT), (paragraph, style) -> paragraph.setStyle(style.toCss()), TextStyle.EMPTY.updateFontSize(size).updateFontFamily(Constants.DEFAULT_FONT_FAMILY).updateTextColor(Color.web(textColor)), styledTextOps._or(linkedImageOps, (s1, s2) -> Optional.empty()), (seg) -> {
            return createNode(seg, (text, style) -> {
                text.setStyle(style.toCss());
            });
        });
        // The link colour comes from a theme style value that may end in ';', which is stripped so
        // Color.web can parse it.
        String color = ClientSingleton.getInstance().getStyleValue(Constants.CHAT_LINKS_TEXT_FILL).replace(";", "");
        this.underlineTypeStyle = TextStyle.EMPTY.updateItalic(true).updateUnderline(true).updateFontSize(Constants.RICH_TEXT_AREA_TEXT_SIZE).updateFontFamily(Constants.DEFAULT_FONT_FAMILY).updateTextColor(Color.web(color));
        this.setWrapText(true);
        // Registering codecs makes getStyleCodecs() present, which the paste path and the
        // context-menu paste check require.
        this.setStyleCodecs(ParStyle.CODEC, Codec.styledSegmentCodec(Codec.eitherCodec(Codec.STRING_CODEC, LinkedImage.codec()), TextStyle.CODEC));
        this.setParagraphGraphicFactory(new BulletFactory(this));
        this.iInnerMessageTextArea = iInnerMessageTextArea;
        this.init();
        if (listener != null) {
            this.focusedProperty().addListener(listener);
        }
    }

    public void setInnerMessageTextArea(IInnerMessageTextArea iInnerMessageTextArea) {
        this.iInnerMessageTextArea = iInnerMessageTextArea;
    }

    /**
     * Runs on the GUI thread via TimerExecutor. Mode 1024 picks the comment prompt,
     * REPLY_TYPE_CODE the reply prompt, and any other value the default prompt. The placeholder
     * box is capped at the size ClientSingleton computes for the string.
     */
    public void createPalaceHolder(int mode) {
        TimerExecutor.getInstance().startInGUI(() -> {
            String placeHolderString;
            if (mode == 1024) {
                placeHolderString = this.helloComment;
            } else if (mode == REPLY_TYPE_CODE) {
                placeHolderString = this.replyMessage;
            } else {
                placeHolderString = this.helloMessage;
            }
            Text placeHolder = new Text(placeHolderString);
            try {
                ClientSingleton.getInstance().setStyledTextFont(placeHolder, false, "#A7AAB2");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int width = ClientSingleton.getInstance().getContentTextWidth(this.getLineHeight(), placeHolderString);
            int height = ClientSingleton.getInstance().getContentTextHeight(this.getLineHeight(), placeHolderString);
            HBox hBox = new HBox();
            hBox.setMaxSize(width, height);
            hBox.getChildren().add(placeHolder);
            this.setPlaceholder(hBox);
        });
    }

    /**
     * Pins the placeholder at x=10, y=0. The bindings list size properties as dependencies, but
     * the computed values are constants, so resizing never moves it.
     */
    protected void configurePlaceholder(Node placeholder) {
        placeholder.layoutYProperty().bind(Bindings.createDoubleBinding(() -> {
            return 0.0;
        }, new Observable[]{this.heightProperty(), placeholder.layoutBoundsProperty()}));
        placeholder.layoutXProperty().bind(Bindings.createDoubleBinding(() -> {
            return 10.0;
        }, new Observable[]{this.widthProperty(), placeholder.layoutBoundsProperty()}));
    }

    /**
     * Replaces the current selection, or inserts at the caret when nothing is selected, with a
     * single image segment that counts as one character position.
     */
    public void insertImage(String imagePath, boolean isEmoji) {
        ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros = ReadOnlyStyledDocument.fromSegment(Either.right(new RealLinkedImage(imagePath, isEmoji)), ParStyle.EMPTY, TextStyle.EMPTY, this.getSegOps());
        this.replaceSelection(ros);
    }

    public void insertEmoji(EmojiClass emoji) {
        ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros = ReadOnlyStyledDocument.fromSegment(Either.right(new RealLinkedImage(emoji)), ParStyle.EMPTY, TextStyle.EMPTY.updateFontSize(Constants.RICH_TEXT_AREA_TEXT_SIZE).updateFontFamily(Constants.DEFAULT_FONT_FAMILY).updateTextColor(Color.web(Default_Font_Color)), this.getSegOps());
        this.replaceSelection(ros);
    }

    public void insertMentionText(int atIndex, int caretPos, ContactInfo contactInfo) {
        ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros = ReadOnlyStyledDocument.fromSegment(Either.right(new MentionLinkedText(contactInfo)), ParStyle.EMPTY, TextStyle.EMPTY.updateFontSize(Constants.RICH_TEXT_AREA_TEXT_SIZE).updateFontFamily(Constants.DEFAULT_FONT_FAMILY).updateTextColor(Color.web(Default_Font_Color)), this.getSegOps());
        this.replace(atIndex, caretPos, ros);
    }

    /**
     * When getText() holds U+FFFC (the Unicode object replacement character), the text is rebuilt
     * segment by segment so emoji images become their characters again. Each paragraph is followed
     * by "\n", including the last one. Without that character, the plain text is returned
     * unchanged.
     */
    public String getTextString() {
        String content = getText();
        char[] chrs = content.toCharArray();
        if (IntStream.range(0, chrs.length).anyMatch(index -> chrs[index] == '\ufffc')) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle> paragraph : this.getParagraphs()) {
                for (Object seg : paragraph.getSegments()) {
                    if (seg instanceof Either) {
                        Either either = (Either) seg;
                        if (either.isLeft()) {
                            if (either.getLeft() instanceof RealLinkedImage) {
                                stringBuilder.append(parseEmoji((RealLinkedImage) either.getLeft()));
                            } else {
                                stringBuilder.append(either.getLeft().toString());
                            }
                        } else {
                            if (((Either) seg).getRight() instanceof RealLinkedImage) {
                                stringBuilder.append(parseEmoji((RealLinkedImage) either.getRight()));
                            } else {
                                stringBuilder.append(either.getRight().toString());
                            }
                        }
                    } else {
                        stringBuilder.append(seg.toString());
                    }
                }
                stringBuilder.append("\n");
            }
            return stringBuilder.toString();
        }
        return content;
    }


    /**
     * The emoji name is read as hexadecimal code points joined by '-'. For example "41-42" yields
     * "AB". A null name yields an empty string, and a part that is not hex makes Integer.parseInt
     * throw NumberFormatException.
     */
    private String parseEmoji(RealLinkedImage realLinkedImage) {
        String emojiName = realLinkedImage.getEmojiName();
        String ret = "";
        if (emojiName == null)
            return ret;
        if (!emojiName.contains("-"))
            ret = String.valueOf(Character.toChars(Integer.parseInt(emojiName, 16)));
        else {
            String[] emojisNames = emojiName.split("-");
            for (String name : emojisNames)
                ret = ret.concat(String.valueOf(Character.toChars(Integer.parseInt(name, 16))));
        }
        return ret;
    }

    private void moveCaretToEnd() {
        this.lineEnd(NavigationActions.SelectionPolicy.CLEAR);
    }

    private void setCaretPosition(int position) {
        this.moveTo(position);
    }

    /**
     * Document changes must happen on the FX thread, so calls from other threads are queued
     * through ClientSingleton.runLater.
     */
    public void setContentToStyledTextArea(String text) {
        if (Platform.isFxApplicationThread())
            this.setContent(text);
        else
            ClientSingleton.getInstance().runLater(() -> this.setContent(text));
    }

    /**
     * Resets calibration and link state, so every new text starts with a fresh estimate and a
     * fresh measurement.
     */
    private void setContent(String text) {
        this.heightCalibrated = false;
        this.linesWithMentions = 0;
        this.styledLinkList.clear();
        // Reverse key order means replacements run from the highest index down. Each edit then
        // changes only text after the indices still waiting to be replaced, so those indices stay
        // valid.
        TreeMap<Integer, Object> treeMap = new TreeMap(Comparator.reverseOrder());
        TreeMap<Integer, String> emoji = EmojiUtils.containsEmojiAt(text);
        if (!emoji.isEmpty()) {
            text = EmojiUtils.removeEmoji(text);
            treeMap.putAll(emoji);
        }
        // Emoji were stripped from the text before this call, so their recorded indices refer to
        // positions in the text as set here.
        this.replaceText(text);
        SessionInfo sessionInfo = ClientSingleton.getInstance().getCurrentSessionInfo();
        // Mentions are parsed only in group sessions; in other sessions "@" text stays plain.
        if (sessionInfo != null && sessionInfo.isGroup()) {
            Map<Integer, ContactInfo> mentions = MentionLinkedText.getMentions(text);
            treeMap.putAll(mentions);
        }
        treeMap.forEach((index, object) -> {
            if (object instanceof ContactInfo) {
                ContactInfo contactInfo = (ContactInfo) object;
                ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros = ReadOnlyStyledDocument.fromSegment(Either.right(new MentionLinkedText(contactInfo)), ParStyle.EMPTY, TextStyle.EMPTY.updateFontSize(Constants.RICH_TEXT_AREA_TEXT_SIZE).updateFontFamily(Constants.DEFAULT_FONT_FAMILY).updateTextColor(Color.web(Default_Font_Color)), this.getSegOps());
                // Removes toString().length() + 1 characters starting at index, then inserts one
                // mention segment at the same index.
                this.deleteText(new IndexRange(index, index + contactInfo.toString().length() + 1));
                this.replace(new IndexRange(index, index), ros);
            } else {
                String fileName = EmojiUtils.isHasExternalEmoji() ? "/ext/emojis/" + object.toString() + ".png" : "/emoji/emoji_chat/" + object.toString() + ".png";
                RealLinkedImage realLinkedImage = new RealLinkedImage(fileName, true);
                ReadOnlyStyledDocument<ParStyle, Either<String, LinkedImage>, TextStyle> ros = ReadOnlyStyledDocument.fromSegment(Either.right(realLinkedImage), ParStyle.EMPTY, TextStyle.EMPTY, this.getSegOps());
                // Clamps the index to the current length so an emoji at the end is appended rather
                // than placed out of range. The replaced range is one character, or empty at the
                // end.
                if (index > this.getText().length()) {
                    index = this.getText().length();
                }
                this.replace(new IndexRange(index, Math.min(index + 1, this.getText().length())), ros);
            }
        });

        // Forces a layout pass so the paragraphs reflect the new segments before the rough
        // estimate below reads them.
        this.layoutChildren();

        if (this.iInnerMessageTextArea != null) {
            // The rough estimate uses character-width arithmetic, so a size can be reported before
            // the area is shown. The 2 px threshold avoids resize calls for differences of a pixel
            // or two.
            int roughLines = this.calculateVisualLinesCount(text);
            int roughHeight = this.calculateVisualHeight();
            double currentH = this.iInnerMessageTextArea instanceof Region
                    ? ((Region) this.iInnerMessageTextArea).getPrefHeight() : 0;
            if (Math.abs(roughHeight - currentH) > 2)
                this.iInnerMessageTextArea.resizeParent(roughHeight, roughLines);

            // Calibration listeners — fire when the node gets a scene or its bounds change
            if (this.getScene() == null)
            this.sceneProperty().addListener(new javafx.beans.value.ChangeListener<javafx.scene.Scene>() {
                @Override
                public void changed(javafx.beans.value.ObservableValue<? extends javafx.scene.Scene> obs,
                                    javafx.scene.Scene old, javafx.scene.Scene scene) {
                    if (scene != null) {
                        // remove after first firing
                        MyStyledTextArea.this.sceneProperty().removeListener(this);
                        // Run in next pulse
                        Platform.runLater(() -> calibrateIfVisible());
                    }
                }
            });
            else
                Platform.runLater(() -> calibrateIfVisible());

            // Bounds changes keep retrying calibration until one attempt succeeds. For example,
            // the area may first be scrolled outside the viewport.
            if (this.boundsCalibrationListener == null) {
                this.boundsCalibrationListener = (obs, oldBounds, newBounds) -> {
                    if (!this.heightCalibrated) {
                        this.calibrateIfVisible();
                    }
                };
                this.boundsInParentProperty().addListener(this.boundsCalibrationListener);
            }
        }
    }

    /**
     * Measures the real height only when the area is in a scene and overlaps the scene's
     * rectangle. Mention text uses linesWithMentions; other text uses RichTextFX's wrapped line
     * count per paragraph. For example, 3 lines at 26 px plus 2 px top and bottom insets gives 82.
     * Exceptions leave heightCalibrated false, so the bounds listener tries again.
     */
    private void calibrateIfVisible() {
        if (this.heightCalibrated)
            return;
        try {
            javafx.scene.Scene scene = this.getScene();
            if (scene == null)
                return; // not ready yet

            // layout bounds in scene coordinates
            javafx.geometry.Bounds sceneBounds = this.localToScene(this.getBoundsInLocal());
            javafx.geometry.Bounds viewport = new javafx.geometry.BoundingBox(0, 0, scene.getWidth(), scene.getHeight());

            if (!viewport.intersects(sceneBounds))
                return;

            // Ensure CSS and layout are computed before counting lines
            this.applyCss();
            this.layout();

            int total = 0;
            if (this.linesWithMentions > 0) {
                total = this.linesWithMentions;
            } else {
                for (int i = 0; i < this.getParagraphs().size(); i++)
                    total += this.getParagraphLinesCount(i);
            }

            if (total < 1)
                return;

            this.calibrateLineHeight();

            javafx.geometry.Insets in = this.getInsets();
            int lineH = 0;
            if (this.linesWithMentions > 0) {
                lineH = this.getLineHeight() * this.linesWithMentions;
            } else {
                for (int i = 0; i < this.getParagraphs().size(); i++) {
                    Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle> paragraph = this.getParagraph(i);
                    int paragraphLineCount = this.getParagraphLinesCount(i);
                    // Paragraphs holding a link use the link line height, because the italic
                    // underlined style can make those lines taller.
                    int height = paragraphHasLink(paragraph) ? getLinkLineHeight() : getLineHeight();
                    lineH += (height * paragraphLineCount);
                }
            }

            int exactHeight = (int) (lineH + in.getTop() + in.getBottom());
            // Caches the height per tag and width in ClientSingleton so the same message can be
            // sized again without measuring.
            if (this.tag != null)
                ClientSingleton.getInstance().setChatTextHeight(this.tag.toString(), this.getWidth(),
                        exactHeight, this.getLineHeight());

            // Mark calibrated and notify the pane only if the calculated height
            // differs by more than 2px from what is already set
            this.heightCalibrated = true;
            double curH = this.iInnerMessageTextArea instanceof Region
                    ? ((Region) this.iInnerMessageTextArea).getPrefHeight() : 0;
            if (Math.abs(exactHeight - curH) > 2)
                this.iInnerMessageTextArea.resizeParent(exactHeight, total);
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns the link line height if any paragraph contains a link-styled segment, otherwise the
     * plain line height.
     */
    public int getLineHeightForContent() {
        boolean hasLinks = false;
        hasLinks = this.getParagraphs().stream().anyMatch(p -> paragraphHasLink(p));
        if (hasLinks)
            return this.getLinkLineHeight();
        return this.getLineHeight();
    }

    public int getLineHeight() {
        if (this.measuredLineHeight > 0)
            return this.measuredLineHeight;
        return this.lineHeight;
    }

    /**
     * Derives the per-line height from the laid-out preferred height. It needs more than one line
     * and does nothing once both values are set. For example, a preferred height of 80 with insets
     * of 2+2 over 3 lines gives ceil(76/3) = 26. A link height is stored only when it exceeds the
     * plain height.
     */
    private void calibrateLineHeight() {
        if (this.measuredLineHeight > 0 && this.measuredLinkLineHeight > 0)
            return;
        try {
            this.applyCss();
            this.layout();
            int lines = 0;
            for (int i = 0; i < this.getParagraphs().size(); i++)
                lines += this.getParagraphLinesCount(i);
            if (lines > 1) {
                javafx.geometry.Insets in = this.getInsets();
                double realH = this.computePrefHeight(this.getLayoutBounds().getWidth());
                double contentH = realH - in.getTop() - in.getBottom();
                int perLine = (int) Math.ceil(contentH / lines);
                boolean hasLinks = this.getParagraphs().stream().anyMatch(p -> paragraphHasLink(p));
                if (this.measuredLineHeight == 0 && !hasLinks && perLine > 0)
                    this.measuredLineHeight = perLine;
                if (this.measuredLinkLineHeight == 0 && hasLinks && perLine > this.measuredLineHeight)
                    this.measuredLinkLineHeight = perLine;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Measures the width of a 63-character probe in the default font, through a throwaway Scene so
     * CSS applies, and caches the average per character for the lifetime of the instance.
     */
    private double getAvgCharWidth() {
        if (avgCharWidth > 0) {
            return avgCharWidth;
        }
        javafx.scene.text.Font font = javafx.scene.text.Font.font(net.calrora.client.constants.Constants.DEFAULT_FONT_FAMILY, Constants.RICH_TEXT_AREA_TEXT_SIZE);
        String probe = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
        javafx.scene.text.Text text = new javafx.scene.text.Text(probe);
        text.setFont(font);
        javafx.scene.Scene scene = new javafx.scene.Scene(new javafx.scene.Group(text));
        text.applyCss();
        double width = text.getLayoutBounds().getWidth();
        avgCharWidth = width / probe.length();
        return avgCharWidth;
    }

    /**
     * Weighted average width: CJK counts 1.9x, Arabic 1.2x, Cyrillic 1.12x, the listed punctuation
     * 0.92x, and everything else 1x the Latin average. For example, with a Latin width of 8, "ab中"
     * gives (2*8 + 15.2)/3 = 10.4. An empty string returns the plain Latin average.
     */
    public double getAvgCharWidthForText(String text) {
        if (text.isEmpty())
            return getAvgCharWidth();
        long cjkCount = text.codePoints()
                .filter(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN
                        || Character.UnicodeScript.of(cp) == Character.UnicodeScript.HIRAGANA
                        || Character.UnicodeScript.of(cp) == Character.UnicodeScript.KATAKANA)
                .count();
        long arabicCount = text.codePoints()
                .filter(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.ARABIC)
                .count();
        double latinWidth = this.getAvgCharWidth();
        double cjkWidth = latinWidth * 1.9; // CJK chars are ~2x Latin width
        double arabicWidth = latinWidth * 1.2; // Arabic is ~1.2x Latin
        long cyrillicCount = text.codePoints()
                .filter(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.CYRILLIC)
                .count();
        double cyrillicWidth = latinWidth * 1.12; // Cyrillic slightly wider

        long narrowCount = text.chars()
                .filter(c -> "{}[]\":,./|\\!;".indexOf(c) >= 0)
                .count();
        double narrowWidth = latinWidth * 0.92;
        long otherCount = text.length() - cjkCount - arabicCount - cyrillicCount - narrowCount;
        return (otherCount * latinWidth
                + cjkCount * cjkWidth
                + arabicCount * arabicWidth
                + cyrillicCount * cyrillicWidth
                + narrowCount * narrowWidth) / text.length();
    }

    /**
     * Estimates wrapped lines per paragraph as width / average character width. An empty paragraph
     * counts as one line, and the result is at least 1. If no width is known, it falls back to
     * getMinWidth and then to a single line. When the text has mentions, the count is also stored
     * in linesWithMentions for the calibration code.
     */
    private int calculateVisualLinesCount(String content) {
        double areaWidth = this.fixedWidth > 0 ? this.fixedWidth : this.getWidth();
        if (areaWidth <= 0)
            areaWidth = this.getMinWidth();
        if (areaWidth <= 0)
            return 1;

        boolean hasMention = this.isHasMention(content);
        int totalLines = 0;
        int charsPerLine = 0;
        for (Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle> paragraph : this.getParagraphs()) {
            String text = paragraph.getText();
            if (text.isEmpty()) {
                totalLines += 1;
                continue;
            }

            String expanded = this.expandTabs(text, 4);
            double avgWidth = this.getAvgCharWidthForText(expanded);
            charsPerLine = Math.max(1, (int) (areaWidth / avgWidth));

            totalLines += this.countLinesWithWordWrap(expanded, charsPerLine);
        }
        int lines = Math.max(1, totalLines);
        if (hasMention)
            this.linesWithMentions = lines;
        return lines;
    }

    /**
     * Greedy word wrap over space-separated words, counting a word longer than a line across
     * several lines. With 10 chars per line, "hello world foo" gives 2 lines. A 25-char word alone
     * gives 3 lines and leaves 5 chars used on the last one. A charsPerLine of 0 makes the modulo
     * throw ArithmeticException.
     */
    private int countLinesWithWordWrap(String text, int charsPerLine) {
        text = this.expandTabs(text, 4);
        String[] words = text.split(" ");
        int lines = 1;
        int currentLineLen = 0;

        for (String word : words) {
            if (word.isEmpty())
                continue;
            int wordLen = word.length();
            if (currentLineLen == 0) {
                int wordLines = (int) Math.ceil((double) wordLen / charsPerLine);
                lines += wordLines - 1;
                // A remainder of 0 means the word exactly filled its last line, so that line
                // counts as full.
                currentLineLen = wordLen % charsPerLine;
                if (currentLineLen == 0)
                    currentLineLen = charsPerLine;
            } else if (currentLineLen + 1 + wordLen > charsPerLine) {
                lines++;
                int wordLines = (int) Math.ceil((double) wordLen / charsPerLine);
                lines += wordLines - 1;
                currentLineLen = wordLen % charsPerLine;
                if (currentLineLen == 0)
                    currentLineLen = charsPerLine;
            } else {
                currentLineLen += 1 + wordLen;
            }
        }
        return lines;
    }

    /**
     * Replaces each tab with spaces up to the next multiple of tabSize columns; for example
     * "ab\tc" with size 4 becomes "ab  c".
     */
    private String expandTabs(String text, int tabSize) {
        StringBuilder sb = new StringBuilder();
        int col = 0;
        for (char c : text.toCharArray()) {
            if (c == '\t') {
                int spaces = tabSize - (col % tabSize);
                for (int i = 0; i < spaces; i++)
                    sb.append(' ');
                col += spaces;
            } else {
                sb.append(c);
                col++;
            }
        }
        return sb.toString();
    }

    /**
     * Sums estimated lines times the per-paragraph line height (link or plain). The result is
     * never below one content line height, which is also returned when no width is known.
     */
    private int calculateVisualHeight() {
        double areaWidth = this.fixedWidth > 0 ? this.fixedWidth : this.getWidth();
        if (areaWidth <= 0)
            areaWidth = this.getMinWidth();
        if (areaWidth <= 0)
            return this.getLineHeightForContent();

        int totalHeight = 0;
        for (Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle> paragraph : this.getParagraphs()) {
            String text = paragraph.getText();
            int lines;
            int charsPerLine = 0;
            double avgWidth = 0;
            if (text.isEmpty()) {
                lines = 1;
            } else {
                avgWidth = this.getAvgCharWidthForText(text);
                charsPerLine = (int) (areaWidth / avgWidth);
                lines = this.countLinesWithWordWrap(text, charsPerLine);
            }
            int lineH = paragraphHasLink(paragraph) ? getLinkLineHeight() : getLineHeight();
            totalHeight += (lines * lineH);
        }
        return Math.max(this.getLineHeightForContent(), totalHeight);
    }

    /**
     * The cheap per-word "@" test gates the call to MentionLinkedText.getMentions, which runs only
     * when some word starts with '@'. Null text returns false.
     */
    public boolean isHasMention(String text) {
        boolean hasMention = false;
        if (text == null)
            return hasMention;
        String[] words = text.split(" ");
        for (String word : words) {
            if (!word.isEmpty() && word.startsWith("@")) {
                Map<Integer, ContactInfo> mentions = MentionLinkedText.getMentions(text);
                if (!mentions.isEmpty()) {
                    hasMention = true;
                    break;
                }
            }
        }
        return hasMention;
    }

    /**
     * A segment counts as a link only when both underline and italic are explicitly present and
     * true, which matches underlineTypeStyle.
     */
    private boolean paragraphHasLink(Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle> paragraph) {
        return paragraph.getStyledSegments().stream().anyMatch(seg -> {
            TextStyle style = seg.getStyle();
            return style.underline.isPresent() && style.underline.get() && style.italic.isPresent()
                    && style.italic.get();
        });
    }

    /**
     * Without a measurement, the link height is the plain height scaled by 1.01 and truncated; for
     * 26 this stays 26.
     */
    public int getLinkLineHeight() {
        if (this.measuredLinkLineHeight > 0) return this.measuredLinkLineHeight;
        return (int) (getLineHeight() * 1.01);
    }

    /**
     * Clears spell marks before removing the text so no mark outlives the characters it covered.
     * Any Throwable from the clear is swallowed.
     */
    public void setTAText() {
        if (this.getText().isEmpty()) {
            return;
        }
        try {
            if (this.spellCheckService != null) {
                this.spellCheckService.clearAllMarks();
            }
            this.replaceText(0, this.getText().length(), "");
        } catch (Throwable ignored) {
        }
    }

    /**
     * A non-empty message replaces the content. Otherwise the pane is collapsed to one line
     * height, the text is cleared and the link ranges are dropped.
     */
    public void clearMessage(String message) {
        if (message != null && !message.isEmpty()) {
            this.setContentToStyledTextArea(message);
        } else if (this.iInnerMessageTextArea != null) {
            this.iInnerMessageTextArea.clearMessagePane(this.getLineHeight());
            this.setTAText();
            this.styledLinkList.clear();
        }
    }

    private void init() {
        this.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY)));
        // The paste item is created here but added to the menu only on showing, when the area is
        // editable and the clipboard holds text.
        ContextMenu contextMenu = new ContextMenu();
        MenuItem selectAllItem = ClientSingleton.getInstance().getMenuItem("context_menu_select_all");
        MenuItem copyItem = ClientSingleton.getInstance().getMenuItem("context_menu_copy");
        MenuItem pasteItem = ClientSingleton.getInstance().getMenuItem("context_menu_past");
        selectAllItem.setOnAction(event -> {
            this.selectAll();
        });
        copyItem.setOnAction(event -> {
            this.copy();
        });
        pasteItem.setOnAction(event -> {
            this.sendFromClipboard();
        });
        contextMenu.getItems().addAll(selectAllItem, copyItem);
        this.setContextMenu(contextMenu);
        contextMenu.setOnShowing(windowEvent -> {
            if (!this.styledLinkList.isEmpty()) {
                // Once the menu holds more than three items, the earlier link items are removed
                // before link items for the link under the caret are appended.
                if (contextMenu.getItems().size() > 3) {
                    contextMenu.getItems().removeIf(item -> item != selectAllItem && item != copyItem && item != pasteItem);
                }
                // Link items are offered only when the caret's style has an underline value and a
                // recorded link range contains the caret.
                TextStyle textStyle = this.getStyleAtPosition(this.getCaretPosition());
                textStyle.underline.ifPresent(b -> {
                    this.styledLinkList.stream().filter((styledWord) -> {
                        return styledWord.inInterval(this.getCaretPosition());
                    }).findAny().ifPresent((styledWord) -> {
                        MenuItem openLinkItem = ClientSingleton.getInstance().getMenuItem("linkItem1");
                        openLinkItem.setOnAction((event) -> ClientSingleton.getInstance().openWebBrowser(styledWord.getWord()));
                        contextMenu.getItems().add(openLinkItem);
                        MenuItem copyLinkItem = ClientSingleton.getInstance().getMenuItem("linkItem2");
                        copyLinkItem.setOnAction((event) -> {
                            try {
                                WindowsJNAManager.setClipboardText(styledWord.getWord());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ClientSingleton.getInstance().openWebBrowser(styledWord.getWord());
                        });
                        contextMenu.getItems().add(copyLinkItem);
                    });
                });
            }

            // The paste item is toggled on each showing, so it tracks the clipboard's current
            // state.
            if (this.isEditable()) {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                if (this.getStyleCodecs().isPresent() && clipboard != null) {
                    if (clipboard.getString() != null && !clipboard.getString().isEmpty()) {
                        if (!contextMenu.getItems().contains(pasteItem)) {
                            contextMenu.getItems().add(pasteItem);
                        }
                    } else {
                        contextMenu.getItems().remove(pasteItem);
                    }
                }
            }

        });
        // Height changes resize the pane only for editable input areas, deferred to the next pulse
        // so the estimate has settled.
        this.totalHeightEstimateProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null && this.iInnerMessageTextArea != null && this.isEditable())
                Platform.runLater(this::notifyResizePane);
        });

        // Insertions and removals clear the spell marks at the edit position, deferred with
        // runLater until the document change is complete.
        this.plainTextChanges().subscribe(change -> {
            if (spellCheckService == null || !spellCheckService.isEnabled())
                return;
            int start = change.getPosition();
            if (!change.getRemoved().isEmpty()) {
                Platform.runLater(() -> spellCheckService.clearAtPosition(start));
            }
            if (!change.getInserted().isEmpty()) {
                int insertEnd = start + change.getInserted().length();
                Platform.runLater(() -> spellCheckService.clearInsertion(start, insertEnd));
            }
        });

        // Text property listener — spell check recheck on text change
        this.textProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null) {
                if (spellCheckService != null) {
                    spellCheckService.onTextChanged();
                }

                // Clearing a long text (over 20 characters) collapses the pane back to one line
                // height.
                if (oldValue.length() > 20 && newValue.isEmpty()) {
                    this.iInnerMessageTextArea.resizeParent(this.getLineHeightForContent(), 1);
                }
            }
        });
        // Records the caret position from the bounds RichTextFX reports, for getCaretPositionX/Y.
        this.caretBoundsProperty().addListener((obs, oldValue, newValue) -> {
           newValue.ifPresent(bounds -> {
               this.caretPositionX = bounds.getMaxX();
               this.caretPositionY = bounds.getMinY();
           });
        });

        // KEY_TYPED listener — word boundary on whitespace, otherwise key typed
        this.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            if (spellCheckService == null || !spellCheckService.isEnabled())
                return;
            String ch = event.getCharacter();
            if (ch == null || ch.isEmpty())
                return;
            char c = ch.charAt(0);
            if (c == ' ' || c == '\n' || c == '\t') {
                spellCheckService.onWordBoundary(this.getCaretPosition());
            } else {
                spellCheckService.onKeyTyped();
            }
        });

        // KEY_PRESSED listener — clear marks on DELETE/BACKSPACE (text deleted)
        this.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            KeyCode code = event.getCode();
            if (code == KeyCode.DELETE || code == KeyCode.BACK_SPACE) {
                if (spellCheckService == null)
                    return;
                int pos = this.getCaretPosition();
                this.getLength();
                if (this.getSelectedText().isEmpty()) {
                    int clearPos = code == KeyCode.BACK_SPACE && pos > 0 ? pos - 1 : pos;
                    spellCheckService.clearAtPosition(clearPos);
                } else {
                    spellCheckService.clearAtPosition(this.getSelection().getStart());
                }
            }
        });

        // KEY_RELEASED listener — word boundary check after DELETE / BACKSPACE
        this.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            if (spellCheckService == null || !spellCheckService.isEnabled())
                return;
            KeyCode code = event.getCode();
            if (code == KeyCode.DELETE || code == KeyCode.BACK_SPACE) {
                spellCheckService.onWordBoundary(this.getCaretPosition());
            }
        });

        // Layout change check only after Alt+Shift or Ctrl+Shift
        // Modifier tracking via KEY_PRESSED / KEY_RELEASED
        this.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            KeyCode code = event.getCode();
            if (code == KeyCode.ALT || code == KeyCode.ALT_GRAPH) {
                this.altWasPressed = true;
            }
            if (code == KeyCode.SHIFT) {
                this.shiftWasPressed = true;
            }
            if (code == KeyCode.CONTROL) {
                this.ctrlWasPressed = true;
            }
        });

        this.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            KeyCode code = event.getCode();
            // The chord state is captured before the released key's flag is reset, so releasing
            // either key of the pair still triggers the check.
            boolean wasAltShift = this.altWasPressed && this.shiftWasPressed;
            boolean wasCtrlShift = this.ctrlWasPressed && this.shiftWasPressed;
            if (code == KeyCode.ALT || code == KeyCode.ALT_GRAPH) {
                this.altWasPressed = false;
            }
            if (code == KeyCode.SHIFT) {
                this.shiftWasPressed = false;
            }
            if (code == KeyCode.CONTROL) {
                this.ctrlWasPressed = false;
            }
            if ((wasAltShift || wasCtrlShift)) {
                if (spellCheckService == null || !spellCheckService.isEnabled())
                    return;
                this.spellCheckService.onLayoutMaybeChanged();
            }
        });

        // Wrap InputMethodRequests so that a failing getTextLocation falls back to Point2D.ZERO
        InputMethodRequests base = this.getInputMethodRequests();
        if (base != null) {
            this.setInputMethodRequests(new InputMethodRequests() {
                @Override
                public Point2D getTextLocation(int offset) {
                    try {
                        return base.getTextLocation(offset);
                    } catch (Exception e) {
                        return Point2D.ZERO;
                    }
                }

                @Override
                public int getLocationOffset(int x, int y) {
                    return base.getLocationOffset(x, y);
                }

                @Override
                public void cancelLatestCommittedText() {
                    base.cancelLatestCommittedText();
                }

                @Override
                public String getSelectedText() {
                    return base.getSelectedText();
                }
            });
        }
    }

    /**
     * Nodes.addInputMap places each new map ahead of earlier ones. The Ctrl/Shift/Cmd+Enter
     * newline maps added later are therefore matched before this Enter send map, whose
     * SHORTCUT_ANY would also accept Ctrl/Cmd+Enter. Plain Enter sends the trimmed text and clears
     * the area; empty text does nothing.
     */
    public void addInputMap() {
        Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHORTCUT_ANY)), (event) -> {
            String message = this.getTextString().trim();
            if (!message.isEmpty() && this.iInnerMessageTextArea != null) {
                this.iInnerMessageTextArea.sendMessage(message);
                this.clearMessage(null);
            }
        }));
        boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        // On macOS the copy and paste shortcuts use the platform shortcut key; elsewhere they use
        // Control.
        KeyCombination.Modifier currentModifier = isMac ? KeyCombination.SHORTCUT_DOWN : KeyCombination.CONTROL_DOWN;
        Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.C, new KeyCombination.Modifier[]{currentModifier})), (event) -> {
            this.copy();
        }));
        Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.V, new KeyCombination.Modifier[]{currentModifier})), (event) -> {
            this.sendFromClipboard();
        }));
        if (isMac) {
            Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER, new KeyCombination.Modifier[]{KeyCombination.SHORTCUT_DOWN})), (event) -> {
                this.insertNewLineInText();
            }));
        }

        Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER, new KeyCombination.Modifier[]{KeyCombination.CONTROL_DOWN})), (event) -> {
            this.insertNewLineInText();
        }));
        Nodes.addInputMap(this, InputMap.consume(EventPattern.keyPressed(new KeyCodeCombination(KeyCode.ENTER, new KeyCombination.Modifier[]{KeyCombination.SHIFT_DOWN})), (event) -> {
            this.insertNewLineInText();
        }));
    }

    /**
     * The checks run in order: files, then image, then text. Files and images are sent only when
     * the host is an IChatInputTextArea; otherwise text is pasted if there is any. Files are sent
     * on a background task with a 20 ms pause between them.
     */
    private void sendFromClipboard() {
        if (this.spellCheckService != null)
            this.spellCheckService.notifyPaste();

        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard != null) {
            if (clipboard.getFiles() != null && !clipboard.getFiles().isEmpty() && this.iInnerMessageTextArea instanceof IChatInputTextArea) {
                List<File> files = new ArrayList<>(clipboard.getFiles());
                TimerExecutor.getInstance().start(() -> {
                    for (File file : files) {
                        ((IChatInputTextArea) this.iInnerMessageTextArea).sendFile(file);
                        try {
                            Thread.sleep(20L);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            } else if (clipboard.hasImage() && this.iInnerMessageTextArea instanceof IChatInputTextArea) {
                Image image = (Image) clipboard.getContent(DataFormat.IMAGE);

                try {
                    File tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".png");
                    PixelReader pixelReader = image.getPixelReader();
                    int width = (int) image.getWidth();
                    int height = (int) image.getHeight();
                    // Pixels are copied as BGRA, 4 bytes per pixel with a row stride of 4*width,
                    // into a new WritableImage. That image is then converted with SwingFXUtils and
                    // written as PNG to a temp file that is deleted on exit.
                    byte[] buffer = new byte[width * height * 4];
                    pixelReader.getPixels(0, 0, width, height, PixelFormat.getByteBgraInstance(), buffer, 0, 4 * width);
                    WritableImage targetImage = new WritableImage(width, height);
                    PixelWriter pixelWriter = targetImage.getPixelWriter();
                    pixelWriter.setPixels(0, 0, width, height, PixelFormat.getByteBgraInstance(), buffer, 0, 4 * width);
                    tmpFile.deleteOnExit();
                    java.awt.image.BufferedImage bImage = SwingFXUtils.fromFXImage(targetImage, null);
                    ImageIO.write(bImage, "png", tmpFile);
                    ((IChatInputTextArea) this.iInnerMessageTextArea).sendFile(tmpFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (this.getStyleCodecs().isPresent()) {
                int position = this.getCaretPosition();
                String text = clipboard.getString();
                if (text != null) {
                    this.insertText(position, clipboard.getString());
                }
            }
        }
    }

    /**
     * In an empty area, a newline is inserted and the caret moved to the line end. Otherwise the
     * newline goes at the caret, clamped to the last index if the caret lies beyond the text.
     */
    public void insertNewLineInText() {
        if (this.getText().isEmpty()) {
            this.insertText(this.getText().length(), "\n");
            this.moveCaretToEnd();
        } else {
            int position = this.getCaretPosition() > this.getText().length() ? this.getText().length() - 1 : this.getCaretPosition();
            this.insertText(position, "\n");
        }
    }

    /**
     * Each call with false adds another MOUSE_RELEASED filter, so a read-only area copies its
     * selection to the clipboard whenever the mouse is released.
     */
    @Override
    public void setEditable(boolean mode) {
        if (!mode)
            addEventFilter(MouseEvent.MOUSE_RELEASED, event -> this.copy());
        super.setEditable(mode);
    }

    /**
     * Walks segments with a running position. A paragraph break counts as one position and an
     * image or mention as one. For example, with paragraphs "ab" and "cd", selection 1..4 yields
     * "b\nc". Mentions contribute their text and emoji their characters, and nothing is copied for
     * an empty result.
     */
    public void copy() {
        IndexRange selection = this.getSelection();
        if (selection.getLength() == 0)
            return;
        int selStart = selection.getStart();
        int selEnd = selection.getEnd();
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        LiveList<Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle>> pars = this.getParagraphs();
        for (int p = 0; p < pars.size(); p++) {
            if (p > 0) {
                if (pos >= selStart && pos < selEnd)
                    sb.append('\n');
                pos++;
            }
            for (Object seg : pars.get(p).getSegments()) {
                if (!(seg instanceof Either))
                    continue;
                @SuppressWarnings("unchecked")
                Either<String, LinkedImage> either = (Either<String, LinkedImage>) seg;
                String segText;
                int segLen;
                if (either.isRight()) {
                    LinkedImage li = either.getRight();
                    if (li instanceof MentionLinkedText)
                        segText = ((MentionLinkedText) li).getText();
                    else if (li instanceof RealLinkedImage)
                        segText = parseEmoji((RealLinkedImage) li);
                    else
                        segText = li.toString();
                    segLen = 1;
                } else {
                    segText = either.getLeft();
                    segLen = segText.length();
                }
                int segStart = pos;
                int segEnd = pos + segLen;
                if (segEnd > selStart && segStart < selEnd) {
                    if (segLen == 1) {
                        sb.append(segText);
                    } else {
                        // Clips a text segment to the selection in its own coordinates: from is
                        // the offset of the selection start inside it and to is the offset of the
                        // selection end, capped at the segment length.
                        int from = Math.max(0, selStart - segStart);
                        int to = Math.min(segLen, selEnd - segStart);
                        sb.append(segText, from, to);
                    }
                }
                pos = segEnd;
            }
        }
        if (sb.length() > 0) {
            ClipboardContent content = new ClipboardContent();
            content.putString(sb.toString());
            Clipboard.getSystemClipboard().setContent(content);
        }
    }

    /**
     * An editable area in a scene uses RichTextFX's height estimate and derives the line count by
     * dividing by the line height. Otherwise it uses the character-width estimate; passing null
     * text skips mention detection. Nothing is reported unless the height is positive.
     */
    private void notifyResizePane() {
        int height = 0;
        try {
            int linesCount;
            if (this.isEditable() && this.getScene() != null) {
                Double totalH = this.totalHeightEstimateProperty().getOrElse(null);
                if (totalH == null || totalH <= 0)
                    return;
                height = (int) Math.ceil(totalH);
                linesCount = Math.max(1, height / Math.max(1, getLineHeight()));

            } else {
                linesCount = this.linesWithMentions > 0 ? this.linesWithMentions : this.calculateVisualLinesCount(null);
                height += this.calculateVisualHeight();
            }
            // Cache height and line height.
            if (height > 0) {
                if (this.tag != null)
                    ClientSingleton.getInstance().setChatTextHeight(this.tag.toString(), this.getWidth(),
                        height, getLineHeight());

                this.heightCalibrated = true;
                double currentH = this.iInnerMessageTextArea instanceof Region
                        ? ((Region) this.iInnerMessageTextArea).getPrefHeight() : 0;
                if (Math.abs(height - currentH) > 2)
                    this.iInnerMessageTextArea.resizeParent(height, linesCount);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    public int getTextLinesCount() {
        int count = 0;
        for (int i = 0; i < this.getParagraphs().size(); i++) {
            count += this.getParagraphLinesCount(i);
        }
        return count;
    }

    public void setTextStyle(String textColor, int size) {
        TextStyle textStyle = TextStyle.EMPTY.updateFontSize(size).updateFontFamily(Constants.DEFAULT_FONT_FAMILY).updateTextColor(Color.web(textColor));
        setTextInsertionStyle(textStyle);
    }

    /**
     * Strings become styled TextExt nodes with the style applied as CSS; any other segment builds
     * its own node.
     */
    private static Node createNode(StyledSegment<Either<String, LinkedImage>, TextStyle> seg, BiConsumer<? super TextExt, TextStyle> applyStyle) {
        return seg.getSegment().unify((text) -> {
            return StyledTextArea.createStyledTextNode(text, seg.getStyle(), applyStyle);
        }, LinkedImage::createNode);
    }

    public void unfoldParagraphs(int startingFromPar) {
        this.unfoldParagraphs(startingFromPar, this.getFoldStyleCheck(), this.getRemoveFoldStyle());
    }

    /**
     * These three functions define folding as the ParStyle fold flag, for GenericStyledArea's fold
     * and unfold operations.
     */
    protected UnaryOperator<ParStyle> getAddFoldStyle() {
        return pstyle -> pstyle.updateFold(true);
    }

    protected UnaryOperator<ParStyle> getRemoveFoldStyle() {
        return pstyle -> pstyle.updateFold(false);
    }

    protected Predicate<ParStyle> getFoldStyleCheck() {
        return pstyle -> {
            return pstyle.isFolded();
        };
    }

    /**
     * Applies CSS and lays out children first so the preferred height reflects the current width
     * and wrapping.
     */
    public int getComputePrefHeight() {
        this.applyCss();
        this.layoutChildren();
        return (int) this.computePrefHeight(this.getLayoutBounds().getWidth());
    }

    /**
     * Falls back to an insertion at position 0 when the base hit test throws or returns null, so
     * mouse handling always receives a hit.
     */
    @Override
    public CharacterHit hit(double x, double y) {
        CharacterHit hit = null;
        try {
            hit = super.hit(x, y);
        } catch (Exception ignored) {
        }
        if (hit == null)
            hit = CharacterHit.insertionAt(0);
        return hit;
    }

    /**
     * Before any caret bounds are recorded, it falls back to the area's left edge on screen plus
     * 25 px.
     */
    public double getCaretPositionX() {
        if (this.caretPositionX == -1) {
            Bounds boundsInScene = this.localToScreen(this.getBoundsInLocal());
            this.caretPositionX = boundsInScene.getMinX() + 25;
        }
        return this.caretPositionX;
    }

    public double getCaretPositionY() {
        if (this.caretPositionY == -1) {
            Bounds boundsInScene = this.localToScreen(this.getBoundsInLocal());
            this.caretPositionY = boundsInScene.getMinY();
        }
        return this.caretPositionY;
    }

    /**
     * Collects the user ID of every mention segment in document order; duplicates stay in the
     * list.
     */
    public List<String> getMentionsList() {
        List<String> list = new ArrayList<>();
        for (Paragraph<ParStyle, Either<String, LinkedImage>, TextStyle> paragraph : this.getParagraphs()) {
            for (Object seg : paragraph.getSegments()) {
                if (seg instanceof Either) {
                    Either either = (Either) seg;
                    if (either.isLeft()) {
                        if (either.getLeft() instanceof MentionLinkedText) {
                            list.add(((MentionLinkedText) either.getLeft()).getContactInfo().getUserID());
                        }
                    } else if (either.isRight()) {
                        if (((Either) seg).getRight() instanceof MentionLinkedText) {
                            list.add(((MentionLinkedText) either.getRight()).getContactInfo().getUserID());
                        }

                    }
                }
            }
        }
        return list;
    }

    /**
     * Only editable areas get spell checking, and the service and popup are created once. A
     * WindowsSpellChecker is enabled from the service's callback when initialisation succeeds;
     * other checkers are enabled at once. Later calls only toggle the existing service.
     */
    public void enableSpellCheck(boolean enabled, NativeSpellChecker checker) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "enableSpellCheck isEditable=" + isEditable() + " enabled=" + enabled);
        if (!isEditable()) return;
        if (spellCheckService == null && enabled && checker != null) {
            spellCheckService = new SpellCheckService(this, checker, success -> {
                if (success) {
                    spellCheckService.setEnabled(true);
                }
            });
            spellPopup = new SpellSuggestionPopup(this, spellCheckService);
            if (!(checker instanceof WindowsSpellChecker)) {
                spellCheckService.setEnabled(true);
            }
        } else if (spellCheckService != null) {
            spellCheckService.setEnabled(enabled);
        }
    }

    /**
     * Disabling also shuts down and drops the service, so turning it back on later needs the
     * overload that takes a checker.
     */
    public void enableSpellCheck(boolean enabled) {
        if (!isEditable()) return;
        if (spellCheckService != null) {
            spellCheckService.setEnabled(enabled);
        }
        if (!enabled) {
            shutdownSpellCheck();
        }
    }

    public boolean isSpellCheckerInitiated() {
        return spellCheckService != null;
    }

    public void enableLayoutPolling() {
        if (spellCheckService != null)
            spellCheckService.startLayoutPolling();
    }

    public void recheckSpelling() {
        if (spellCheckService != null)
            spellCheckService.forceFullCheck();
    }

    /**
     * Marks are cleared before shutdown so none remain visible; the null fields then let
     * enableSpellCheck build a new service.
     */
    public void shutdownSpellCheck() {
        if (spellCheckService != null) {
            spellCheckService.clearAllMarks();
            spellCheckService.shutdown();
            spellCheckService = null;
            spellPopup = null;
        }
    }

    /**
     * Resets every style to default first so earlier link styling is removed. The link ranges are
     * replaced only when links are found; otherwise the previous list is kept.
     */
    public void makeLinks() {
        this.setStyleToDefault();
        List<StyledWord> urls = MyUtils.getLinks(this.getText());
        if (!urls.isEmpty()) {
            this.styledLinkList.clear();
            this.styledLinkList.addAll(urls);
            urls.forEach(integerIntegerPair -> {
                this.setStyle(integerIntegerPair.getFirstIndex(), integerIntegerPair.getLastIndex(), this.underlineTypeStyle);
            });
        }
    }

    public void setUnderLine() {
        this.setStyle(0, this.getText().length(), this.underlineTypeStyle);
    }

    /**
     * With empty text, the style is set on paragraph 0, because a character range of length zero
     * would style nothing.
     */
    private void setStyleToDefault() {
        if (this.getText().isEmpty()) {
            this.setStyle(0, this.defaultTypeStyle);
        } else {
            this.setStyle(0, this.getText().length(), this.defaultTypeStyle);
        }
    }

    public void updateTextColor(List<IndexRange> indexRanges, Color color) {
        updateStyleInSelection(indexRanges, TextStyle.textColor(color));
    }

    public void updateTextColor(List<IndexRange> indexRanges, String color) {
        updateStyleInSelection(indexRanges, TextStyle.textColor(Color.web(color)));
    }

    public void updateBackgroundColor(List<IndexRange> indexRanges, Color color) {
        updateStyleInSelection(indexRanges, TextStyle.backgroundColor(color));
    }

    public void updateBackgroundColor(List<IndexRange> indexRanges, String color) {
        updateStyleInSelection(indexRanges, TextStyle.backgroundColor(Color.web(color)));
    }

    public void updateBackgroundColor(List<IndexRange> indexRanges, String fontFamily, String color, int fontSize) {
        updateStyleInSelection(indexRanges, TextStyle.EMPTY.updateFontSize(fontSize).updateFontFamily(fontFamily).updateTextColor(Color.web(color)));
    }

    /**
     * The mixin style is derived from the range's current spans and merged into each span, so
     * properties the mixin leaves unset are kept. Zero-length ranges are skipped.
     */
    private void updateStyleInSelection(List<IndexRange> indexRanges, Function<StyleSpans<TextStyle>, TextStyle> mixinGetter) {
        for (IndexRange indexRange : indexRanges) {
            if (indexRange.getLength() != 0) {
                StyleSpans<TextStyle> styles = this.getStyleSpans(indexRange);
                TextStyle colorStyle = mixinGetter.apply(styles);
                StyleSpans<TextStyle> newStyles = styles.mapStyles(style -> style.updateWith(colorStyle));
                this.setStyleSpans(indexRange.getStart(), newStyles);
            }
        }
    }

    public void updateStyleInSelection(List<IndexRange> indexRanges, TextStyle colorStyle) {
        for (IndexRange indexRange : indexRanges) {
            if (indexRange.getLength() != 0) {
                StyleSpans<TextStyle> styles = this.getStyleSpans(indexRange);
                StyleSpans<TextStyle> newStyles = styles.mapStyles(style -> style.updateWith(colorStyle));
                this.setStyleSpans(indexRange.getStart(), newStyles);
            }
        }
    }

    /**
     * Clears styles across the whole text, from 0 to its length, whatever the selection.
     */
    public void clearStyleInSelection() {
        this.clearStyle(0, this.getText().length());
    }

    /**
     * Estimates height for arbitrary text at a given width, without using the document. Lines
     * split on "\n", keeping trailing empty ones. For example, width 100 and an average of 8 give
     * 12 characters per line. The result is never below one line height, and null or empty text
     * returns one line.
     */
    public int estimateTextHeight(String content, double width) {
        if (content == null || content.isEmpty())
            return this.getLineHeight();
        String[] paragraphs = content.split("\n", -1);
        int totalHeight = 0;
        int lns = 0;
        for (String p : paragraphs) {
            int lines;
            if (p.isEmpty()) {
                lines = 1;
            } else {
                String expanded = this.expandTabs(p, 4);
                double avgW = this.getAvgCharWidthForText(expanded);
                int charsPerLine = avgW > 0 ? Math.max(1, (int) (width / avgW)) : 1;
                lines = this.countLinesWithWordWrap(expanded, charsPerLine);
                lns += lines;
            }
            totalHeight += lines * this.getLineHeight();
        }
        return Math.max(this.getLineHeight(), totalHeight);
    }

}
