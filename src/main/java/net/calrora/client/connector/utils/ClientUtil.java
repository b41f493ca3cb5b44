/*
 * Provides client-side helpers for the chat and calling UI: date and duration formatting, text
 * styling, opening URLs and files with per-OS fallbacks, alerts, and the contact-picker popups
 * used for call transfer, adding participants, sharing messages and contacts, new chats and the
 * blocked list. The picker flows share four contact-list fields. Each flow stores its popup in a
 * field, a non-null field blocks reopening, and closeContactListView hides and clears all four.
 * Connector work goes through the ClientConnector obtained from ClientSingleton, mostly on
 * TimerExecutor or the thread pool, while UI updates are posted back with runLater or built on the
 * GUI thread. Static helpers detect and cache the OS and processor architecture.
 */
package net.calrora.client.connector.utils;

import com.sun.jna.platform.win32.Shell32;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.Chronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.RichTextViwer.MyTextArea;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.buttons.labelbutton.MyLabelButton;
import net.calrora.client.utils.viewers.combobox.MaxSizedContextMenu;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.phonesmenu.MyPhonesMenu;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.utils.viewers.trunksmenu.MyTrunksMenu;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.contactslist.ContactsMultiColumnList;
import net.calrora.client.views.profiles.profilviewer.ProfileViewController;
import net.calrora.client.views.servicescontacts.ServicesContactsController;
import net.calrora.client.views.tabs.menu.createblockedcontact.CreateBlockedContactProfileController;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.reactfx.value.Var;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Instance methods depend on per-instance state: the link-preview cache and the picker fields. The
 * same object must therefore handle a picker's opening and closing. Static members are limited to
 * the OS and architecture caches and the loading-pane builders.
 */
public class ClientUtil {

    /**
     * Thumbnail names carry a double extension: the source image type followed by .jpg.
     * isThumbnailImage matches these suffixes after a dot.
     */
    private static final String[] THUMBNAILS_IMAGE_SUFFIXES = new String[]{
            "png.jpg", "gif.jpg", "jpg.jpg", "jpeg.jpg", "bmp.jpg", "ico.jpg", "cur.jpg", "xbm.jpg"
    };
    private static final String TAG_LOG = "ClientUtil";
    public static int WEB_TITLE = 0;
    public static int WEB_DESCRIPTION = 1;
    public static int WEB_IMAGE = 2;
    public static int WEB_DATA_SIZE = 3;
    /**
     * This is read once per instance, when checkedDateFormats is built. Reassigning it later only
     * affects instances created afterwards. getDateMarker expects text in the same dotted
     * year.month.day shape.
     */
    public static String dayMessageFormat = "yyyy.MM.dd";
    /**
     * The default locale is captured at construction. A later change of the JVM default does not
     * reach the formats built from this field.
     */
    private final Locale formatLocale = Locale.getDefault();
    /**
     * These are lower-case title prefixes. addServiceLocation turns a matching prefix into an icon
     * path under crm/.
     */
    private final List<String> services = Arrays.asList(
            "zoho",
            "dynamics",
            "bitrix24",
            "azure",
            "google",
            "microsoft",
            "office365",
            "zendesk",
            "hubspot"
    );
    /**
     * Index 0 gives the day of month without padding, index 1 the four-digit year, index 2 the
     * dotted day key and index 3 a variant with the full month name. Methods address these by
     * index, so the order must stay as it is. SimpleDateFormat instances keep mutable state and
     * are shared by every call on this object.
     */
    private final SimpleDateFormat[] checkedDateFormats = {
            new SimpleDateFormat("d", formatLocale),
            new SimpleDateFormat("yyyy", formatLocale),
            new SimpleDateFormat(dayMessageFormat, formatLocale),
            new SimpleDateFormat("yyyy.MMMM.dd", formatLocale)
    };
    /**
     * Caches link-preview data per message id. Entries stay until removeLinkData is called for
     * that id.
     */
    private final Map<String, Map<String, Object>> linkMessages = new HashMap<>();
    /**
     * Each picker flow stores its open ContactsMultiColumnList here. A non-null value both marks
     * the popup as open and lets closeContactListView hide it.
     */
    private ContactsMultiColumnList contactsMultiColumnList;
    private ContactsMultiColumnList blockedMultiColumnList;
    private ContactsMultiColumnList transferMultiColumnList;
    private ContactsMultiColumnList shareMessageMultiColumnList;

    /**
     * Returns a stateful stream filter. The key of each element is added to a concurrent set, and
     * the element passes only if that key was new. For keys a, b, a the predicate yields true,
     * true, false. Every call creates a fresh set, so reusing one predicate across streams also
     * de-duplicates across them.
     */
    public <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Formats milliseconds as MM:SS with no hour field. duration / 1000 / 60 is long integer
     * division, so Math.floor only sees a value that is already truncated. For 125000 ms, minutes
     * is 2 and seconds is 125 - 120 = 5, giving 02:05. One hour, 3600000 ms, gives 60:00, because
     * minutes never roll over into hours.
     */
    public String getTimeDuration(long duration) {
        int minutes = (int) Math.floor(duration / 1000 / 60);
        int seconds = (int) ((duration / 1000) - minutes * 60);
        return (minutes < 10 ? "0" : "") + minutes + ":" + String.format("%02d", seconds);
    }

    /**
     * DateFormat.format accepts a Number as epoch milliseconds, so the long is boxed and formatted
     * with the dotted pattern at index 2. Any exception becomes an empty string instead of
     * propagating.
     */
    public String getDateWMonthString(long time) {
        try {
            return checkedDateFormats[2].format(time);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Parses the dotted year.month.day text back to local midnight. It renders the day of month
     * and the abbreviated month, and adds the year only when it differs from the current one.
     * Input without three numeric dot-separated parts throws NumberFormatException or
     * ArrayIndexOutOfBoundsException, and neither is caught here.
     */
    public String getDateMarker(String value) {
        String[] split = value.split("\\.");
        LocalDateTime localDateTime = LocalDateTime.of(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), 0, 0);
        // Epoch seconds from the system-zone instant are scaled back to milliseconds. The
        // SimpleDateFormat instances also work in the default zone, so they see the same local
        // midnight.
        long timeInMillis = localDateTime.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000L;
        String yyyy = checkedDateFormats[1].format(timeInMillis); //year
        String month = new SimpleDateFormat("MMM", formatLocale).format(timeInMillis);
        // The year test compares formatted text against the current year. A marker within the
        // current year therefore comes out as the day number, a space and the month abbreviation,
        // with no year.
        if (!yyyy.equals(checkedDateFormats[1].format(System.currentTimeMillis()))) {
            return checkedDateFormats[0].format(timeInMillis) + " " + month + " " + yyyy;
        } else {
            return checkedDateFormats[0].format(timeInMillis) + " " + month;
        }
    }

    /**
     * Uses the localized MEDIUM date style in the system zone. getZonedDateTime drops the
     * milliseconds first, which cannot change the calendar date.
     */
    public String getDateLabel(long time) {
        return getZonedDateTime(time).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
    }

    /**
     * Integer division by 1000 truncates to whole seconds before the instant is built.
     */
    private ZonedDateTime getZonedDateTime(long time) {
        Instant instant = Instant.ofEpochSecond(time / 1000);
        return ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    /**
     * Compares only day and month rendered as dd.MM, so the same calendar day in another year also
     * counts. Both strings have equal length, so startsWith behaves like equals here.
     */
    private boolean isToDate(ZonedDateTime zonedDateTime) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM");
        String current = LocalDate.now().format(dtf);
        String dateTime = zonedDateTime.format(dtf);
        return dateTime.startsWith(current);
    }

    /**
     * The clock style follows is24HourLocale. The trailing space is part of the result, so a
     * caller that adds its own separator, as getDateTimeString does, produces two spaces.
     */
    public String getTimeLabel(long time) {
        if (is24HourLocale()) {
            return new SimpleDateFormat("HH:mm", formatLocale).format(new Date(time)) + " ";
        } else {
            return new SimpleDateFormat("hh:mm a", formatLocale).format(new Date(time)) + " ";
        }
    }

    /**
     * Both Date objects come from the current moment, so the year flag passed to
     * createMonthDayFormat is normally false. The result is the current time followed by a
     * month-day with no year.
     */
    public String getDateTimeString() {
        long time = System.currentTimeMillis();
        Instant ins = Instant.ofEpochSecond(time / 1000);
        Date date = new Date(time);
        Date currentDate = new Date(System.currentTimeMillis());
        Format format = createMonthDayFormat(FormatStyle.SHORT, null, Locale.getDefault(), date.getYear() != currentDate.getYear());
        return getTimeLabel(time) + " " + format.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    /**
     * A timestamp on today's local date shows only the time. Any other day gets the time plus a
     * short month-day, and the year is kept only when it differs from the current year. The
     * deprecated Date getters compare in the default zone, which matches the formatter's
     * conversion through ZoneId.systemDefault().
     */
    public String getDateTimeString(long time) {
        Instant ins = Instant.ofEpochSecond(time / 1000);
        Date date = new Date(time);
        Date currentDate = new Date(System.currentTimeMillis());
        if (date.getDate() == currentDate.getDate() && date.getMonth() == currentDate.getMonth() && date.getYear() == currentDate.getYear()) {
            return getTimeLabel(time);
        } else {
            Format format = createMonthDayFormat(FormatStyle.SHORT, null, Locale.getDefault(), date.getYear() != currentDate.getYear());
            return getTimeLabel(time) + " " + format.format(date.toInstant().atZone(ZoneId.systemDefault()));
        }
    }

    /**
     * Starts from the locale's localized pattern for the given styles, edits it with regular
     * expressions, and compiles it with the same locale. Passing null for timeStyle, as both
     * callers do, gives a date-only pattern. The returned java.text.Format accepts the
     * ZonedDateTime values the callers pass.
     */
    private Format createMonthDayFormat(FormatStyle dateStyle, FormatStyle timeStyle, Locale locale, boolean isWithYear) {
        String pattern = DateTimeFormatterBuilder
                .getLocalizedDateTimePattern(dateStyle, timeStyle, Chronology.ofLocale(locale), locale);

        if (isWithYear) {
            // With isWithYear true, only the first year field that is followed by a comma is
            // removed. It goes together with its leading separator or, at the start of the
            // pattern, its trailing separator. A pattern such as M/d/yy has no comma and passes
            // through unchanged, so its year remains.
            pattern = pattern.replaceFirst("\\P{IsLetter}+[Yy]+[,]+", "");
            pattern = pattern.replaceFirst("^[Yy]+\\P{IsLetter}+[,]+", "");
        } else {
            // Otherwise every y is removed together with the separators around it, stopping at d
            // or M. The quoted ' de ' literal before a year is removed too. Traced on M/d/yy, the
            // match is /yy, which leaves M/d.
            pattern = pattern.replaceAll("((' de ')|[^dM]*)y[^dM]*", "");
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, locale);
        return formatter.toFormat();
    }

    /**
     * Decides the clock style from the LONG time pattern of the default locale: an unquoted H
     * means a 24-hour clock. A pattern like h:mm:ss a z gives false, and HH:mm:ss z gives true. A
     * DateFormat that is not a SimpleDateFormat exposes no pattern, so the result defaults to the
     * 12-hour style.
     */
    private boolean is24HourLocale() {
        boolean is24Hour;
        DateFormat natural = DateFormat.getTimeInstance(DateFormat.LONG, Locale.getDefault());
        if (natural instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat) natural;
            String pattern = sdf.toPattern();
            is24Hour = hasDesignator(pattern, 'H');
        } else {
            is24Hour = false;
        }
        return is24Hour;
    }

    /**
     * Scans a SimpleDateFormat pattern for a pattern letter outside quoted literals. A null
     * pattern counts as not containing the letter.
     */
    private boolean hasDesignator(CharSequence inFormat, char designator) {
        if (null == inFormat) {
            return false;
        }
        int length = inFormat.length();
        boolean insideQuote = false;
        for (int i = 0; i < length; i++) {
            char c = inFormat.charAt(i);
            // Each apostrophe flips the quoted state, so in 'H' h the H is literal and skipped. A
            // doubled apostrophe flips twice and leaves the state unchanged.
            if (c == '\'') {
                insideQuote = !insideQuote;
            } else if (!insideQuote && c == designator) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the call-direction icon for the message and passes its path to ClientSingleton's image
     * cache. A null message passes an empty path.
     */
    public void setArrowImage(ImageView imageView, MessageInfo lastMessage) {
        String path = getArrowPngName(lastMessage);
        ClientSingleton.getInstance().setCachedImage(imageView, path);
    }

    /**
     * Every non-null message resolves to arrow_out.png, arrow_inc.png or arrow_missed.png under
     * tab/calls/. A null message returns an empty string without the folder prefix.
     */
    private String getArrowPngName(MessageInfo lastMessage) {
        if (lastMessage == null) return "";
        String arrow = "";
        int cause = lastMessage.getCallCauseCode();
        if (lastMessage.getType() == 8) {
            // For type 8, a non-empty forwarding or transferee number is checked before the missed
            // test. Status 6 then shows the out arrow and any other status the incoming arrow,
            // even when the duration is zero.
            if ((lastMessage.getCallForwardingNumber() != null && !lastMessage.getCallForwardingNumber().isEmpty()) || (lastMessage.getCallTransfereeNumber() != null && !lastMessage.getCallTransfereeNumber().isEmpty())) {
                arrow = lastMessage.getStatus() == 6 ? "arrow_out.png" : "arrow_inc.png";
            } else if (lastMessage.getStatus() == 12 || (lastMessage.getStatus() != 6 && lastMessage.getCallDuration() == 0)) {
                arrow = cause == 26 ? "arrow_inc.png" : "arrow_missed.png";
            } else {
                arrow = lastMessage.getStatus() == 6 ? "arrow_out.png" : "arrow_inc.png";
            }
        } else {
            // Non-type-8 messages are decided by status alone. Statuses -1, 0, 3 and 4 show the
            // out arrow, and every other value, including 6, shows the incoming arrow.
            if (lastMessage.getStatus() == -1 || lastMessage.getStatus() == 0 || lastMessage.getStatus() == 3 || lastMessage.getStatus() == 4) {
                arrow = "arrow_out.png";
            } else {
                arrow = "arrow_inc.png";
            }
        }
        return "tab/calls/" + arrow;
    }

    /**
     * Delegates with a font size of 15.
     */
    public void setStyledTextFont(Text text, boolean isHoovered, String color) {
        int size = 15;
        setStyledTextFont(text, isHoovered, color, size);
    }

    public void setStyledTextFont(Text text, boolean isHoovered, String color, int size) {
        // Link detection is a plain substring test for http: or https: anywhere in the text. A
        // hovered text is underlined the same way. The size is followed directly by the suffix
        // from Theme.getFontResolution().
        boolean isLink = text.getText().contains("http:") || text.getText().contains("https:") || isHoovered;
        String style = "-fx-text-fill:" + color + ";-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";-fx-font-size: " + size + Theme.getFontResolution() + ";" +
                "-fx-line-height: 1.19;" +
                "-fx-background-color: red;";
        text.setFill(Color.web(color));
        text.setStyle(style);
        text.setUnderline(isLink);
    }

    /**
     * Gives the same styling as the four-argument overload, but with a transparent background. The
     * caller decides the underline instead of the URL substring test.
     */
    public void setStyledTextFont(Text text, boolean isHoovered, String color, int size, boolean isLink) {
        String style = "-fx-text-fill:" + color + ";-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";-fx-font-size: " + size + Theme.getFontResolution() + ";" +
                "-fx-line-height: 1.19;" +
                "-fx-background-color: transparent;";
        text.setFill(Color.web(color));
        text.setStyle(style);
        text.setUnderline(isLink);
    }

    /**
     * Sets the font family, size and optional bold weight through CSS, and the colour through
     * setFill. Unlike the setStyledTextFont overloads, it writes no -fx-text-fill, line height or
     * background.
     */
    public void setStyledTextControl(Text text, boolean isBold, String color, int size, boolean isLink) {
        String style = "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";-fx-font-size: " + size + Theme.getFontResolution() + ";" +
                (isBold ? "-fx-font-weight: bold" : "");
        text.setFill(Color.web(color));
        text.setStyle(style);
        text.setUnderline(isLink);
    }

    /**
     * Opens a URL with the platform's handler. Windows uses ShellExecute with the open verb, other
     * systems use java.awt.Desktop when supported, and the last fallback runs an external browser
     * command. Every failure, including an invalid URI, is only printed, so callers get no signal
     * that nothing opened.
     */
    public void openWebBrowser(String url) {
        try {
            if (getOS() == ClientUtil.OS.WINDOWS) {
                Shell32.INSTANCE.ShellExecute(null, "open", url, null, null, 1);
            } else if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                // exec with a String array passes the URL as a single argument, with no shell
                // parsing.
                Runtime.getRuntime().exec(new String[]{"firefox", url});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file without deleting it afterwards.
     */
    public void openFile(File file) {
        openFile(file, false);
    }

    /**
     * Opens a file with its associated application on a pool thread. It tries ShellExecute on
     * Windows, then Desktop.open, then running the path directly, and returns after the first one
     * that does not throw. With autodelete, the file is deleted 5 seconds after a successful shell
     * or desktop open, or after the launched process exits in the last fallback.
     */
    public void openFile(File file, boolean autodelete) {
        // Names flagged by FileInfo.isExecutable are not opened at all, and no message is shown.
        if (FileInfo.isExecutable(file.getName())) return;
        MyThreadPoolManager.getInstance().execute(() -> {
            try {
                if (getOS() == ClientUtil.OS.WINDOWS) {
                    try {
                        Shell32.INSTANCE.ShellExecute(null, "open", file.getAbsolutePath(), null, null, 1);
                        ClientSingleton.toLog(getClass().getSimpleName(), "file=" + file.getAbsolutePath());
                        // The 5-second sleep gives the external application time to open the file
                        // before it is deleted. An interrupted sleep is ignored, and the deletion
                        // still follows.
                        if (autodelete) {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception ex) {/**/}
                            file.delete();
                        }
                        return;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Reached on non-Windows systems, and on Windows when the ShellExecute block
                // threw.
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().open(file);
                        ClientSingleton.toLog(getClass().getSimpleName(), "file=" + file.getAbsolutePath());
                        if (autodelete) {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception ex) {/**/}
                            file.delete();
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Runtime runProcess = Runtime.getRuntime();
                String[] url;
                // On Windows the quoted path goes through cmd /c, so the shell's file association
                // opens it. Elsewhere the file itself is executed.
                if (getOS() == OS.WINDOWS) {
                    url = new String[]{"cmd", "/c", "\"" + file.getAbsolutePath() + "\""};
                } else {
                    url = new String[]{file.getAbsolutePath()};
                }
                Process process = runProcess.exec(url);
                // waitFor blocks this pool thread until the launched process ends. Only then is
                // the file removed.
                if (autodelete) {
                    process.waitFor();
                    file.delete();
                }
            } catch (Exception e) {
                // Any failure in the fallback chain deletes an autodelete file and shows the
                // localized open_file_error alert, which showAlert posts to the UI thread.
                if (autodelete && file != null) file.delete();
                ClientSingleton.toLog(getClass().getSimpleName(), "Error opening file : " + e.getMessage());
                showAlert(ClientSingleton.getInstance().getString("open_file_error"));
            }
        });
    }

    /**
     * Returns the first node of a DOM list only when it is an Element. An empty list, or a text
     * node in first place, gives an empty Optional.
     */
    private Optional<Element> getFirstElement(NodeList nodeList) {
        if (nodeList.getLength() > 0 && nodeList.item(0) instanceof Element)
            return Optional.of((Element) nodeList.item(0));
        else
            return Optional.empty();
    }

    /**
     * Prints a DOM subtree to standard output. Each level is indented by one more space than its
     * parent, and every node is shown as name:value, whitespace text nodes included.
     */
    private void showNodeContent(Node n, int depth) {
        for (int i = 0; i < depth; i++)
            System.out.print(" ");
        System.out.println(n.getNodeName() + ":" + n.getNodeValue());
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            showNodeContent(children.item(i), depth + 1);
        }
    }

    /**
     * Shows the hand cursor while the pointer is over the node. These setOn handlers replace any
     * enter and exit handlers already set through the same properties. removeMouseCursor clears
     * them again, which also drops handlers set there by other code.
     */
    public void setMouseCursor(javafx.scene.Node node) {
        node.setOnMouseExited(event -> {
            javafx.scene.Node eventNode = (javafx.scene.Node) event.getSource();
            eventNode.setCursor(Cursor.DEFAULT);
        });
        node.setOnMouseEntered(event -> {
            javafx.scene.Node eventNode = (javafx.scene.Node) event.getSource();
            eventNode.setCursor(Cursor.HAND);
        });
    }

    public void removeMouseCursor(javafx.scene.Node node) {
        node.setOnMouseExited(null);
        node.setOnMouseEntered(null);
    }

    /**
     * Returns the preview map for a message. On first access it creates an empty map and stores
     * it, so callers can fill it in place and later calls return the same instance. The backing
     * HashMap is unsynchronized, so calls are expected from a single thread.
     */
    public Map<String, Object> getLinkData(String messageId) {
        Map<String, Object> map;
        if (linkMessages.containsKey(messageId)) {
            map = linkMessages.get(messageId);
        } else {
            map = new HashMap<>();
            linkMessages.put(messageId, map);
        }
        return map;
    }

    /**
     * Replaces the whole entry, so a later getLinkData returns this map object.
     */
    public void setLinkData(String messageId, Map<String, Object> data) {
        linkMessages.put(messageId, data);
    }

    /**
     * A later getLinkData for this id starts again with a fresh empty map.
     */
    public void removeLinkData(String messageId) {
        linkMessages.remove(messageId);
    }

    /**
     * Animates max width and max height together over 500 ms with ease-both interpolation,
     * starting from their current values. Pref and min sizes are left alone.
     */
    public void changeSize(Pane pane, double width, double height) {

        Duration cycleDuration = Duration.millis(500);

        Timeline timeline = new Timeline(
                new KeyFrame(cycleDuration, new KeyValue(pane.maxWidthProperty(), width, Interpolator.EASE_BOTH)),
                new KeyFrame(cycleDuration, new KeyValue(pane.maxHeightProperty(), height, Interpolator.EASE_BOTH))
        );
        timeline.play();
        timeline.setOnFinished(event -> {
        });
    }

    /**
     * Animates max, pref and min width to the same target in 300 ms. Once finished, the control is
     * pinned to exactly that width.
     */
    public void changeWidth(Control pane, double width) {
        Duration cycleDuration = Duration.millis(300);
        Timeline timeline = new Timeline(
                new KeyFrame(cycleDuration, new KeyValue(pane.maxWidthProperty(), width, Interpolator.EASE_BOTH)),
                new KeyFrame(cycleDuration, new KeyValue(pane.prefWidthProperty(), width, Interpolator.EASE_BOTH)),
                new KeyFrame(cycleDuration, new KeyValue(pane.minWidthProperty(), width, Interpolator.EASE_BOTH))
        );

        timeline.play();
        timeline.setOnFinished(event -> {
        });
    }

    /**
     * Animates only the max height, then raises the min height to the target at the end so the
     * pane cannot later shrink below it. The old min height applies while the animation runs.
     */
    public void changeHeight(Pane pane, double height) {

        Duration cycleDuration = Duration.millis(500);

        Timeline timeline = new Timeline(
                new KeyFrame(cycleDuration, new KeyValue(pane.maxHeightProperty(), height, Interpolator.EASE_BOTH))
        );
        timeline.play();
        timeline.setOnFinished(event -> {
            pane.setMinHeight(height);
        });
    }

    /**
     * Every showAlert overload ends in the five-argument version. The defaults are an empty title,
     * no positive button and no auto-close.
     */
    public void showAlert(String text) {
        showAlert(text, null, null);
    }

    public void showAlert(String text, String buttonTitle, EventHandler<MouseEvent> mouseEvent) {
        showAlert(text, buttonTitle, mouseEvent, false);
    }

    public void showAlert(String text, String buttonTitle, EventHandler<MouseEvent> mouseEvent, boolean isAutoClose) {
        showAlert("", text, buttonTitle, mouseEvent, isAutoClose);
    }

    /**
     * Posts the dialog through ClientSingleton.runLater, so it can be called from any thread while
     * the dialog itself is built on the UI thread.
     */
    public void showAlert(String title, String text, String buttonTitle, EventHandler<MouseEvent> mouseEvent, boolean isAutoClose) {
        ClientSingleton.getInstance().runLater(() -> callAlert(title, text, buttonTitle, mouseEvent, isAutoClose));
    }

    /**
     * A positive button appears only when a mouse handler is supplied; without one, buttonTitle is
     * ignored. The cancel button is always added and closes the alert, and the dialog stays above
     * other windows.
     */
    private void callAlert(String title, String text, String buttonTitle, EventHandler<MouseEvent> mouseEvent, boolean isAutoClose) {
        MyAlert myAlert = new MyAlert();
        myAlert
                .setTitle(title)
                .setMessage(text)
                .setAutoClose(isAutoClose)
        ;
        if (mouseEvent != null) {
            myAlert.addPositiveButton(buttonTitle, mouseEvent);
        }
        myAlert.addNegativeButton(ClientSingleton.getInstance().getString("cancel"),
                        event -> myAlert.close())
                .setAlwaysOnTop(true)
                .buildDialogAndShow();
    }

    /**
     * Shows a modal text prompt and blocks until it closes, so it must run on the JavaFX
     * application thread. The default buttons are replaced. The accept button carries OK_DONE, so
     * TextInputDialog's result converter returns the typed text for it. The cancel button or
     * closing the window gives an empty Optional.
     */
    public Optional<String> showInputAlert(String header, String text, String inputText, String buttonTitle) {
        TextInputDialog tid = new TextInputDialog(inputText);
        tid.setTitle(ClientSingleton.getInstance().getPackageName());
        tid.setHeaderText(header);
        tid.setContentText(text);
        tid.getDialogPane().getButtonTypes().clear();
        ButtonType accept = new ButtonType(buttonTitle, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(ClientSingleton.getInstance().getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        tid.getDialogPane().getButtonTypes().addAll(accept, cancel);

        return tid.showAndWait();
    }

    /**
     * Fetches a call recording through ClientConnector.getRecord and asks where to save it once
     * the transfer ends. Nothing happens when no connector is present. The save dialog runs on the
     * JavaFX thread and the copy on the thread pool.
     */
    public void saveCallRecordFile(String fileName) {
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            clientConnector.getRecord(fileName, new FileTransferListener() {
                public void transferStarted(FileInfo fileInfo) {
                }

                public void transferProgress(FileInfo fileInfo) {
                }

                public void transferEnded(FileInfo fileInfo) {
                    AtomicReference<File> file = new AtomicReference<>();
                    try {
                        file.set(clientConnector.getFile(fileInfo));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // A failed or null getFile ends the flow silently. The AtomicReference lets
                    // the later lambdas read the file.
                    if (file.get() == null) return;
                    javafx.application.Platform.runLater(() -> {
                        String name = file.get().getName();
                        // Everything up to and including the first hyphen is cut from the
                        // suggested name, so 123-call.wav is offered as call.wav. A name without a
                        // hyphen is used unchanged.
                        int n = name.indexOf("-");
                        if (n != -1) {
                            name = name.substring(n + 1);
                        }
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(ClientSingleton.getInstance().getPackageName());
                        fileChooser.setInitialDirectory(new File(ClientSingleton.getUserHomeDir()));
                        fileChooser.setInitialFileName(name);
                        Stage stage = ClientSingleton.getInstance().getMainViewModel().getParentWindow();
                        File selectedFile = fileChooser.showSaveDialog(stage);
                        if (selectedFile != null) {
                            // An existing target is deleted before the copy starts.
                            if (selectedFile.exists()) selectedFile.delete();
                            // The copy runs off the UI thread in 4096-byte chunks, and
                            // try-with-resources closes both streams. A failure only prints its
                            // trace and can leave a partial file behind.
                            MyThreadPoolManager.getInstance().execute(() -> {
                                try (FileInputStream fis = new FileInputStream(file.get());
                                     FileOutputStream fos = new FileOutputStream(selectedFile)) {
                                    byte[] b = new byte[4096];
                                    int i = 0;
                                    while ((i = fis.read(b)) != -1)
                                        fos.write(b, 0, i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    });
                }
            });
        });
    }

    /**
     * True while the add-participant or new-chat picker, the transfer picker or the share-message
     * picker is open. The blocked list is not counted.
     */
    public boolean isContactListView() {
        return contactsMultiColumnList != null || transferMultiColumnList != null || shareMessageMultiColumnList != null;
    }

    /**
     * Hides and clears all four picker fields, blocked list included, so the guards in
     * transferCallTo and addParticipantToCall allow reopening. Close handlers and action buttons
     * call it. With nothing open, it only writes the log line.
     */
    public void closeContactListView() {
        ClientSingleton.toLog(getClass().getSimpleName(), "closeContactListView transferMultiColumnList = " + transferMultiColumnList + " contactsMultiColumnList = " + contactsMultiColumnList);
        if (contactsMultiColumnList != null) {
            contactsMultiColumnList.hide();
            contactsMultiColumnList = null;
        }
        if (transferMultiColumnList != null) {
            transferMultiColumnList.hide();
            transferMultiColumnList = null;
        }
        if (shareMessageMultiColumnList != null) {
            shareMessageMultiColumnList.hide();
            shareMessageMultiColumnList = null;
        }
        if (blockedMultiColumnList != null) {
            blockedMultiColumnList.hide();
            blockedMultiColumnList = null;
        }
    }

    /**
     * Starts a call transfer for the line. If a transfer picker is already open, the call returns
     * at once.
     */
    public void transferCallTo(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        if (transferMultiColumnList != null) return;
        // When an earlier attended transfer registered this line, this call completes that
        // transfer instead of opening the picker.
        if (AudioCaller.isNumberInAttendedTransferList(lineInfo)) {
            AudioCaller.transferAttendedCallTo(lineInfo);
            return;
        }
        // A line not already in state 4 is put on hold before the user chooses a target.
        if (lineInfo.getState() != 4) {
            AudioCaller.setHoldLine(lineInfo);
        }

        // Contacts from every line whose state is not 0, 18 or 8 are collected, including the
        // transferred line itself when it qualifies. They are handed to the picker as its excluded
        // contacts.
        List<ContactInfo> excludeContacts = new ArrayList<>();
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            for (LineInfo li : clientConnector.getLines()) {
                if (li.getState() == 0 || li.getState() == 18 || li.getState() == 8)
                    continue;
                excludeContacts.addAll(li.getContacts());
            }
        });

        // The picker is built 300 ms later on the GUI thread, after the hold request has gone out.
        // The field that guards reopening is set only at that point.
        TimerExecutor.getInstance()
                .setMyAction(() -> {
                    showTransferPane(lineInfo, iCallPanesVisibility, isAddToOpenedPopupList, excludeContacts);
                })
                .startWithDelayInGUIThread(300)
        ;
    }

    /**
     * Creates the transfer picker and stores it in transferMultiColumnList, set up for single
     * selection, speed dial entries, services and a free-number extra pane. The two buttons read
     * the selection or the typed number when pressed, and the text listener toggles them as the
     * number field changes.
     */
    private void showTransferPane(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList, List<ContactInfo> excludeContacts) {
        transferMultiColumnList = ContactsMultiColumnList.getInstance(excludeContacts, isAddToOpenedPopupList);
        transferMultiColumnList.setListTitle("call_transfer_to");
        transferMultiColumnList.setSingleTouchSelection(true);
        transferMultiColumnList.setShowSelectLabels(true);
        transferMultiColumnList.setTransferMode(true);
        transferMultiColumnList.setTitleOnTheTopLine(true);
        transferMultiColumnList.setWithSearchImage(true);
        transferMultiColumnList.setWithServices(true);
        transferMultiColumnList.setTransferredLineInfo(lineInfo);
        transferMultiColumnList.setExtraPane(getExtraPane());
        transferMultiColumnList.addSpeedDialMode();
        transferMultiColumnList.setOnCloseEvent(event -> {
            ClientSingleton.toLog("KeyHook", "closeContactListView transferMultiColumnList.setOnCloseEvent");
            closeContactListView();
        });
        transferMultiColumnList.setWithButtonSelection(true);
        // Blind transfer prefers the first selected contact; otherwise the typed number is sent
        // directly through ClientConnector.transferCall. The picker closes only when one of these
        // was used, so pressing with nothing chosen keeps it open.
        MyLabelButton blindTransfer = transferMultiColumnList.addButton("call_blind_transfer",
                event -> {
                    if (transferMultiColumnList == null) {
                        closeContactListView();
                    }
                    boolean isHideDialog = false;
                    List<ContactInfo> list = transferMultiColumnList.getSelectedIds();
                    if (!list.isEmpty() || !transferMultiColumnList.getNumber().isEmpty()) {
                        if (!list.isEmpty()) {
                            ContactInfo contactInfo = list.get(0);
                            ClientSingleton.toLog(getClass().getSimpleName(), "call_blind_transfer contactInfo = " + contactInfo + " isSpeedDial : " + contactInfo.isSpeedDial() + " lineInfo =" + lineInfo);
                            AudioCaller.transferCall(list.get(0), lineInfo);
                            isHideDialog = true;
                        } else {
                            String number = transferMultiColumnList.getNumber();
                            if (!number.isEmpty()) {
                                ClientSingleton.toLog(getClass().getSimpleName(), "call_blind_transfer number = " + number + " lineInfo =" + lineInfo);
                                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> clientConnector.transferCall(number, lineInfo));
                                isHideDialog = true;
                            }
                        }
                    }
                    ClientSingleton.toLog(getClass().getSimpleName(), "call_blind_transfer isHideDialog=" + isHideDialog);
                    if (isHideDialog) closeContactListView();
                }, false);
        MyLabelButton attendedTransfer = transferMultiColumnList.addButton("call_attended_transfer",
                event -> {
                    if (transferMultiColumnList == null) {
                        closeContactListView();
                    }
                    boolean isHideDialog = false;
                    List<ContactInfo> list = transferMultiColumnList.getSelectedIds();
                    if (!list.isEmpty()) {
                        ContactInfo contactInfo = list.get(0);
                        // Attended transfer first registers the line with the target number, then
                        // dials that number. A later transferCallTo on the same line finds it in
                        // the attended list and completes the transfer. Speed dial entries use
                        // their speed dial number, and other contacts their primary phone number.
                        if (contactInfo.isSpeedDial()) {
                            String number = contactInfo.getSpeedDialNumber();
                            AudioCaller.addToAttendedTransfer(lineInfo, number);
                            AudioCaller.makeCall(number);
                        } else {
                            AudioCaller.addToAttendedTransfer(lineInfo, contactInfo.getPrimaryPhoneNumber());
                            AudioCaller.makeCall(contactInfo);
                        }
                        isHideDialog = true;
                    } else if (!transferMultiColumnList.getNumber().isEmpty()) {
                        String number = transferMultiColumnList.getNumber();
                        if (!number.isEmpty()) {
                            AudioCaller.addToAttendedTransfer(lineInfo, number);
                            AudioCaller.makeCall(number, false);
                            isHideDialog = true;
                        }
                    }
                    ClientSingleton.toLog(getClass().getSimpleName(), "call_attended_transfer isHideDialog=" + isHideDialog);
                    if (isHideDialog) closeContactListView();
                }, false);
        transferMultiColumnList.build();
        if (iCallPanesVisibility != null) {
            iCallPanesVisibility.setCallPanesVisible();
            transferMultiColumnList.setICallPanesVisibility(iCallPanesVisibility);
        }

        // Both buttons are enabled when the number field goes from empty to non-empty. They are
        // disabled when it is cleared, unless a contact is still selected. Other edits leave them
        // as they are.
        transferMultiColumnList.setTextFieldPropertyListener((observableValue, oldValue, newValue) -> {
            String oldText = oldValue;
            String newText = newValue;
            if (oldText.isEmpty() && !newText.isEmpty()) {
                blindTransfer.setEnabled(true);
                attendedTransfer.setEnabled(true);
            } else if (!oldText.isEmpty() && newText.isEmpty()) {
                if (transferMultiColumnList.getSelectedIds().isEmpty()) {
                    blindTransfer.setEnabled(false);
                    attendedTransfer.setEnabled(false);
                }
            }
        });

        transferMultiColumnList.show();
    }

    public void addParticipantToCall(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        addParticipantToCall(null, lineInfo, iCallPanesVisibility, isAddToOpenedPopupList, isAlwaysOnTop);
    }

    /**
     * Opens a picker for adding someone to a call, passing the line's current contacts as the list
     * argument. An already open contactsMultiColumnList makes the call a no-op.
     */
    public void addParticipantToCall(Stage stage, LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        if (contactsMultiColumnList != null) return;
        contactsMultiColumnList = ContactsMultiColumnList.getInstance(new ArrayList<ContactInfo>(lineInfo.getContacts()), isAddToOpenedPopupList);
        contactsMultiColumnList.setListTitle("call_add_participant");
        contactsMultiColumnList.setSingleTouchSelection(true);
        contactsMultiColumnList.setShowSelectLabels(true);
        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithSearchImage(true);
        contactsMultiColumnList.setExtraPane(getExtraPane());
        contactsMultiColumnList.setAlwaysOnTop(isAlwaysOnTop);
        contactsMultiColumnList.addSpeedDialMode();
        // Selecting a contact puts an active line on hold and dials 200 ms later, so the hold
        // request goes out first. A line already in state 4 is dialled at once. The picker closes
        // immediately, before the delayed call is placed.
        contactsMultiColumnList.setIContactSelected((contactInfo, isSelected, eventHandler) -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "addParticipantToCall contactInfo = " + contactInfo + " isSpeedDial : " + contactInfo.isSpeedDial());
            if (lineInfo.getState() != 4) {
                AudioCaller.setHoldLine(lineInfo);
                TimerExecutor.getInstance()
                        .setMyAction(
                                () -> {
                                    if (contactInfo.isSpeedDial()) {
                                        AudioCaller.makeCall(contactInfo.getSpeedDialNumber());
                                    } else {
                                        AudioCaller.makeCall(contactInfo);
                                    }
                                }
                        )
                        .startWithDelay(200);
            } else {
                AudioCaller.makeCall(contactInfo);
            }
            closeContactListView();
        });
        // Closing without a choice calls setActiveLine for a line in state 4, then clears the
        // pickers.
        contactsMultiColumnList.setOnCloseEvent(event -> {
            if (lineInfo.getState() == 4) {
                AudioCaller.setActiveLine(lineInfo);
            }
            closeContactListView();
        });
        // The make-call button dials the typed number with makeCall(number, true) and starts
        // disabled. The listener below enables it for non-empty input and disables it again when
        // the field is cleared.
        MyLabelButton myLabelButton = contactsMultiColumnList.addButton("action_make_call", event -> {
            String number = contactsMultiColumnList.getNumber();
            if (!number.isEmpty()) {
                AudioCaller.makeCall(number, true);
                closeContactListView();
            }
        }, false);
        myLabelButton.setEnabled(false);
        if (iCallPanesVisibility != null) {
            iCallPanesVisibility.setCallPanesVisible();
            contactsMultiColumnList.setICallPanesVisibility(iCallPanesVisibility);
        }
        contactsMultiColumnList.build();
        contactsMultiColumnList.setTextFieldPropertyListener((observableValue, oldValue, newValue) -> {
            String oldText = oldValue;
            String newText = newValue;
            if (oldText.isEmpty() && !newText.isEmpty()) {
                myLabelButton.setEnabled(true);
            } else if (!oldText.isEmpty() && newText.isEmpty()) {
                myLabelButton.setEnabled(false);
            }
        });
        contactsMultiColumnList.show(stage);
    }

    /**
     * Lets the user change a group session's members. The picker lives in a local variable, so
     * closeContactListView does not reach it and nothing blocks opening another. Pressing
     * group_add hides it, shows a loading pane and runs updateSessionMembers on the pool with the
     * final selection.
     */
    public void addParticipantToSession(SessionInfo sessionInfo) {
        ContactsMultiColumnList contactsMultiColumnList = ContactsMultiColumnList.getInstance(sessionInfo.getParties(), true);
        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithSearchImage(true);
        contactsMultiColumnList.setListTitle("action_add_participant");
        contactsMultiColumnList.addButton("group_add", event -> {
            contactsMultiColumnList.hide();
            ClientSingleton.getInstance().addLoadingPane(ClientSingleton.getInstance().getString("action_adding_participant"));
            MyThreadPoolManager.getInstance().execute(() -> updateSessionMembers(sessionInfo, contactsMultiColumnList.getSelectedIds()));
        }, false);
        contactsMultiColumnList.build().show();
    }

    /**
     * Opens a share picker for a message. When the sender's contact is known, it is passed as the
     * list argument that transferCallTo fills with excluded contacts. Only approved contacts are
     * listed. Pressing share with at least one selection sends in the background and closes the
     * picker.
     */
    public void shareMessage(MessageInfo messageInfo) {
        if (messageInfo == null) return;
        // The AtomicReference lets the ifPresent lambda hand out the looked-up contact.
        AtomicReference<ContactInfo> atomicReference = new AtomicReference<>();
        ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId()).ifPresent(atomicReference::set);

        List<ContactInfo> list = new ArrayList<>();
        if (atomicReference.get() != null) {
            list.add(atomicReference.get());
        }
        shareMessageMultiColumnList = ContactsMultiColumnList.getInstance(list, true);
        shareMessageMultiColumnList.setTitleOnTheTopLine(true);
        shareMessageMultiColumnList.setSingleTouchSelection(true);
        shareMessageMultiColumnList.setWithSearchImage(true);
        shareMessageMultiColumnList.setWithButtonSelection(true);
        shareMessageMultiColumnList.setShowOnlyUsers("showApprovedContacts");
        shareMessageMultiColumnList.addButton("message_menu_share", event -> {
            List<ContactInfo> list1 = shareMessageMultiColumnList.getSelectedIds();
            if (!list1.isEmpty()) {
                TimerExecutor.getInstance().start(() -> sendSharedMessage(messageInfo, list1));
                closeContactListView();
            }
        }, false);
        shareMessageMultiColumnList.build().show();
    }

    /**
     * Shares a contact either with all users, through ClientConnector.shareContact, or by sending
     * it to the sessions of chosen contacts. Without canShareContact the menu is skipped and the
     * selected-users path is taken. A dismissed menu, giving a null or empty result, cancels.
     */
    public void shareContact(ContactInfo contactInfo) {
        if (contactInfo == null) return;
        List<String> choices = List.of(ClientSingleton.getInstance().getString("share_all_users"),
                ClientSingleton.getInstance().getString("share_selected_users"));
        String result = choices.get(1);
        if (ClientSingleton.getInstance().canShareContact(contactInfo)) {
            String title = ClientSingleton.getInstance().getString("message_menu_share") + " : " + contactInfo;
            result = MyPhonesMenu.getInstance().setTitle(title).showAndWait(choices);
            if (result == null || result.isEmpty()) return;
        }
        // Sharing with all users runs in the background and then notifies OPEN_PROFILE with the
        // contact. A failure is only logged and skips that notification.
        if (result.equals(choices.get(0))) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                TimerExecutor.getInstance().start(() -> {
                    try {
                        clientConnector.shareContact(contactInfo);
                        Map<String, Object> data = new HashMap<>();
                        data.put("contactInfo", contactInfo);
                        ClientSingleton.getInstance().doNotify(Constants.OPEN_PROFILE, data);
                    } catch (Exception e) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error shareContact : " + e.getMessage());
                    }
                });
            });
        } else {

            AtomicReference<ContactInfo> atomicReference = new AtomicReference<>(contactInfo);
            List<ContactInfo> list = new ArrayList<>();
            if (atomicReference.get() != null) {
                list.add(atomicReference.get());
            }
            ContactsMultiColumnList contactsMultiColumnList = ContactsMultiColumnList.getInstance(list, true);

            contactsMultiColumnList.setTitleOnTheTopLine(true);
            contactsMultiColumnList.setWithSearchImage(true);
            contactsMultiColumnList.setShowOnlyUsers("showApprovedContacts");
            // Each selected recipient receives the contact through sendContact on that recipient's
            // session. Errors are logged per recipient and the loop continues. The picker is
            // local, so closeContactListView does not reach it.
            contactsMultiColumnList.addButton("message_menu_share", event -> {
                ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    List<ContactInfo> contacts = contactsMultiColumnList.getSelectedIds();
                    for (ContactInfo contact : contacts) {
                        SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(contact);
                        try {
                            clientConnector.sendContact(contactInfo, sessionInfo, 0);
                        } catch (Exception exception) {
                            ClientSingleton.toLog(getClass().getSimpleName(), "Error in shareContact() : " + exception.getMessage());
                        }
                    }
                });
            });
            contactsMultiColumnList.build().show();
        }
    }

    /**
     * Sends every contact in the list to every selected recipient. With 2 contacts and 3
     * recipients, sendContact runs 6 times, grouped by contact. A null or empty list opens
     * nothing.
     */
    public void shareContactList(List<ContactInfo> contactInfoList) {
        if (contactInfoList == null || contactInfoList.isEmpty()) return;
        AtomicReference<List<ContactInfo>> atomicReference = new AtomicReference<>(contactInfoList);
        List<ContactInfo> list = new ArrayList<>();
        if (atomicReference.get() != null) {
            list.addAll(atomicReference.get());
        }
        ContactsMultiColumnList contactsMultiColumnList = ContactsMultiColumnList.getInstance(list, true);

        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithSearchImage(true);
        contactsMultiColumnList.setShowOnlyUsers("showApprovedContacts");
        contactsMultiColumnList.addButton("message_menu_share", event -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                List<ContactInfo> contacts = contactsMultiColumnList.getSelectedIds();
                contactInfoList.forEach(contactInfo -> {
                    for (ContactInfo contact : contacts) {
                        SessionInfo sessionInfo = ClientSingleton.getInstance().getSessionInfo(contact);
                        try {
                            clientConnector.sendContact(contactInfo, sessionInfo, 0);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            });
        });
        contactsMultiColumnList.build().show();
    }

    /**
     * Applies the picker result as a difference from the session's parties. Checked contacts not
     * yet present are added with updateSession operation 1, and parties no longer checked are
     * removed with operation 2. An empty selection changes nothing. With parties A, B, C and
     * checked B, D, the method adds D and removes C, and A stays as the first party.
     */
    private void updateSessionMembers(SessionInfo sessionInfo, List<ContactInfo> checked) {
        ClientSingleton.toLog(getClass().getSimpleName(), "updateSessionMembers checked=" + checked);
        if (checked.isEmpty()) return;
        List<ContactInfo> add = checked.stream().filter(contactInfo -> !sessionInfo.getParties().contains(contactInfo))
                .collect(Collectors.toList());

        ClientSingleton.toLog(getClass().getSimpleName(), "add members=" + add);
        if (!add.isEmpty()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    // Both updates pass the session's current avatar flag unchanged. On failure,
                    // the loading pane shown by addParticipantToSession is removed and the trace
                    // printed.
                    clientConnector.updateSession(sessionInfo, 1, new HashSet<>(add), sessionInfo.hasAvatar());
                } catch (Exception exception) {
                    ClientSingleton.getInstance().removeLoadingPane();
                    exception.printStackTrace();
                }
            });
        }
        // the first party of the session is never removed
        AtomicReference<ContactInfo> firstContact = new AtomicReference<>();
        if (!sessionInfo.getParties().isEmpty()) {
            firstContact.set(sessionInfo.getParties().get(0));
        }
        // The first party is matched by user id rather than by equals, so a different object for
        // the same user is kept as well.
        List<ContactInfo> remove = sessionInfo.getParties().stream().filter(contactInfo -> {
                    if (firstContact.get() != null && ClientSingleton.getInstance().getUserID(contactInfo).equals(ClientSingleton.getInstance().getUserID(firstContact.get())))
                        return false;
                    return !checked.contains(contactInfo);
                }
        ).collect(Collectors.toList());
        ClientSingleton.toLog(getClass().getSimpleName(), "remove members=" + remove);

        if (!remove.isEmpty()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    clientConnector.updateSession(sessionInfo, 2, new HashSet<>(remove), sessionInfo.hasAvatar());
                } catch (Exception exception) {
                    ClientSingleton.getInstance().removeLoadingPane();
                    exception.printStackTrace();
                }
            });
        }
    }

    /**
     * Opens the new-message picker and stores it in contactsMultiColumnList. Connector
     * capabilities decide whether users are hidden and whether an SMS number row is offered.
     * Picking a contact or a number notifies OPEN_SESSION with either a session or a contact.
     */
    public void createChat() {
        AtomicBoolean hasSMSTrunk = new AtomicBoolean();
        contactsMultiColumnList = ContactsMultiColumnList.getInstance(new ArrayList(), true);
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            // Without a connector, hasSMSTrunk stays false and users are not hidden.
            hasSMSTrunk.set(!clientConnector.getSIPTrunksForSMS().isEmpty());
            contactsMultiColumnList.setWithoutUsers(!clientConnector.canChat() || !clientConnector.canSeeUsers());
        });
        // Selection labels appear only with an SMS trunk. setItemOnList receives 11 in that case
        // and 12 otherwise.
        contactsMultiColumnList.setShowSelectLabels(hasSMSTrunk.get());
        contactsMultiColumnList.setItemOnList(
                !hasSMSTrunk.get() ? 12 : 11
        );
        contactsMultiColumnList.setListTitle("new_message");
        contactsMultiColumnList.setSingleTouchSelection(true);
        contactsMultiColumnList.setColumnCount(1);
        contactsMultiColumnList.setTitleOnTheTopLine(true);
        contactsMultiColumnList.setWithMouseSelection(true);
        contactsMultiColumnList.setSelectWithArrow(true);
        contactsMultiColumnList.setWithSearchImage(true);
        // With an SMS trunk, the extra pane's number row gets a click handler built from its own
        // label.
        if (hasSMSTrunk.get()) {
            Function<MyLabel, EventHandler<MouseEvent>> function = myLabel -> event -> {
                if (contactsMultiColumnList != null) {
                    closeContactListView();
                }
                String number = myLabel.getText();
                if (number == null || number.isEmpty()) return;
                // An SMS session for the number is preferred, and it remembers the number under
                // firstSmsNumber. Otherwise a contact is looked up by number or name. If both
                // fail, a new contact with a Phone detail is created. The picker has already been
                // closed by this point.
                SessionInfo sessionInfo = ClientSingleton.getInstance().getClientConnector().get().getSessionForSMS(number);
                Optional<SessionInfo> oSessionInfo = sessionInfo == null ?
                        Optional.empty() :
                        Optional.of(sessionInfo);
                oSessionInfo.ifPresent(info -> {
                    info.setProperty("firstSmsNumber", number);
                });
                Optional<ContactInfo> oContactInfo = Optional.empty();
                ClientSingleton.toLog(getClass().getSimpleName(), "getSessionForSMS = " + oSessionInfo);
                if (oSessionInfo.isEmpty()) {
                    oContactInfo = ClientSingleton.getInstance().getContactInfoByNumberOrByName(number);
                    ClientSingleton.toLog(getClass().getSimpleName(), "oContactInfo 2 = " + oContactInfo);
                }
                Map<String, Object> data = new HashMap<>();
                if (oSessionInfo.isEmpty() && oContactInfo.isEmpty()) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Create new contact with number = " + number);
                    ContactInfo contactInfo = ContactInfo.createContact(null);
                    contactInfo.addCustomDetail("Phone", number);
                    data.put("contactInfo", contactInfo);
                } else if (oSessionInfo.isPresent()) {
                    data.put("sessionInfo", oSessionInfo.get());
                } else {
                    data.put("contactInfo", oContactInfo.get());
                }
                ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
            };
            contactsMultiColumnList.setExtraPane(getExtraPane(function));
        }
        // Selecting a contact records SESSION_CREATED as the last action before opening the
        // session. With no connector nothing happens and the picker stays open.
        contactsMultiColumnList.setIContactSelected((contactInfo, isSelected, eventHandler) -> {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                ClientSingleton.getInstance().setLastAction(IntentConstants.SESSION_CREATED);
                Map<String, Object> data = new HashMap<>();
                data.put("contactInfo", contactInfo);
                ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
                closeContactListView();
            });
        });
        contactsMultiColumnList.setOnCloseEvent(event -> {
            closeContactListView();
        });
        contactsMultiColumnList.build().show();
    }

    /**
     * Shows the blocked contacts, plus a number row for blocking a typed number. The picker is
     * kept in blockedMultiColumnList, so refreshes from the profile popup and its header can reach
     * it.
     */
    public void blockedList() {
        blockedMultiColumnList = ContactsMultiColumnList.getInstance(new ArrayList(), true);
        blockedMultiColumnList.setItemOnList(11);
        blockedMultiColumnList.setListTitle("menu_black_list");
        blockedMultiColumnList.setSingleTouchSelection(true);
        blockedMultiColumnList.setColumnCount(1);
        blockedMultiColumnList.setTitleOnTheTopLine(true);
        blockedMultiColumnList.setWithMouseSelection(true);
        blockedMultiColumnList.setSelectWithArrow(true);
        blockedMultiColumnList.setWithSearchImage(true);
        // Clicking the number row opens the block-number dialog for a non-empty number and
        // consumes the event. 500 ms later the typed number is cleared and the list reloaded,
        // whether or not the dialog has finished.
        Function<MyLabel, EventHandler<MouseEvent>> function = myLabel -> event -> {
            String number = myLabel.getText();
            if (!number.isEmpty()) {
                CreateBlockedContactProfileController createContactProfileController = new CreateBlockedContactProfileController();
                createContactProfileController.blockNumber(number);
                createContactProfileController.show();
            }
            event.consume();
            TimerExecutor.getInstance().setMyAction(() -> {
                        blockedMultiColumnList.clearNumber();
                        blockedMultiColumnList.updateList();
                    }
            ).startWithDelayInGUIThread(500);
        };
        blockedMultiColumnList.setExtraPane(getExtraPane(function));
        blockedMultiColumnList.setIContactSelected((contactInfo, isSelected, eventHandler) -> {
            // A secondary click opens a context menu with an unblock item, after the themed
            // context-menu style is applied to the list's main pane. Any other button opens the
            // profile viewer.
            if (eventHandler.getButton() == MouseButton.SECONDARY) {
                MaxSizedContextMenu myContextMenu = new MaxSizedContextMenu();
                myContextMenu.setMaxHeight(300);
                myContextMenu.setMinWidth(150);
                myContextMenu.setPrefWidth(150);
                myContextMenu.setMaxWidth(150);

                Theme.getInstance().applyTo(Constants.CONTEXT_MENU, blockedMultiColumnList.getMainPane());
                MenuItem menuItem = ClientSingleton.getInstance().getMenuItem("chat_menu_item6_");
                menuItem.setOnAction(event -> {
                    myContextMenu.hide();
                    // Unblocking runs in the background. The list refresh is scheduled on its own,
                    // 500 ms after the click.
                    TimerExecutor.getInstance().start(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                        try {
                            clientConnector.unblockContact(contactInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }));
                    TimerExecutor.getInstance().setMyAction(() -> blockedMultiColumnList.updateList())
                            .startWithDelayInGUIThread(500);
                });
                myContextMenu.getItems().add(menuItem);
                myContextMenu.show((Pane) eventHandler.getSource(), eventHandler.getScreenX(), eventHandler.getScreenY());
                return;
            }
            createProfileViewer(contactInfo);
        });
        blockedMultiColumnList.setOnCloseEvent(event -> {
            closeContactListView();
        });
        // build receives getBlockedContactInfosList as the source of the rows.
        blockedMultiColumnList.build(this::getBlockedContactInfosList);
        blockedMultiColumnList.setTextFieldWithSearchPrompt("speed_dial_number");
        blockedMultiColumnList.show();
    }

    /**
     * Shows a contact's profile in a popup over the parent window, built on the UI thread. A
     * header with an unblock label and a close button is inserted above the profile content at
     * index 0. Closing from the profile refreshes blockedMultiColumnList 500 ms later, so that
     * field must be set, as it is while blockedList is open.
     */
    public void createProfileViewer(ContactInfo contactInfo) {
        ClientSingleton.getInstance().runLater(() -> {
            ProfileViewController profileViewController = new ProfileViewController(ClientSingleton.getInstance().getResourceBundle(), false);
            Pane pane = getPane(profileViewController);

            MyPopupWindow myPopupWindow = MyPopupWindow.getNewInstance(pane, ClientSingleton.getInstance().getParentWindow(), true)
                    .setMaxWidth(pane.getMaxWidth())
                    .setMaxHeight(pane.getMaxHeight())
            ;

            HBox extraHeader = getExtraHeader(contactInfo, event -> {
                myPopupWindow.hide();
            });
            pane.getChildren().add(0, extraHeader);
            profileViewController.setCloseAction(() -> {
                myPopupWindow.hide();
                TimerExecutor.getInstance().setMyAction(() -> blockedMultiColumnList.updateList())
                        .startWithDelayInGUIThread(500);
            });
            profileViewController.initProfileViewer(contactInfo);
            myPopupWindow.show();
        });
    }

    /**
     * Styles the profile pane as a rounded card with a shadow, capped at 295 by 570. Min sizes of
     * 0 let it shrink, and the popup copies the max sizes.
     */
    private Pane getPane(ProfileViewController profileViewController) {
        Pane pane = profileViewController.getNode();
        String style = "-fx-background-color:#f1f2f5;" +
                "-fx-border-radius: 13 13 13 13;" +
                "-fx-background-radius: 13 13 13 13;" +
                "-fx-background-insets: 4 4 4 4;" +
                "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.23), 8, 0, 0, 8)";

        pane.setStyle(style);
        pane.setPadding(new Insets(10, 10, 10, 10));
        pane.setMinHeight(0);
        pane.setMaxHeight(570);
        pane.setMinWidth(0);
        pane.setMaxWidth(295);
        return pane;
    }

    /**
     * Builds the popup header from a title label with the menu_black_list text, a red unblock
     * label and a close button. The caller's handler is attached to both the unblock label and the
     * close button, so unblocking also runs it.
     */
    public HBox getExtraHeader(ContactInfo contactInfo, EventHandler<MouseEvent> event) {
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setMinHeight(40);
        hBox.setMaxHeight(40);
        hBox.setAlignment(Pos.CENTER_LEFT);

        HBox labelBox = new HBox();
        labelBox.setPadding(new Insets(0, 10, 0, 10));
        Label titleLabel = new Label();
        labelBox.getChildren().add(titleLabel);
        labelBox.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setText(ClientSingleton.getInstance().getString("menu_black_list"));
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, titleLabel);
        HBox.setHgrow(labelBox, Priority.ALWAYS);
        VBox.setMargin(titleLabel, new Insets(0, 10, 0, 10));

        {
            Label fx_lbBlockedTitle = new Label(ClientSingleton.getInstance().getString("chat_menu_item6_"));
            fx_lbBlockedTitle.setAlignment(Pos.CENTER);
            int radius = 7;
            VBox.setMargin(fx_lbBlockedTitle, new Insets(3, 0, 3, 0));
            fx_lbBlockedTitle.setPadding(new Insets(0, 10, 0, 10));
            fx_lbBlockedTitle.setStyle("-fx-font-size:12" + Theme.getFontResolution() + ";" +
                    "-fx-text-fill: white;" +
                    "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";" +
                    "-fx-background-color: #e65d5d;" +
                    "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + "; " +
                    "-fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + "; ");
            ClientSingleton.getInstance().setMouseCursor(fx_lbBlockedTitle);
            // The unblock request runs in the background. If it succeeds, the worker waits 300 ms
            // and then reloads the blocked list on the UI thread. If unblockContact throws, no
            // reload follows.
            fx_lbBlockedTitle.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent -> {
                TimerExecutor.getInstance().start(() -> ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                    try {
                        clientConnector.unblockContact(contactInfo);
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ClientSingleton.getInstance().runLater(() -> blockedMultiColumnList.updateList());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
            });
            fx_lbBlockedTitle.addEventHandler(MouseEvent.MOUSE_PRESSED, event);
            hBox.getChildren().addAll(labelBox, fx_lbBlockedTitle, getCloseButton(event));
        }

        return hBox;
    }

    /**
     * Wraps a 20 by 20 transparent close image button in a padded, right-aligned box and forwards
     * its mouse events to the given handler.
     */
    private HBox getCloseButton(EventHandler<MouseEvent> event) {
        HBox closeBox = new HBox();
        closeBox.setPadding(new Insets(0, 10, 0, 10));
        closeBox.setAlignment(Pos.CENTER_RIGHT);

        CloseImageButton closeImageButton = new CloseImageButton(true);
        closeImageButton.setBackgroundColor("transparent");
        closeImageButton.setSize(20, 20);
        closeImageButton.addMouseEventHandler(event);
        closeBox.getChildren().add(closeImageButton);
        closeImageButton.requestFocus();

        return closeBox;
    }

    /**
     * Supplies the blocked-list rows: contacts that ClientSingleton reports as blocked, each
     * logged as it passes. They are sorted with members first and then by toString text, so
     * members and non-members form separate alphabetical blocks.
     */
    private List<ContactInfo> getBlockedContactInfosList() {
        return ClientSingleton.getInstance().getContactInfoStream()
                .filter(contactInfo -> ClientSingleton.getInstance().isContactInfoBlocked(contactInfo))
                .peek(contactInfo -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "getBlockedContactInfosList = " + contactInfo);
                })
                .sorted((contactInfo, contactInfo2) -> {
                    if (isMember(contactInfo) && !isMember(contactInfo2)) {
                        return -1;
                    } else if (!isMember(contactInfo) && isMember(contactInfo2)) {
                        return 1;
                    } else {
                        return contactInfo.toString().compareTo(contactInfo2.toString());
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Statuses 3, 4, 5 and 16 count as members; 2 or 6 do not.
     */
    private boolean isMember(ContactInfo contactInfo) {
        return (contactInfo.getStatus() > 2 && contactInfo.getStatus() <= 5) || contactInfo.getStatus() == 16;
    }

    private Pane getExtraPane() {
        return getExtraPane(null);
    }

    /**
     * Builds the 50-pixel pane shown under a picker, made of a new_contact caption and a row with
     * id text. With a function, the row gets a chevron icon, a mouse handler created from the row
     * itself and hover styling; without one it is only a label. The handler can read the row's
     * text, as createChat and blockedList do.
     */
    private Pane getExtraPane(Function<MyLabel, EventHandler<MouseEvent>> function) {
        VBox extraPane = new VBox();
        extraPane.setAlignment(Pos.CENTER);

        MyLabel labelBox = new MyLabel();
        VBox.setVgrow(labelBox, Priority.ALWAYS);
        labelBox.setText(ClientSingleton.getInstance().getString("new_contact"));
        labelBox.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        labelBox.setLabelFontSize(14);
        labelBox.setLabelFontFamily(Constants.DEFAULT_FONT_FAMILY);
        labelBox.setTextAlignment(Pos.CENTER_LEFT);
        labelBox.prefWidthProperty().bind(extraPane.widthProperty());
        labelBox.setLabelMarginLeft(10);
        extraPane.getChildren().add(labelBox);

        MyLabel nameBox = new MyLabel();
        VBox.setVgrow(nameBox, Priority.ALWAYS);
        nameBox.setId("text");
        nameBox.setLabelMarginLeft(10);
        nameBox.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TABS_TITLE_TEXT_FILL));
        nameBox.setLabelFontSize(14);
        nameBox.setLabelFontFamily(Constants.DEFAULT_FONT_FAMILY);
        nameBox.setTextAlignment(Pos.BOTTOM_LEFT);
        nameBox.setAlignment(Pos.CENTER);
        nameBox.setMinHeight(30);
        nameBox.prefWidthProperty().bind(extraPane.widthProperty());
        if (function != null) {
            ImageButton imageButton = new ImageButton();
            imageButton.setBackgroundColor("transparent");
            imageButton.setSize(20, 20);
            imageButton.setImagePath("other/dark_chevron_right.png");
            HBox.setMargin(imageButton, new Insets(0, 3, 0, 0));
            nameBox.getChildren().add(imageButton);
            // The enter and exit handlers below combine the themed cell highlight with the hand
            // cursor.
            nameBox.addMouseEventHandler(function.apply(nameBox));

            nameBox.setOnMouseEntered(event -> {
                Theme.getInstance().applyTabCellTo(nameBox, true, false);
                javafx.scene.Node node = (javafx.scene.Node) event.getSource();
                node.setCursor(Cursor.HAND);
            });
            nameBox.setOnMouseExited(event -> {
                Theme.getInstance().applyTabCellTo(nameBox, false, false);
                javafx.scene.Node node = (javafx.scene.Node) event.getSource();
                node.setCursor(Cursor.DEFAULT);
            });
        }
        extraPane.getChildren().add(nameBox);

        extraPane.setAlignment(Pos.CENTER_LEFT);
        extraPane.setMaxHeight(50);
        extraPane.setMinHeight(50);
        return extraPane;
    }

    /**
     * Forwards a message to each contact's session; shareMessage runs it through TimerExecutor.
     * Contacts without a session are skipped. Files go out as MMS when the session cannot chat but
     * allows MMS, and text goes out as SMS under the matching SMS check. When exactly one contact
     * was given, its session is opened afterwards.
     */
    private void sendSharedMessage(MessageInfo messageInfo, List<ContactInfo> list) {
        if (list == null) {
            return;
        }
        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        SessionInfo session = null;
        for (ContactInfo contactInfo : list) {
            session = ClientSingleton.getInstance().getSessionInfo(contactInfo);
            if (session == null) continue;
            if (messageInfo instanceof FileInfo) {
                FileInfo fileInfo = (FileInfo) messageInfo;
                // The MMS choice is fixed before loading, so the deferred sender below uses the
                // same decision.
                boolean isSendMMS = !session.canChat() && ClientSingleton.getInstance().canMMS(session);
                File file = null;
                try {
                    file = ClientSingleton.getInstance().getClientConnector().get()
                            .getFile(fileInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An already downloaded file is sent at once, and the loop moves on.
                if (file != null && file.exists()) {
                    try {
                        if (isSendMMS) {
                            AudioCaller.sendSmsMms(session, file, false);
                        } else {
                            clientConnector.sendFile(file, session, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // the file is not loaded yet: send it once the download has finished
                SessionInfo sessionInfo = session;
                fileInfo.addTransfrerListener(new FileTransferListener() {
                    public void transferStarted(FileInfo fileInfo) {
                    }

                    public void transferProgress(FileInfo fileInfo) {
                    }

                    public void transferEnded(FileInfo fileInfo) {
                        // The listener removes itself first, so a later transfer of the same
                        // FileInfo does not send the file again.
                        fileInfo.removeTransfrerListener(this);
                        try {
                            File file = ClientSingleton.getInstance().getClientConnector().get().getFile(fileInfo);

                            if (isSendMMS) {
                                AudioCaller.sendSmsMms(sessionInfo, file, false);
                            } else {
                                clientConnector.sendFile(file, sessionInfo, 0);
                            }
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "File : " + file.getName() + " sent successful");
                        } catch (Exception e) {
                            ClientSingleton.errorLog(this.getClass().getSimpleName(), e);
                        }
                    }
                });
                // loadFile starts the download whose end calls transferEnded. The listener is
                // registered beforehand so that event cannot be missed.
                clientConnector.loadFile(fileInfo);
                continue;
            }
            String text;
            // Type 20 content is rendered through MessageInfoCellLabels before sending; other
            // types send their raw content.
            if (messageInfo.getType() != 20) {
                text = messageInfo.getContent();
            } else {
                text = MessageInfoCellLabels.setContentLabel(messageInfo);
            }
            if (!session.canChat() && ClientSingleton.getInstance().canSMS(session)) {
                AudioCaller.sendSmsMms(session, text, false);
            } else {
                clientConnector.sendMessage(text, session);
            }
        }
        // session holds the value from the last loop pass. It is null when the single contact had
        // no session, and the notification still passes that value.
        if (list.size() == 1) {
            Map<String, Object> data = new HashMap<>();
            data.put("sessionInfo", session);
            ClientSingleton.getInstance().doNotify(Constants.OPEN_SESSION, data);
        }
    }

    /**
     * Builds a service entry from a map with keys url, title and optional open_url. The entry has
     * a header with an icon and the title, then an open-link action and a copy-link action.
     */
    public Pane addServiceLocation(Map<String, String> map, int rightPadding) {
        String url = map.get("url");
        String title = map.get("title");
        // The default icon is the contacts phone icon, or no icon when open_url is non-empty. A
        // title starting with one of the services names, ignoring case, overrides this with crm/
        // plus that name and .png, even when open_url is set. When several names match, the later
        // one in the list wins.
        AtomicReference<String> png = new AtomicReference<>(map.containsKey("open_url") && !map.get("open_url").isEmpty() ? "" : "tab/res_tabs_on/tab_contacts_tel_on.png");
        services.forEach(s -> {
            if (title != null && title.toLowerCase().startsWith(s)) {
                png.set("crm/" + s + ".png");
            }
        });
        VBox vBox = new VBox();
        VBox.setMargin(vBox, new Insets(3, rightPadding, 8, 0));
        HBox titleBox = new HBox();
        VBox.setMargin(titleBox, new Insets(3, 5, 0, 0));
        titleBox.prefWidthProperty().bind(vBox.widthProperty());
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.setMaxWidth(40);
        titleBox.setMinHeight(40);
        titleBox.prefHeight(40);
        HBox ivBox = new HBox();
        HBox.setHgrow(ivBox, Priority.ALWAYS);
        ivBox.setAlignment(Pos.CENTER);
        ivBox.setMinWidth(40);
        ImageView ivAvatarService = new ImageView();
        ivAvatarService.setPreserveRatio(true);
        ivAvatarService.setPickOnBounds(true);
        if (!png.get().isEmpty()) {
            ClientSingleton.getInstance().setImageToImageView(ivAvatarService, png.get());
            ivBox.getChildren().add(ivAvatarService);
        }
        javafx.scene.text.Text value = new javafx.scene.text.Text(title);
        try {
            ClientSingleton.getInstance().setStyledTextFont(value, false, ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL), 12);
        } catch (Exception e) {
            e.printStackTrace();
        }

        titleBox.getChildren().addAll(ivBox, value);

        HBox urlBox = new HBox();
        VBox.setMargin(urlBox, new Insets(0, 5, 3, 40));
        urlBox.prefWidthProperty().bind(vBox.widthProperty());
        HBox linkBox = new HBox();
        linkBox.setMinHeight(40);
        linkBox.prefHeight(40);
        HBox.setHgrow(linkBox, Priority.ALWAYS);
        linkBox.setAlignment(Pos.CENTER_LEFT);
        HBox hbAvatarBox = new HBox();
        hbAvatarBox.setMinHeight(40);
        hbAvatarBox.prefHeight(40);
        hbAvatarBox.setFillHeight(true);
        hbAvatarBox.setAlignment(Pos.CENTER);
        ImageView ivAvatar = new ImageView();
        HBox.setMargin(ivAvatar, new Insets(0, 5, 0, 0));
        ivAvatar.setPreserveRatio(true);
        ivAvatar.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "crm/openurl.png");
        // The link text is the open_url value when it is non-empty, and the localized profile_open
        // text otherwise.
        Text location = new Text(map.containsKey("open_url") && !map.get("open_url").isEmpty() ? map.get("open_url") : ClientSingleton.getInstance().getString("profile_open"));

        try {
            ClientSingleton.getInstance().setStyledTextFont(location, false, WhiteLabels.getCustomBlueColor(), 12, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSingleton.getInstance().setMouseCursor(location);
        // The click checks only whether the open_url key exists. A present but empty open_url
        // shows profile_open yet still opens url in the browser. Without the key, url and the
        // title go to ServicesContactsController.
        location.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (map.containsKey("open_url")) {
                ClientSingleton.getInstance().openWebBrowser(url);
            } else {
                ServicesContactsController.getInstance()
                        .setLocation(url)
                        .setTitle(map.get("title"))
                        .buildAndShow();
            }
        });
        VBox.setMargin(location, new Insets(0, 5, 0, 0));
        linkBox.getChildren().addAll(ivAvatar, location);
        HBox copyLinkBox = new HBox();
        HBox.setHgrow(copyLinkBox, Priority.ALWAYS);
        copyLinkBox.setAlignment(Pos.CENTER_LEFT);
        HBox hbAvatarBoxCopy = new HBox();
        hbAvatarBoxCopy.setMinHeight(40);
        hbAvatarBoxCopy.prefHeight(40);
        hbAvatarBoxCopy.setFillHeight(true);
        hbAvatarBoxCopy.setAlignment(Pos.CENTER);
        ImageView ivAvatarCopy = new ImageView();
        HBox.setMargin(ivAvatarCopy, new Insets(0, 5, 0, 0));
        ivAvatarCopy.setPreserveRatio(true);
        ivAvatarCopy.setPickOnBounds(true);
        ClientSingleton.getInstance().setImageToImageView(ivAvatarCopy, "crm/copylink.png");
        Text copyLocation = new Text(ClientSingleton.getInstance().getString("profile_copy_link"));

        try {
            ClientSingleton.getInstance().setStyledTextFont(copyLocation, false, WhiteLabels.getCustomBlueColor(), 12, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSingleton.getInstance().setMouseCursor(copyLocation);
        // Copy link puts url, not open_url, on the system clipboard.
        copyLocation.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            //initiate the Clipboard
            Clipboard clipboard = Clipboard.getSystemClipboard();
            //initiate the content
            ClipboardContent content = new ClipboardContent();
            //put a string on content
            content.putString(url);
            //finalize by putting the string on clip board
            clipboard.setContent(content);
        });
        VBox.setMargin(copyLocation, new Insets(0, 5, 0, 0));
        copyLinkBox.getChildren().addAll(ivAvatarCopy, copyLocation);
        urlBox.getChildren().addAll(linkBox, copyLinkBox);
        vBox.getChildren().addAll(titleBox, urlBox);
        return vBox;
    }

    /**
     * Copies a message to the system clipboard. In link mode, only the first part that bindLink
     * finds and MessageInfoCellLabels.isLink accepts is copied, and nothing is copied when there
     * is none. Otherwise the text is prefixed with the sender and wrapped in quotes, as in
     * [sender] : "hello".
     */
    public void toClipBoard(MessageInfo messageInfo, boolean isLink) {
        String name = "";
        String text = messageInfo.getContent();
        if (isLink) {
            List<ThreeObjects<String, Integer, Integer>> stringList = MyUtils.bindLink(messageInfo.getContent());
            for (ThreeObjects<String, Integer, Integer> url : stringList) {
                if (!MessageInfoCellLabels.isLink(url.getFirst())) continue;
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(url.getFirst());
                clipboard.setContent(content);
                return;
            }
            return;
        } else if (ClientSingleton.getInstance().getClientConnector().get().getUserId().equals(messageInfo.getSenderId())) {
            name = "[" + ClientSingleton.getInstance().getString("my_message") + "] : ";
        } else {
            Optional<ContactInfo> optionalContactInfo = ClientSingleton.getInstance().getContactInfoByUserId(messageInfo.getSenderId());
            // The sender id is tried as a user id first and as a phone number second. An unknown
            // sender gets no prefix.
            if (!optionalContactInfo.isPresent()) {
                optionalContactInfo = ClientSingleton.getInstance().getContactInfoByNumber(messageInfo.getSenderId());
            }
            if (optionalContactInfo.isPresent()) {
                name = "[" + optionalContactInfo.get() + "] : ";
            }
        }
        // Type 20 content holding JSON is reduced to its text field, or to its content field when
        // there is no text field.
        if (messageInfo.getType() == 20) {
            if (text.contains("text\":\"")) {
                text = JsonMessageParser.getJsonText(text);
            } else if (text.contains("content\":\"")) {
                text = JsonMessageParser.getJsonContent(text);
            }
        }
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // Link mode has already returned above, so isLink is false here and the quotes are always
        // added.
        content.putString(name + (!isLink ? "\"" : "") + text + (!isLink ? "\"" : ""));
        clipboard.setContent(content);
    }

    /**
     * Recognizes thumbnails by their double extension: photo.png.jpg is a thumbnail, photo.jpg is
     * not. The test is case-sensitive.
     */
    public boolean isThumbnailImage(String fileName) {
        for (String thumbnailsImageSuffix : THUMBNAILS_IMAGE_SUFFIXES) {
            if (fileName.endsWith("." + thumbnailsImageSuffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names of the available file-type icons. Entries keep their .png suffix, and the list
     * includes a bare .png entry.
     */
    String[] extend = new String[]{"3ds.png", "3gp.png", "7z.png", "aac.png", "abc.png", "ai.png", "aif.png", "apk.png", "avi.png", "bat.png", "bmp.png", "c.png", "c4d.png", "c4d@2x.png", "cda.png", "cdr.png", "cgi.png", "class.png", "cpp.png", "css.png", "csv.png", "db.png", "dbf.png", "dmg.png", "doc.png", "docx.png", "dxf.png", "dxv.png", "eps.png", "exe.png", "fbx.png", "flac.png", "flv.png", "gif.png", "h.png", "hip.png", "html.png", "ico.png", "img.png", "ipa.png", "iso.png", "jar.png", "java.png", "jpg.png", "js.png", "json.png", "log.png", "m.png", "m4v.png", "m4v@2x.png", "a.png", "max.png", "mb.png", "mdb.png", "mdx.png", "midi.png", "mkv.png", "mov.png", "mp3.png", "mp4.png", "mpa.png", "mpg.png", "msi.png", "nrg.png", "obj.png", "odt.png", "ogg.png", "otf.png", "pages.png", "pdf.png", "php.png", ".png", "psd.png", "py.png", "rar.png", "raw.png", "rb.png", "rpm.png", "rtf.png", "sh.png", "sketch.png", "sql.png", "svg.png", "swf.png", "swift.png", "tar.png", "tga.png", "tiff.png", "ttf.png", "txt.png", "unknown.png", "vcd.png", "wav.png", "wma.png", "wmv.png", "xls.png", "xlsx.png", "xml.png", "zip.png"};

    /**
     * Expects the icon name with its .png suffix, so pdf.png is found and pdf is not. A list view
     * over the array is built on every call.
     */
    public boolean isHasFileIcon(String suffix) {
        return Arrays.asList(extend).contains(suffix);
    }

    /**
     * Forwards a service id to the open transfer picker, and does nothing when none is open.
     */
    public void updateTransferView(String serviceId) {
        if (transferMultiColumnList != null) {
            transferMultiColumnList.updateTransferView(serviceId);
        }
    }

    /**
     * Filled on first use by getOS and getOS_Arch, and shared by all instances.
     */
    private static OS os = null;
    private static OS_ARCH os_arch = null;

    /**
     * Maps the os.name property by substring, checking win first, then the Unix-like names, then
     * mac and sunos, and caches the result. When nothing matches, the cache stays null, null is
     * returned, and the next call checks again.
     */
    public static OS getOS() {
        if (ClientUtil.os == null) { //Check the ClientUtil.OS and set to the enum type
            String operSys = System.getProperty("os.name").toLowerCase();
            if (operSys.contains("win")) {
                ClientUtil.os = ClientUtil.OS.WINDOWS;
            } else if (operSys.contains("nix") || operSys.contains("nux")
                    || operSys.contains("aix")) {
                ClientUtil.os = ClientUtil.OS.LINUX;
            } else if (operSys.contains("mac")) {
                ClientUtil.os = ClientUtil.OS.MAC;
            } else if (operSys.contains("sunos")) {
                ClientUtil.os = ClientUtil.OS.SOLARIS;
            }
        }
        return ClientUtil.os;
    }
    /**
     * Derives an OS from a file name with the same substrings as getOS, without caching, falling
     * back to SOLARIS when none match. For example, client-linux.zip contains nux and gives LINUX.
     */
    public static OS getOS(String fileName) { //Check the ClientUtil.OS and set to the enum type
        fileName = fileName.toLowerCase();
        ClientUtil.OS os = ClientUtil.OS.SOLARIS;
        if (fileName.contains("win")) {
            os = OS.WINDOWS;
        } else if (fileName.contains("nix") || fileName.contains("nux")
                || fileName.contains("aix")) {
            os = OS.LINUX;
        } else if (fileName.contains("mac")) {
            os = OS.MAC;
        } else if (fileName.contains("sunos")) {
            os = OS.SOLARIS;
        }
        return os;
    }

    /**
     * Reads sun.arch.data.model, usually 32 or 64, and caches the result. Text containing arm64
     * gives arm64, any other text containing 64 gives x86_64, and anything else gives x86.
     */
    public static OS_ARCH getOS_Arch() {
        if (ClientUtil.os_arch == null) {
            String dataModel = System.getProperty("sun.arch.data.model").toLowerCase();
            if (dataModel.contains("arm64")) {
                ClientUtil.os_arch = ClientUtil.OS_ARCH.arm64;
            } else if (dataModel.contains("64")) {
                ClientUtil.os_arch = ClientUtil.OS_ARCH.x86_64;
            } else {
                ClientUtil.os_arch = ClientUtil.OS_ARCH.x86;
            }
        }
        return ClientUtil.os_arch;
    }
    /**
     * Derives the architecture from a file name, checking x86_64 before arm64 and defaulting to
     * x86. client-arm64.zip gives arm64, and client.zip gives x86.
     */
    public static OS_ARCH getOS_Arch(String fileName) {
        fileName = fileName.toLowerCase();
        ClientUtil.OS_ARCH arch = ClientUtil.OS_ARCH.x86;
        if (fileName.contains("x86_64")) {
            arch = ClientUtil.OS_ARCH.x86_64;
        } else if (fileName.contains("arm64")) {
            arch = ClientUtil.OS_ARCH.arm64;
        }
        return arch;

    }

    /**
     * Replaces the flow's wheel scrolling with an inertial animation that drives estimatedScrollY.
     * Wheel events add impulses to a chain of derivatives, and a 3 ms timeline damps and
     * integrates them. A drag detected on the flow or its parent stops the motion. The handlers
     * and timeline live as long as the flow and its parent hold them.
     */
    public void setSmoothScrolling(VirtualFlow<?, ?> flow, Var<Double> estimatedScrollY) {

        // There is one damping factor per derivative level, and the array length of 17 sets how
        // long the chain is. Values near 1 keep motion, small values damp it hard.
        double[] frictions = new double[]{
                0.99, 0.7, 0.5, 0.2, 0.1, 0.099, 0.08, 0.08, 0.07, 0.07, 0.06, 0.06, 0.05, 0.009, 0.005, 0.003, 0.001
        };
        // pushes has a single entry, so only level 0 receives impulses.
        double[] pushes = new double[]{1};
        double[] derivatives = new double[frictions.length];

        Timeline timeline = new Timeline();

        // Stops the inertial motion as soon as a drag begins.
        EventHandler<MouseEvent> dragHandler =
                event -> timeline.stop();
        EventHandler<ScrollEvent> scrollHandler =
                event -> {
                    // Only SCROLL events push; other scroll event types pass through unconsumed.
                    if (event.getEventType() == ScrollEvent.SCROLL) {
                        // A positive deltaY (wheel up) gives -1, so the value of estimatedScrollY
                        // decreases. A wheel down gives +1.
                        int direction = event.getDeltaY() > 0 ? -1 : 1;
                        for (int i = 0; i < pushes.length; i++) {
                            derivatives[i] += direction * pushes[i];
                        }
                        // A running timeline simply absorbs the extra impulse, so repeated wheel
                        // notches add speed instead of restarting the motion.
                        if (timeline.getStatus() == Animation.Status.STOPPED) {
                            timeline.play();
                        }
                        // Consuming the event suppresses the flow's default scroll step, so only
                        // the animation moves the content.
                        event.consume();
                    }
                };
        // The drag filter follows the flow's parent. It is installed on the current parent, and
        // the listener moves it whenever the flow is reparented.
        if (flow.getParent() != null) {
            flow.getParent().addEventFilter(MouseEvent.DRAG_DETECTED, dragHandler);
        }
        flow.parentProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                oldValue.removeEventFilter(MouseEvent.DRAG_DETECTED, dragHandler);
            }
            if (newValue != null) {
                newValue.addEventFilter(MouseEvent.DRAG_DETECTED, dragHandler);
            }
        });
        flow.addEventFilter(MouseEvent.DRAG_DETECTED, dragHandler);
        flow.addEventFilter(ScrollEvent.ANY, scrollHandler);

        // each frame damps every derivative and integrates them into the scroll offset
        timeline.getKeyFrames().add(
                new KeyFrame(Duration.millis(3),
                        event -> {

                            // Each level is multiplied by its friction first, then a running sum
                            // carries each level into the next. After one wheel-down notch, the
                            // first frame gives level 0 = 1 × 0.99 = 0.99. Every later level then
                            // takes 0.99 from the level before, so dy = 0.99.
                            for (int i = 0; i < derivatives.length; i++) {
                                derivatives[i] *= frictions[i];
                            }

                            for (int i = 1; i < derivatives.length; i++) {
                                derivatives[i] += derivatives[i - 1];
                            }

                            double dy = derivatives[derivatives.length - 1];

                            estimatedScrollY.setValue(estimatedScrollY.getValue() + dy);

                            // The animation stops once the last level moves less than 0.001 per
                            // frame. A later wheel event starts it again.
                            if (Math.abs(dy) < 0.001) {
                                timeline.stop();
                            }
                        }
                )
        );
        // The single key frame repeats until stop is called.
        timeline.setCycleCount(Timeline.INDEFINITE);
    }

    /**
     * Puts the taskbar/logo.png image at the front of the stage's icon list when the resource
     * loads. A missing image leaves the icons unchanged, and the title is set either way.
     */
    public void initImageAndTitle(Stage stage, String title) {
        String path = "taskbar/logo.png";
        ClientSingleton.getInstance().getImageFromResources(path).ifPresent(image -> {
            stage.getIcons().add(0, image);
        });
        stage.setTitle(title);
    }

    /**
     * Statically builds a themed popup body fixed at 310 wide and 200 high. It holds a header with
     * the emblem and package name, then the message in a text area capped at 40 high.
     */
    public static VBox getLoadingAnchorPane(String text) {
        int PANE_WIDTH = 300;
        int MAX_HEIGHT = 200;
        VBox vBox = new VBox();
        Theme.getInstance().applyTo(Constants.POPUP_WINDOWS_BACKGROUND, vBox);

        vBox.setMaxWidth(PANE_WIDTH + 10);
        vBox.setPrefWidth(PANE_WIDTH + 10);
        vBox.setMaxHeight(MAX_HEIGHT);
        vBox.setMinHeight(MAX_HEIGHT);

        Pane headerPane = getHeader();
        headerPane.setPadding(new Insets(10, 0, 0, 0));
        headerPane.prefWidthProperty().bind(vBox.widthProperty());
        vBox.getChildren().add(headerPane);


        HBox paneText = new HBox();
        paneText.setAlignment(Pos.CENTER);
        paneText.setPadding(new Insets(10, 10, 10, 10));
        VBox.setMargin(paneText, new Insets(0, 0, 10, 0));
        paneText.prefWidthProperty().bind(vBox.widthProperty());
        VBox.setVgrow(paneText, Priority.ALWAYS);
        vBox.getChildren().add(paneText);


        MyTextArea myTextArea = new MyTextArea(text,
                paneText,
                false);
        myTextArea.setAlertBackground();
        myTextArea.prefWidthProperty().bind(paneText.widthProperty());
        myTextArea.setStyle("-fx-background-color:red;");
        myTextArea.setMaxHeight(40);
        paneText.getChildren().add(myTextArea);

        // Runs a layout pass immediately, so child sizes are computed before the caller uses the
        // pane.
        vBox.layout();
        return vBox;
    }

    /**
     * Builds a fixed 40-pixel header row with the notify emblem on the left and the package name
     * label growing to fill the remaining width.
     */
    private static HBox getHeader() {
        int HEADER_HEIGHT = 40;
        HBox hBox = new HBox();
        HBox.setHgrow(hBox, Priority.ALWAYS);
        hBox.setMinHeight(HEADER_HEIGHT);
        hBox.setMaxHeight(HEADER_HEIGHT);
        hBox.setAlignment(Pos.CENTER_LEFT);

        {
            HBox hbAvatarBox = new HBox();
            hbAvatarBox.setMinHeight(HEADER_HEIGHT);
            hbAvatarBox.prefHeight(HEADER_HEIGHT);
            hbAvatarBox.setFillHeight(true);
            hbAvatarBox.setAlignment(Pos.CENTER);
            ImageView ivAvatar = new ImageView();
            ivAvatar.setPreserveRatio(true);
            ivAvatar.setPickOnBounds(true);
            ClientSingleton.getInstance().setImageToImageView(ivAvatar, "notify_emblem.png");
            hbAvatarBox.getChildren().add(ivAvatar);
            HBox.setMargin(hbAvatarBox, new Insets(0, 0, 0, 10));
            hBox.getChildren().add(hbAvatarBox);
        }

        Label lbContactTitle = new Label(ClientSingleton.getInstance().getPackageName());
        HBox.setMargin(lbContactTitle, new Insets(0, 0, 0, 10));
        Theme.getInstance().applyTo(Constants.TABS_TITLE_TEXT_FILL, lbContactTitle);
        HBox.setHgrow(lbContactTitle, Priority.ALWAYS);
        lbContactTitle.prefHeightProperty().bind(hBox.prefHeightProperty());
        hBox.getChildren().add(lbContactTitle);

        return hBox;
    }

    /**
     * Adds a read-only rendering of the message to a reply pane. In reply mode, text longer than
     * 80 characters is cut to 80 and followed by ' ...'. Only resizeParent acts; the other
     * callbacks are empty.
     */
    public void addTextAreaToReply(Pane pane, MessageInfo messageInfo, boolean isReplay) {
        String text = MessageInfoCellLabels.setContentLabel(messageInfo);
        if (isReplay && text.length() > 80) {
            text = text.substring(0, 80) + " ...";
        }
        addTextAreaToPane(pane, text, true, new IInnerMessageTextArea() {
            @Override
            public void resizeParent(int height, int linesCount) {
                // Height is 26 pixels per line plus 0.3 of a line, capped at 100. Two lines give
                // 26 × 2.3 = 59.8; four lines give 109.2, which is capped to 100. Pref, min and
                // max are all set, so the pane is held at exactly that height.
                Double lines = (linesCount + 0.3);
                pane.setPrefHeight(Math.min(100d, 26.0 * lines));
                pane.setMinHeight(Math.min(100d, 26.0 * lines));
                pane.setMaxHeight(Math.min(100d, 26.0 * lines));
            }

            @Override
            public void sendMessage(String message) {

            }

            @Override
            public void clearEditedMessage() {

            }

            @Override
            public void clearMessagePane(int height) {

            }
        });
    }

    /**
     * Public entry without the reply padding. It returns the scroll pane so callers can adjust it
     * further.
     */
    public VirtualizedScrollPane<MyStyledTextArea> addTextAreaToPane(Pane pane, String text, IInnerMessageTextArea iInnerMessageTextArea) {
        return addTextAreaToPane(pane, text, false, iInnerMessageTextArea);
    }

    /**
     * The scroll pane's pref size is bound to the pane, so it follows later resizes. With big
     * paddings, both are capped at 100 high and the pane gets a VBox margin of 10 right and bottom
     * and 16 left. The margin only takes effect when the pane sits in a VBox.
     */
    private VirtualizedScrollPane<MyStyledTextArea> addTextAreaToPane(Pane pane, String text,
                                                                      boolean isWithBigPaddings, IInnerMessageTextArea iInnerMessageTextArea) {
        VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = createReplyTextArea(pane, text, iInnerMessageTextArea);
        virtualizedScrollPane.prefWidthProperty().bind(pane.widthProperty());
        virtualizedScrollPane.prefHeightProperty().bind(pane.heightProperty());

        pane.getChildren().add(virtualizedScrollPane);
        if (isWithBigPaddings) {
            virtualizedScrollPane.setMaxHeight(100);
            pane.setMaxHeight(100d);
            VBox.setMargin(pane, new Insets(0, 10, 10, 16));
        }
        return virtualizedScrollPane;
    }

    /**
     * Builds a non-editable, auto-height styled text area in the reply text colour at size 12. Its
     * min width is the pane's current width, read once, so a pane not yet laid out gives 0.
     * Clearing the scroll pane's own stylesheets leaves only styles from its ancestors and the
     * scene.
     */
    private VirtualizedScrollPane<MyStyledTextArea> createReplyTextArea(Pane pane, String text, IInnerMessageTextArea iInnerMessageTextArea) {
        MyStyledTextArea myStyledTextArea = new MyStyledTextArea(iInnerMessageTextArea, null,
                ClientSingleton.getInstance().getStyleValue(Constants.CHAT_REPLY_MESSAGE_TEXT_FILL), 12);
        myStyledTextArea.setEditable(false);
        myStyledTextArea.setAutoHeight(true);
        myStyledTextArea.setMaxHeight(Double.MAX_VALUE);
        myStyledTextArea.setContentToStyledTextArea(text);
        myStyledTextArea.setMinWidth(pane.getWidth());

        VirtualizedScrollPane<MyStyledTextArea> virtualizedScrollPane = new VirtualizedScrollPane<>(myStyledTextArea);
        virtualizedScrollPane.getStylesheets().clear();
        return virtualizedScrollPane;
    }

    /**
     * Asks for confirmation and then starts a meeting for the session through the connector. With
     * exactly one meeting service, the meeting is created at once in the background. Otherwise a
     * menu on the UI thread lets the user choose, and the chosen service is also created in the
     * background.
     */
    public void createMeeting(SessionInfo sessionInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "makeCall sessionInfo=" + sessionInfo + " sessionInfo.isGroup()=" + sessionInfo.isGroup());
        ClientSingleton.getInstance()
                .showAlert(ClientSingleton.getInstance().getString("group_start_meeting"),
                        ClientSingleton.getInstance().getString("alert_dialog_title3"),
                        event -> {
                            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                                List list = clientConnector.getMeetingServices();
                                // An empty service list also takes the menu path, which then
                                // offers no choices.
                                if (list.size() == 1) {
                                    TimerExecutor.getInstance().start(() -> {
                                        try {
                                            clientConnector.createMeeting(sessionInfo, (String) list.get(0));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                } else {
                                    ClientSingleton.getInstance().runLater(() -> {
                                                MyTrunksMenu myTrunksMenu = new MyTrunksMenu(null);
                                                myTrunksMenu.showAndWait(ClientSingleton.getInstance().getString("create_meeting"), list, (serviceName) -> {
                                                    TimerExecutor.getInstance()
                                                            .start(() -> {
                                                                try {
                                                                    clientConnector.createMeeting(sessionInfo, serviceName);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            });
                                                });
                                            }
                                    );
                                }
                            });
                        });
    }

    /**
     * Builds the headline for a call history entry from the caller, the called number, status,
     * duration and cause code. Forwarding and transferee numbers can then override it. All texts
     * come from ClientSingleton's string resources.
     */
    public String getCallTitle(String sessionName, MessageInfo messageInfo) {
        String title = "";
        String from = messageInfo.getCallCallerNumber();
        String to = messageInfo.getCallCalledNumber();
        int cause = messageInfo.getCallCauseCode();
        // For status 6 the caller number is replaced by a trunk label, and for status 5 the called
        // number is. The other side stays as the raw number.
        if (from != null && messageInfo.getStatus() == 6) {
            from = getTrunkLabel(messageInfo, from);
        } else if (to != null && messageInfo.getStatus() == 5) {
            to = getTrunkLabel(messageInfo, to);
        }
        // With both numbers known, the text depends on which side equals the session name. When
        // the session is the caller and the call has status 6 and a duration, the result is the
        // call_detail_from text without its colon, a space, and the called number.
        if (from != null && to != null) {
            if (sessionName.equals(from)) {
                // Missed uses the same test as getArrowPngName: status 12, or a status other than
                // 6 with zero duration. Cause code 26 turns the text into AnsweredElsewhere.
                if (messageInfo.getStatus() == 12 || (messageInfo.getStatus() != 6 && messageInfo.getCallDuration() == 0)) {
                    title = cause == 26 ? ClientSingleton.getInstance().getString("AnsweredElsewhere") : ClientSingleton.getInstance().getString("call_missed") + " " + ClientSingleton.getInstance().getString("call_detail_to") + " " + to;
                } else {
                    if (messageInfo.getStatus() == 6) {
                        String call_to = ClientSingleton.getInstance().getString("call_detail_from").replace(":", "");
                        title = call_to + " " + to;
                    } else {
                        String call_from = ClientSingleton.getInstance().getString("call_detail_to").replace(":", "");
                        title = call_from + " " + to;
                    }
                }
            } else if (sessionName.equals(to)) {
                if (messageInfo.getStatus() == 12 || (messageInfo.getStatus() != 6 && messageInfo.getCallDuration() == 0)) {
                    title = cause == 26 ? ClientSingleton.getInstance().getString("AnsweredElsewhere") : ClientSingleton.getInstance().getString("call_missed") + " " + ClientSingleton.getInstance().getString("call_detail_to") + " " + from;
                } else {
                    if (messageInfo.getStatus() == 6) {
                        String call_from = ClientSingleton.getInstance().getString("call_detail_from").replace(":", "");
                        title = call_from + " " + from;
                    } else {
                        String call_to = ClientSingleton.getInstance().getString("call_detail_to").replace(":", "");
                        title = call_to + " " + from;
                    }
                }
            } else {
                if (messageInfo.getStatus() == 12 || (messageInfo.getStatus() != 6 && messageInfo.getCallDuration() == 0)) {
                    title = cause == 26 ? ClientSingleton.getInstance().getString("AnsweredElsewhere") : ClientSingleton.getInstance().getString("call_missed") + " " + ClientSingleton.getInstance().getString("call_detail_from") + " " + from + " " + ClientSingleton.getInstance().getString("call_detail_to") + " " + to;
                } else {
                    title = ClientSingleton.getInstance().getString("call_detail_from") + " " + from + " " + ClientSingleton.getInstance().getString("call_detail_to") + " " + to;
                }
            }
        } else if (from != null && messageInfo.getStatus() == 5) {
            // With one number missing, a caller with status 5 gives the incoming text and a called
            // number with status 6 gives the outgoing text. Otherwise the party number is used,
            // and it may be null.
            title = ClientSingleton.getInstance().getString("call_detail_incoming") + " " + from;
        } else if (to != null && messageInfo.getStatus() == 6) {
            title = ClientSingleton.getInstance().getString("call_detail_outgoing") + " " + to;
        } else {
            title = messageInfo.getCallPartyNumber();
        }

        // A null title falls back to the conference text when the content mentions Conference.
        if (title == null && messageInfo.getContent()
                .contains("Conference")) {
            title = ClientSingleton.getInstance().getString("call_conference");
        }
        // A forwarding number replaces any earlier title. A transferee number does the same when
        // there is no forwarding number.
        if (messageInfo.getCallForwardingNumber() != null && !messageInfo.getCallForwardingNumber().isEmpty()) {
            title = ClientSingleton.getInstance().getString("forwarded_to") + " " + messageInfo.getCallForwardingNumber();
        } else if (messageInfo.getCallTransfereeNumber() != null && !messageInfo.getCallTransfereeNumber().isEmpty()) {
            title = ClientSingleton.getInstance().getString("transferred_to") + " " + messageInfo.getCallTransfereeNumber();
        }
        // A fixed literal is removed from any non-null title before it is returned.
        if (title != null) {
            title = title.replace("voxcorp", "");
        }
        return title;
    }

    /**
     * Resolves a display label for a number: the connector's trunk name first, then the message's
     * trunk number, then the number itself. It requires a present connector.
     */
    public String getTrunkLabel(MessageInfo messageInfo, String number) {
        String trunk = ClientSingleton.getInstance().getClientConnector().get().getTrunkName(number, false);
        if (trunk != null && !trunk.isEmpty()) {
            return trunk;
        }
        trunk = messageInfo.getCallTrunkNumber();
        if (trunk == null || trunk.isEmpty()) {
            trunk = number;
        }
        return trunk;
    }

    /**
     * Resolves a per-account cache file and makes sure it exists and is writable. With a saved
     * login, the path is user.home, then the server host, then the login, then the name. The host
     * is the server address up to its first colon, which drops any port. Without a login, the
     * connector's cache directory is used.
     */
    public File setCacheFile(String cacheFileName) {
        String server = ClientSingleton.getInstance().getServerAddress();
        int n = server.indexOf(':');
        if (n != -1) {
            server = server.substring(0, n);
        }
        Optional<String> login = ClientSingleton.getInstance().getStringProperty("login");
        File cacheFile;
        if (login.isEmpty()) {
            cacheFile = new File(ClientSingleton.getInstance().getClientConnector().get().getCacheDir(), cacheFileName);
        } else {
            cacheFile = new File(System.getProperty("user.home"),
                    server + File.separator + login.get() + File.separator + cacheFileName);
        }
        if (!cacheFile.exists()) {
            // Building this log text already calls ensureFileWritable, which creates the file. The
            // call on the next line then finds it present and only re-checks writability. The file
            // is returned whether or not creation succeeded.
            ClientSingleton.toLog(getClass().getSimpleName(), "cacheFile : " + cacheFile + " exists =" + cacheFile.exists() + " ensureFileWritable()=" + ensureFileWritable(cacheFile));
            ensureFileWritable(cacheFile);
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "cacheFile : " + cacheFile + " exists =" + cacheFile.exists() + " length = " + (cacheFile.exists() ? cacheFile.length() : "null"));
        }
        return cacheFile;
    }

    /**
     * Creates missing parent directories and the file, then grants owner write permission if
     * needed. It returns false with a log line when any step fails or throws, and true once the
     * file is writable.
     */
    private boolean ensureFileWritable(File cacheFile) {
        try {
            if (!cacheFile.exists()) {
                File parent = cacheFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    boolean created = parent.mkdirs();
                    if (!created) {
                        ClientSingleton.toLog("MessageViewsSizeCache",
                                "cannot create dir: " + parent);
                        return false;
                    }
                }
                boolean created = cacheFile.createNewFile();
                if (!created) {
                    ClientSingleton.toLog("MessageViewsSizeCache",
                            "cannot create file: " + cacheFile);
                    return false;
                }
            }
            if (cacheFile.canWrite()) {
                return true;
            }

            // setWritable(true, true) grants write permission to the owner only. canWrite is
            // checked again to confirm the change took effect.
            boolean set = cacheFile.setWritable(true, true);
            if (set && cacheFile.canWrite()) {
                return true;
            }
            ClientSingleton.toLog("MessageViewsSizeCache",
                    "cannot set writable: " + cacheFile.getAbsolutePath());
            return false;
        } catch (Exception e) {
            ClientSingleton.toLog("MessageViewsSizeCache",
                    "ensureFileWritable error: " + e);
            return false;
        }
    }

    /**
     * Operating systems.
     */
    public enum OS {
        WINDOWS, LINUX, MAC, SOLARIS
    }

    /**
     * Processor architectures.
     */
    public enum OS_ARCH {
        x86_64, x86, arm64
    }
}
