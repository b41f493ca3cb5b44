package net.calrora.client.utils;

import java.awt.Font;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

import smile.cti.client.FileInfo;

/**
 * Class with various simple methods.
 */
public class MyUtils {
    private static final HashMap<String, Image> imageCacheMap = new HashMap<>();
    private static final String pathToSVG = "/svg/";

    /**
     * Constructs a date string out of a date value given in millis.
     * The format is dd.MM HH:mm
     * @param time the date in millis
     * @return the date string constructed from the millis.
     */
    public static String getDateHString(long time)
    {
        // A fresh formatter is made per call because SimpleDateFormat is not thread-safe. It uses
        // the default time zone and locale and has no year, so 1 March 14:05 gives "01.03 14:05".
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm"); //$NON-NLS-1$
        return dateFormat.format(time);
    }

    /**
     * Create and show an Error alert. Because only Strings are used by now (only) localisations
     * are supplied by this method.
     *
     * @param message the alerts' message text.
     */
    public static void showAlert(final String message) {
        showAlert(message, Alert.AlertType.ERROR);
    }

    /**
     * <p>Create and show an alert of the given type. Because only Strings are used by now (only)
     * localisations are supplied by this method.</p>
     *
     * @param message the alerts' message text.
     * @param alertType the alert type
     */
    public static void showAlert(final String message,
                                 final Alert.AlertType alertType) {
        // Posted through runLater, so this may be called from any thread. It returns before the
        // user answers, and the choice is not passed back.
        ClientSingleton.getInstance().runLater(()->{
            Alert alert = new Alert(alertType, message, ButtonType.YES);

            alert.setResizable(true);
            alert.setTitle(ClientSingleton.getInstance().getPackageName());
            alert.showAndWait();
            if (alert.getResult() == ButtonType.YES) {
            } else if (alert.getResult() == ButtonType.CLOSE) {
            }
        });
    }

    /**
     * Show a short info message for the user to wait until the
     * internal web browser has been fully initialized.
     */
    @Deprecated
    public static void showBrowserAlert() {
        TimerExecutor.getInstance().startInGUI(()->{
            MyAlert myMessageAlert = new MyAlert();
            myMessageAlert.setMessage(ClientSingleton.getInstance().getString("initialising_browser")).
                    addPositiveButton("OK", mouseEvent -> {
                        myMessageAlert.hide();
                    }).setAlwaysOnTop(true).buildDialogAndShow();
        });
    }

    /**
     * Shows an alert box with 2 buttons (open and save) and the message text.
     *
     * @param message the content text.
     * @return the ButtonType of the button hit by the user.
     */
    public static ButtonType showOptionsAlert(final String message) {
        // Button labels come from the resource bundle; a missing key throws
        // MissingResourceException.
        ButtonType buttonTypeOpen = new ButtonType(ClientSingleton.getInstance().getResourceBundle().getString("button_open"), ButtonBar.ButtonData.YES);
        ButtonType buttonTypeSave = new ButtonType(ClientSingleton.getInstance().getResourceBundle().getString("button_save"), ButtonBar.ButtonData.NO);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, buttonTypeOpen, buttonTypeSave);
        alert.setResizable(true);
        alert.setTitle(ClientSingleton.getInstance().getPackageName());
        // showAndWait blocks, so this method must run on the JavaFX application thread.
        alert.showAndWait();
        // Any result other than the two buttons is reported as null.
        if (alert.getResult() != buttonTypeOpen && alert.getResult() != buttonTypeSave)
            return null;

        return alert.getResult();
    }

    /**
     * Determines the file system location of the specified resource and throws Exception if fails
     */
    public static String getResourceUrl(final Class loaderClass, final String resourceName) {
        // A name without a leading slash resolves relative to the package of loaderClass. The
        // result is a URL string, such as a jar: or file: URL, not a plain path.
        final URL resourceUrl = loaderClass.getResource(resourceName);
        if (resourceUrl == null)
            throw new NullPointerException(("Can't find resource " + resourceName +
                    " in package " + loaderClass.getPackage().toString()));

        return resourceUrl.toExternalForm();
    }

    /**
     * Compares each textflow substring with the searchText and highlights the match
     *  if found with specific colour. Non matching substrings will be reset to the
     *  default color. If the searchText doesn't contain or is shorter as 3 characters
     *  the font color is set according to the current application settings.
     * @param textFlow the the textflow with the text to check.
     * @param text the whole text string.
     * @param searchText the search string (length >= 3 characters).
     * @param isHovered a flag to indicate if the textflow is currently the mouse cursor
     *                 hovered some color settings are more appropriate.
     */
    public static void bind(final TextFlow textFlow,
                            final String text,
                            final String searchText,
                            final boolean isHovered) {

        // searchText must not be null. Only the length check trims it; the contains test uses it
        // as given. Text that is too short or has no match leaves the flow with a single themed
        // Text.
        if (searchText.trim().length() < 3 ||
                !text.toLowerCase().contains(searchText.toLowerCase())) {
            // This is applied later through runLater, so the flow is not yet replaced when bind
            // returns.
            setTextFont(textFlow, text, isHovered);
            return;
        }
        
        textFlow.getChildren().clear();

        // The pieces alternate between non-matching text and matches, keeping the original case.
        List<String> pieces = getIndexes(text, searchText);

        for (String str:pieces){
            Text title=new Text(str);
            textFlow.getChildren().addAll(title);
        }

        textFlow.getChildrenUnmodifiable().forEach(n->{
            Text t = (Text)n;
            // Any piece containing the search text, compared case-insensitively, is highlighted;
            // the rest get the themed font.
            if(t.getText().toLowerCase().contains(searchText.toLowerCase()))
                t.setFill(Color.rgb(102, 0, 51));
            else
                setStyledTextFont(t, isHovered);
        });
    }

    private static void setTextFont(final TextFlow textFlow,
                                    final String text,
                                    final boolean isHovered) {
        ClientSingleton.getInstance().runLater(()-> {
            final Text templateText = new Text(text);
            templateText.setTextAlignment(TextAlignment.LEFT);
            setStyledTextFont(templateText, isHovered);
            textFlow.getChildren().clear();
            textFlow.getChildren().addAll(templateText);
        });
    }

    /**
     * Set the themed font style to the specified text object.
     * @param text the text object to set the font to.
     * @param isHoovered indicates whether the mouse actual hovered the object.
     */
    public static void setStyledTextFont(final Text text, final boolean isHoovered) {
        final Font currentFont = ClientSingleton.getInstance().getCurrentFont();
        // Converts the AWT font from the settings into a JavaFX font with the same family, weight,
        // posture and point size.
        final FontWeight weight = currentFont.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
        final FontPosture posture = currentFont.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;
        final int size = currentFont.getSize();
        final String family = currentFont.getFamily();
        final javafx.scene.text.Font font = javafx.scene.text.Font.font(family, weight, posture, size);
        // Both prefixes are needed because "https:" does not contain "http:".
        final boolean isLink = text.getText().contains("http:") || text.getText().contains("https:");
        // Hover takes precedence and gives white; otherwise links are blue and other text is grey.
        text.setFill(isHoovered ? new Color(1, 1, 1, 1) :
                !isLink ? new Color(0.4, 0.4, 0.4, 1) : Color.rgb(51, 51, 255));
        text.setUnderline(isLink);
        text.setFont(font);
    }

    /**
     * Find the set of indexes of all occurrences of search String and splits the text String at matching positions.
     * @param text the text to parse with the search String.
     * @param search the search string to find in the parsed text.
     * @return the list of substrings of the text split at the matching positions.
     */
    public static List getIndexes(final String text, final String search){
        List<Integer> indexes=new ArrayList<>();
        List<String>  strs=new ArrayList<>();
        int index=0;

        // Each match records its start and end. index advances by the match length, so
        // overlapping matches are not recorded.
        while ((index = text.toLowerCase().indexOf(search.toLowerCase(), index)) >= 0) {
            indexes.add(index);
            indexes.add(index+search.length());
            index += search.length();
        }

        // A leading piece starting at 0 is added unless the first match is already at 0. With no
        // match, the whole text is returned as one element.
        if (!indexes.isEmpty() && indexes.get(0) != 0) {
            indexes.add(0, 0);
        } else if (indexes.isEmpty()){
            strs.add(text);
            return strs;
        }

        // For example, "abcXYZabc" with "xyz" gives indexes [0,3,6] and the pieces "abc", "XYZ",
        // "abc". A match at the very end adds an empty last piece, and adjacent matches add an
        // empty piece between them.
        for (int i = 0; i < indexes.size(); i++) {
            final int start = indexes.get(i);
            int end = -1;

            if(i+1==indexes.size())
                end = text.length();
            else
                end = indexes.get(i+1);

            // A start larger than its end would make substring throw, and that piece is dropped.
            try {
                strs.add(text.substring(start, end));
            } catch (StringIndexOutOfBoundsException e) {
            }
        }
        return strs;
    }

    /**
     * Finds and extracts the links contained in the paramter {@code mContent}
     * that start with http, https, ftp, gopher, telnet or file.
     * @param mContent The plain text.
     * @return a List of String-Integer-Integer objects containing the href string and its
     *          start and end index in the plain text.
     */
    public static List<ThreeObjects<String, Integer, Integer>> bindLink(final String mContent) {
        List<ThreeObjects<String, Integer, Integer>> containedUrls = new ArrayList<>();
        String urlRegex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$~_?\\+\\-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(mContent);

        while (urlMatcher.find()) {
            // end is exclusive, so mContent.substring(start, end) equals the matched text.
            int start = urlMatcher.start(0);
            int end = urlMatcher.end(0);
            String url = mContent.substring(start, end);
            containedUrls.add(new ThreeObjects<>(url, start, end));
        }

        return containedUrls;
    }

    /**
     * Fills an ArrayList<StyledWord> with the list of extracted links including the
     *  position, href string and the first and last index in the parsed String.
     * @param mContent the String to parse for a link.
     * @return a list of StyledWord objects with the links detected in the parsed text.
     */
    public static ArrayList<StyledWord> getLinks(final String mContent){
        ArrayList<StyledWord>               urls = new ArrayList<>();
        List<ThreeObjects<String, Integer, Integer>>    list = bindLink(mContent);

        list.forEach(url-> {
            // ThreeObjects holds (url, start, end), while StyledWord takes (start, end, url).
            urls.add(new StyledWord(url.getSecond(), url.getThird(), url.getFirst()));
        });
        return urls;
    }

    /**
     * From not original camera JPG file names (e.g. jpg.jpg.jpg ...) determine the
     *  original file name and sets it as the file info content.
     * @param fileInfo the file info object related to the JPG file.
     * @return true if an original image file name was determined and set, otherwise false.
     */
    public static boolean setOriginalFileName(final FileInfo fileInfo) {
        if (!fileInfo.isImage())
            return false;

        String fileName = fileInfo.getFileName();
        if (fileName == null || !fileName.toLowerCase().endsWith(".jpg"))
            return false;

        // For example, "holiday.jpg.jpg" loses its last ".jpg" and becomes "holiday.jpg", which is
        // kept only if "jpg" is listed in FileInfo.IMAGE.
        int index = fileName.toLowerCase().lastIndexOf(".jpg");
        if (index == -1)
            return false;

        // The stored name is lowercased, so "IMG.PNG.JPG" becomes "img.png".
        fileName = fileName.toLowerCase().substring(0, index);
        boolean isImage = false;
        String[] suffixes = FileInfo.IMAGE;

        for(int i=0; i < suffixes.length; i++)
        {
            // A dot is prefixed before comparing, so the FileInfo.IMAGE entries are matched
            // without a leading dot.
            final String suffix = "." + suffixes[i];
            if (fileName.endsWith(suffix)) {
                isImage = true;
                break;
            }
        }

        if (!isImage)
            return false;

        // Only the content is replaced; the type is passed through unchanged.
        fileInfo.setContent(fileName, fileInfo.getType());

        ClientSingleton.toLog("setOriginalFileName", "file name = " + fileInfo.getContent());
        return true;
    }
}
