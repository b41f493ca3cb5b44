/*
 * Builds JavaFX CSS for nodes from the active light or dark theme and applies it, either inline
 * through setStyle or as a stylesheet entry. Each apply method looks up colors by key for the
 * current ThemeType through ClientSingleton.getStyleValue, fills them into a %s template with
 * formatedString, and passes the result on. The larger templates arrive through the setCSS_
 * setters and must be set before any apply method reads them, because String.format cannot format
 * a null template. addStylesheets adds the CSS text directly, or writes it to a temporary
 * fx-theme- file and adds that file's URL when ClientSingleton reports Java 11. Font sizes carry
 * the unit from getFontResolution, which defaults to pt.
 */
package net.calrora.client.connector.theme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;

import org.fxmisc.flowless.VirtualFlow;

/**
 * Single shared instance: the private constructor means the only Theme is the one getInstance
 * creates, so the theme property and the injected templates are held once for the whole client.
 */
public class Theme {

    /**
     * Holds the lazily created instance returned by getInstance and by setTheme.
     */
    private static Theme themeClass;

    public boolean isDarkTheme() {
        return getTheme() == Theme.ThemeType.DARK;
    }

    public enum ThemeType {
        LIGHT, DARK
    }

    private Theme() {
    }

    /**
     * Extra-color codes for the Labeled and Text overloads of applyTo; they override the looked-up
     * color with a fixed one, and WITHOUT_EXTRA_COLOR keeps the looked-up color.
     */
    public static int WITHOUT_EXTRA_COLOR = -1;
    public static int WHITE_EXTRA_COLOR = 0;
    public static int RED_EXTRA_COLOR = 1;
    public static int NOT_ENABLED_COLOR = 2;

    /**
     * Text-area type codes for applyTextAreaTo; ALERT_TEXT_AREA shares the value 2 with
     * NOT_ENABLED_COLOR, which causes no clash because each set is only compared inside its own
     * method.
     */
    public static int ALERT_TEXT_AREA = 2;
    public static int INCOMING_TEXT_AREA = 3;
    public static int OUTGOING_TEXT_AREA = 4;
    public static int REPLY_TEXT_AREA = 5;
    public static int COMMENT_TEXT_AREA = 6;
    public static int WHITE_TEXT_AREA = 7;
    public static int PROFILE_TEXT_AREA = 8;

    /**
     * Mode codes for applyCallPaneTo; any mode other than 9 to 12 falls through to the transfer
     * style.
     */
    public static int CALL_LINE_BACKGROUND = 9;
    public static int CALL_CHAT_LINE_BACKGROUND = 10;
    public static int CALL_PANE_HOLD_BACKGROUND = 11;
    public static int CALL_NOTIFICATION_BACKGROUND = 12;
    public static int CALL_TRANSFER_BACKGROUND = 13;

    /**
     * Color-mode codes for applyRoundedBackgroundTo and applyNotificationPaneTo callers.
     */
    public static int NOTIFICATION_BACKGROUND = 14;
    public static int WITH_BASE_COLOR = 15;
    public static int WITH_SECOND_BASE_COLOR = 16;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Theme getInstance() {
        if (themeClass == null) {
            themeClass = new Theme();
        }

        return themeClass;
    }

    /**
     * Remembers the last base-color template applied by applyTo(Scene) or applyTo(BASE_COLOR,
     * Pane), so the next call can remove it before adding a new one; both methods share this one
     * field, so it only holds the most recent of them.
     */
    private String CURRENT_TEMPLATE = "";

    /**
     * Injected CSS templates with %s slots; each apply method passes as many values as its
     * template has slots, in a fixed order, so a template change must keep the slot count and
     * order.
     */
    private String CSS_TEMPLATE;
    private String CSS_SLIDER_BAR;
    private String CSS_PROGRESS_BAR;
    private String CSS_VIRTUALIZED_SCROLL;
    private String CSS_SCROLL_PANE;
    private String CSS_CONTEXT_MENU;
    private String CSS_ALERT_TEXT_AREA;
    private String CSS_TEXT_AREA;
    private String CSS_PROFILES_PANE;
    private String CSS_KEY_TEMPLATE;
    private String CSS_NOTIFICATION_BACKGROUND;

    public void setCSS_TEMPLATE(String CSS_TEMPLATE) {
        this.CSS_TEMPLATE = CSS_TEMPLATE;
    }

    public void setCSS_SLIDER_BAR(String CSS_SLIDER_BAR) {
        this.CSS_SLIDER_BAR = CSS_SLIDER_BAR;
    }

    public void setCSS_PROGRESS_BAR(String CSS_PROGRESS_BAR) {
        this.CSS_PROGRESS_BAR = CSS_PROGRESS_BAR;
    }

    public void setCSS_VIRTUALIZED_SCROLL(String CSS_VIRTUALIZED_SCROLL) {
        this.CSS_VIRTUALIZED_SCROLL = CSS_VIRTUALIZED_SCROLL;
    }

    public void setCSS_SCROLL_PANE(String CSS_SCROLL_PANE) {
        this.CSS_SCROLL_PANE = CSS_SCROLL_PANE;
    }

    /**
     * Swaps the literal Arial font declaration for the client's default family; the text must
     * match exactly, including quotes and semicolon, or the template is stored unchanged, and a
     * null argument throws a NullPointerException.
     */
    public void setCSS_CONTEXT_MENU(String CSS_CONTEXT_MENU) {
        this.CSS_CONTEXT_MENU = CSS_CONTEXT_MENU.replace("-fx-font-family: \"Arial\";","-fx-font-family: "+ Constants.DEFAULT_FONT_FAMILY + ";");
    }

    public void setCSS_ALERT_TEXT_AREA(String CSS_ALERT_TEXT_AREA) {
        this.CSS_ALERT_TEXT_AREA = CSS_ALERT_TEXT_AREA;
    }

    public void setCSS_TEXT_AREA(String CSS_TEXT_AREA) {
        this.CSS_TEXT_AREA = CSS_TEXT_AREA;
    }

    public void setCSS_PROFILES_PANE(String CSS_PROFILES_PANE) {
        this.CSS_PROFILES_PANE = CSS_PROFILES_PANE;
    }

    public void setCSS_KEY_TEMPLATE(String CSS_KEY_TEMPLATE) {
        this.CSS_KEY_TEMPLATE = CSS_KEY_TEMPLATE;
    }

    public void setCSS_NOTIFICATION_BACKGROUND(String CSS_NOTIFICATION_BACKGROUND) {
        this.CSS_NOTIFICATION_BACKGROUND = CSS_NOTIFICATION_BACKGROUND;
    }

    /**
     * Font sizes are built as number plus unit, so with the default unit this yields
     * -fx-font-size: 12pt and with px it yields 12px; the single %s is the text color.
     */
    private String getCSS_LOGIN_LABELS_TEXT_FILL() {
        return "-fx-text-fill: %s;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";-fx-font-size: 12"+ getFontResolution() +";-fx-line-height: 1.19;-fx-background-color: transparent;";
    }

    private String getCSS_CHAT_MESSAGES_TEXT_FILL() {
        return "-fx-text-fill: %s;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";-fx-font-size: 14" +getFontResolution() +";-fx-line-height: 1.19;-fx-background-color: transparent;";
    }

    private String getCSS_TAB_LABEL_TEXT_FILL() {
        return "-fx-text-fill: %s;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";-fx-font-size: 12"+ getFontResolution()+";-fx-line-height: 1.19;-fx-background-color: transparent;";
    }

    private String getCSS_CHAT_HEADER_TEXT_FILL() {
        return "-fx-font-size: 12"+getFontResolution()+";-fx-line-height: 1.19;-fx-text-fill: %s;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";";
    }

    private String getCSS_CHAT_PLAYER_TEXT_FILL() {
        return "-fx-text-fill: %s;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";-fx-font-size: 12"+ getFontResolution()+";-fx-line-height: 1.19;-fx-background-color: transparent;";
    }

    private String getCSS_TAB_CELL_TEXT_FILL() {
        return "-fx-font-size: 14"+getFontResolution()+";-fx-line-height: 1.19;-fx-text-fill: %s;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";";
    }

    private String getCSS_SUBJECTS_TEXT_FILL() {
        return "-fx-font-size: 12"+getFontResolution()+";-fx-line-height: 1.19;-fx-text-fill: %s;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";";
    }

    /**
     * Same background as the tab cell template but with the menu cell radius, chosen by
     * applyTabCellTo when isTabMenu is true.
     */
    private String getCSS_TAB_MENU_SELECTED_CELL() {
        return "-fx-background-color: %s; -fx-border-radius: "+Constants.TAB_MENU_SELECTED_CELL_RADIUS+";-fx-background-radius: " + Constants.TAB_MENU_SELECTED_CELL_RADIUS+ ";";
    }

    private String getCSS_TAB_SELECTED_CELL() {
        return "-fx-background-color: %s; -fx-border-radius: "+Constants.TAB_SELECTED_CELL_RADIUS+";-fx-background-radius: " + Constants.TAB_SELECTED_CELL_RADIUS+ ";";
    }
    /**
     * Search-cell variant used by applyTabCellTo(Region, boolean): fixed 10 radius, 2 padding on
     * every side and a hand cursor.
     */
    private final String CSS_TAB_SELECTED_CELL_SEARCH = "-fx-background-color: %s;-fx-padding:2 2 2 2;-fx-border-radius: 10 10 10 10;-fx-background-radius: 10 10 10 10;-fx-cursor:hand";

    private String getCSS_TAB_CELL_DATE_TEXT_FILL() {
        return "-fx-font-size: 12"+getFontResolution()+";-fx-line-height: 1.19;-fx-text-fill: %s;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";";
    }

    private String getCSS_TAB_TITLE_TEXT_FILL() {
        return "-fx-text-fill: %s;-fx-font-size: 14"+getFontResolution()+";-fx-font-weight: bold;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";";
    }

    private String getCSS_TITLE_TEXT_FILL() {
        return getCSS_TITLE_TEXT_FILL(14, true);
    }

    /**
     * Public so callers can pick size and weight; for example (18, true) gives -fx-font-size: 18pt
     * with bold, while isBold false gives weight 600 rather than normal.
     */
    public String getCSS_TITLE_TEXT_FILL(int textSize, boolean isBold) {
        return "-fx-text-fill: %s;-fx-font-size: " + textSize+getFontResolution() + ";-fx-font-weight: " + (isBold?"bold":"600") + ";-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";";
    }

    private String getCSS_CALLS_DATE_TEXT_FILL() {
        // Two slots: the first is the label background, the second its text color.
        return "-fx-background-color:%s; -fx-text-fill: %s; -fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";-fx-font-size: 12"+getFontResolution()+";-fx-line-height: 1.19;-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";";
    }

    private String getCSS_EDIT_TEXT() {
        // Two slots: background color, then border color; the edit box radius applies to both
        // border and background.
        return "-fx-background-color:%s;-fx-border-color: %s;-fx-border-radius: " + Constants.EDIT_TEXT_RADIUS + ";-fx-background-radius: " + Constants.EDIT_TEXT_RADIUS + ";-fx-background-insets: 0,1,2,3,0;-fx-border-width: 1;";
    }

    private String getCSS_LOGIN_BUTTON() {
        return "-fx-background-color:%s;-fx-text-fill: %s;-fx-border-radius: " + Constants.BUTTON_RADIUS + ";-fx-background-radius: " + Constants.BUTTON_RADIUS + ";-fx-background-insets: 2;-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";-fx-font-size: 18"+getFontResolution()+";-fx-font-weight: 500;";
    }

    /**
     * Clears padding, insets, border and background so only the text color shows; the prompt text
     * color is fixed and does not follow the theme.
     */
    private final String CSS_TEXT_FILL_TEMPLATE = "-fx-text-fill:%s;-fx-prompt-text-fill: #989898;-fx-padding:  0;-fx-border-insets:  0;-fx-background-insets: 0;-fx-background-color:transparent;-fx-border-width: 0 0 0 0;-fx-border-color: transparent;";
    private final String CSS_BACKGROUND_TEMPLATE = "-fx-background-color:%s;";

    private final String CSS_PROGRESS_TEMPLATE = "-fx-progress-color:%s;";

    private final String CSS_POPUP_WINDOWS = "-fx-background-color:%s;-fx-border-radius: " + Constants.POPUP_WINDOWS_RADIUS + ";-fx-background-radius: " + Constants.POPUP_WINDOWS_RADIUS+ ";-fx-background-insets: 4 4 4 4;-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.23), 8, 0, 0, 8);";

    private final String CSS_CHAT_TOP_AND_BOTTOM = "-fx-background-color: %s;-fx-border-radius: " + Constants.CHAT_TOP_AND_BOTTOM_RADIUS + ";-fx-background-radius: " + Constants.CHAT_TOP_AND_BOTTOM_RADIUS + ";";

    /**
     * Takes the same color twice, once for each non-transparent layer of the four-layer background
     * list.
     */
    private final String CSS_ROUNDED_PANE_BACKGROUND = "-fx-text-box-border: transparent;-fx-border-radius: " + Constants.ROUNDED_PANE_BACKGROUND_RADIUS + ";-fx-background-radius: " + Constants.ROUNDED_PANE_BACKGROUND_RADIUS +
            ";-fx-padding: 0;-fx-background-insets: 0;-fx-background-color: transparent, %s, transparent, %s;";

    private final String CSS_CALL_PANE_BACKGROUND = "-fx-background-color: %s;-fx-border-radius: " + Constants.CALL_PANE_BACKGROUND_RADIUS + ";-fx-background-radius: " + Constants.CALL_PANE_BACKGROUND_RADIUS + ";";
    private final String CSS_CALL_NOTIFICATION_BACKGROUND = "-fx-background-color:%s;-fx-border-radius: " + Constants.CALL_PANE_BACKGROUND_RADIUS + ";-fx-background-radius: " + Constants.CALL_PANE_BACKGROUND_RADIUS + ";-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.2), 12, 0.0, 0, 8);";

    /**
     * Leaves the top-left corner square and rounds the other three with the reply radius.
     */
    private final String CSS_CHAT_REPLY_MESSAGE_BACKGROUND = "-fx-background-color: %s;-fx-padding: 0;-fx-background-insets: 0;-fx-border-radius: 0 " + Constants.CHAT_REPLY_MESSAGE_BACKGROUND_RADIUS + " " + Constants.CHAT_REPLY_MESSAGE_BACKGROUND_RADIUS + "  " + Constants.CHAT_REPLY_MESSAGE_BACKGROUND_RADIUS + " ;" +
            "-fx-background-radius: 0 " + Constants.CHAT_REPLY_MESSAGE_BACKGROUND_RADIUS + "  " + Constants.CHAT_REPLY_MESSAGE_BACKGROUND_RADIUS + "  " + Constants.CHAT_REPLY_MESSAGE_BACKGROUND_RADIUS + ";";

    /**
     * Observable so listeners can react to theme switches; starts as LIGHT until setTheme is
     * called.
     */
    private final ObjectProperty<ThemeType> theme = new SimpleObjectProperty<ThemeType>(ThemeType.LIGHT);

    public ThemeType getTheme() {
        return this.theme.get();
    }

    public ObjectProperty<ThemeType> themeProperty() {
        return this.theme;
    }

    /**
     * Returns the shared instance so calls can be chained after changing the theme.
     */
    public Theme setTheme(ThemeType theme) {
        this.theme.set(theme);
        return themeClass;
    }

    /**
     * Drops the previously applied base template from the scene, rebuilds it with the current base
     * color in both slots and stores it for the next call.
     */
    public void applyTo(Scene scene) {
        scene.getStylesheets().removeAll(CURRENT_TEMPLATE);
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.BASE_COLOR);
        this.CURRENT_TEMPLATE = formatedString(CSS_TEMPLATE, color, color);
        addStylesheets(scene, this.CURRENT_TEMPLATE);
    }

    /**
     * Only the popup and call-notification keys do anything; both clear every stylesheet on the
     * scene first and then fill the main template with that key's color, and any other key leaves
     * the scene unchanged.
     */
    public void applyTo(String key, Scene scene){
        if (key.equals(Constants.POPUP_WINDOWS_BACKGROUND)) {
            scene.getStylesheets().clear();
            String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
            String css = formatedString(CSS_TEMPLATE, color, color);
            addStylesheets(scene, css);
        }
        else if(key.equals(Constants.CALL_NOTIFICATION_STYLE)) {
            scene.getStylesheets().clear();
            String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
            String css = formatedString(CSS_TEMPLATE, color, color);
            addStylesheets(scene, css);
        }
    }

    /**
     * Adds the profiles pane template with its background color as a stylesheet, so it stacks with
     * any stylesheets already on the pane.
     */
    public void applyProfilesPaneTo(Pane pane) {
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.PROFILES_PANE_BACKGROUND);
        String css = formatedString(CSS_PROFILES_PANE, color);
        addStylesheets(pane, css);
    }

    /**
     * Uses a fixed color that does not change with the theme.
     */
    public void applyTabCellLeftSessionTo(Pane pane){
        String color = "#dcdde0";
        String css = formatedString(getCSS_TAB_SELECTED_CELL(), color);
        pane.setStyle(css);
    }

    /**
     * Tab menu cells use the tabs selected color with the menu radius.
     */
    public void applyTabMenuCellTo(Pane pane, boolean isSelected) {
        applyTabCellTo(pane, isSelected, true, true);
    }

    public void applyTabCellTo(Pane pane, boolean isSelected) {
        applyTabCellTo(pane, isSelected, true);
    }

    public void applyTabCellTo(Pane pane, boolean isSelected, boolean isTabsCell) {
        applyTabCellTo(pane, isSelected, isTabsCell, false);
    }

    /**
     * Unselected cells get a transparent background; selected ones get the tabs or the contact
     * selected color depending on isTabsCell, and setStyle replaces any inline style already on
     * the pane.
     */
    public void applyTabCellTo(Pane pane, boolean isSelected, boolean isTabsCell, boolean isTabMenu) {
        String color = isSelected ? ClientSingleton.getInstance().getStyleValue(getTheme(), isTabsCell ? Constants.TABS_SELECTED_CELL : Constants.CONTACT_SELECTED_CELL) : "transparent";
        String css = formatedString(isTabMenu ? getCSS_TAB_MENU_SELECTED_CELL() : getCSS_TAB_SELECTED_CELL(), color);
        pane.setStyle(css);
    }

    /**
     * Selection wins over the active-line state: selected gives the contact selected color, active
     * and unselected gives the notification color, and neither gives transparent; the selected
     * lookup uses the getStyleValue overload without a theme argument.
     */
    public void applyContactCellTo(Pane pane, boolean isSelected, boolean isActiveLineContact) {
        String color = "transparent";
        if (isActiveLineContact && !isSelected) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.NOTIFICATION_STYLE);
        }
        if (isSelected) {
            color = ClientSingleton.getInstance().getStyleValue(Constants.CONTACT_SELECTED_CELL);
        }
        String css = formatedString(getCSS_TAB_SELECTED_CELL(), color);
        pane.setStyle(css);
    }

    public void applyTabCellTo(Region region, boolean isSelected) {
        String color = isSelected ? ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TABS_SELECTED_CELL) : "transparent";
        String css = formatedString(CSS_TAB_SELECTED_CELL_SEARCH, color);
        region.setStyle(css);
    }

    public void applyVirtualFlowTo(VirtualFlow virtualFlow) {
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.BASE_COLOR);
        String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
        // Five slots in the order base, base, text, base, text.
        String css = formatedString(this.CSS_VIRTUALIZED_SCROLL, color, color, color1, color, color1);
        virtualFlow.setStyle(css);
    }

    public void applyTabTo(Pane pane, boolean isSelected) {
        // Selected tabs get a fixed dark or light color chosen by the theme rather than a
        // looked-up key.
        String color = isSelected ? (isDarkTheme() ? "#1e1e1e":"#424242") : "transparent";
        String css = formatedString(getCSS_TAB_SELECTED_CELL(), color);
        pane.setStyle(css);
    }

    /**
     * The caller supplies the background color directly, with no theme lookup.
     */
    public void applyReplyMessageTo(Pane pane, String color) {
        String css = formatedString(this.CSS_CHAT_REPLY_MESSAGE_BACKGROUND, color);
        pane.setStyle(css);
    }

    public void applyReplyMessageScrollTo(Pane pane, String color) {
        String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_REPLY_MESSAGE_TEXT_FILL);
        String color2 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
        // Background in slots 1, 2 and 4, the reply text color in slot 3 and the tab cell text
        // color in slot 5; added as a stylesheet, not an inline style.
        String css = formatedString(this.CSS_VIRTUALIZED_SCROLL, color, color, color1, color, color2);
        addStylesheets(pane, css);
    }

    /**
     * Dispatches on key: base color and scroll keys add stylesheets, popup, chat, reply and search
     * keys set inline styles, and any other key falls back to the key template plus a style class.
     */
    public void applyTo(String key, Pane pane) {
        if(key.equals(Constants.BASE_COLOR)) {
            pane.getStylesheets().removeAll(CURRENT_TEMPLATE);
            String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.BASE_COLOR);
            this.CURRENT_TEMPLATE = formatedString(CSS_TEMPLATE, color, color);
            addStylesheets(pane, this.CURRENT_TEMPLATE);
        } else if(key.equals(Constants.CONTEXT_MENU)) {
            String css = getContextMenuClass();
            addStylesheets(pane, css);
        } else if(key.equals(Constants.POPUP_WINDOWS_BACKGROUND) || key.equals(Constants.LOGIN_BACKGROUND_STYLE)) {
            // The login background key reuses the popup shape but with a transparent fill instead
            // of a looked-up color.
            String color = key.equals(Constants.LOGIN_BACKGROUND_STYLE) ? "transparent" : ClientSingleton.getInstance().getStyleValue(getTheme(), key);
            String css = formatedString(CSS_POPUP_WINDOWS, color);
            pane.setStyle(css);
        }  else {
            if(key.equals("editMessageVirtualizedScroll")
                    || key.equals(Constants.TABS_VIRTUALIZED_SCROLL)
                    || key.equals(Constants.PROFILE_VIRTUALIZED_SCROLL)
                    || key.equals(Constants.REPLY_VIRTUALIZED_SCROLL)
                    || key.equals(Constants.VIRTUALIZED_SCROLL)) {
                // Clears every stylesheet on the pane first so scroll styles do not pile up on
                // repeated calls.
                pane.getStylesheets().clear();
                String color = "";
                if(key.equals(Constants.TABS_VIRTUALIZED_SCROLL)) {
                    color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.BASE_COLOR);
                } else if(key.equals(Constants.PROFILE_VIRTUALIZED_SCROLL)) {
                    color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.SECOND_BASE_COLOR);
                } else if(key.equals("editMessageVirtualizedScroll")) {
                    color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND);
                } else if(key.equals(Constants.VIRTUALIZED_SCROLL)) {
                    color = "white";
                } else {
                    color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_REPLY_MESSAGE_BACKGROUND);
                }
                String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
                // Same five-slot order as applyVirtualFlowTo: background, background, text,
                // background, text.
                String css = formatedString(this.CSS_VIRTUALIZED_SCROLL, color, color, color1, color, color1);
                addStylesheets(pane, css);
            } else if(key.equals(Constants.CHAT_TOP_AND_BOTTOM_BACKGROUND)) {
                String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
                String css = formatedString(this.CSS_CHAT_TOP_AND_BOTTOM, color);
                pane.setStyle(css);
            } else if(key.equals(Constants.CHAT_REPLY_MESSAGE_BACKGROUND)) {
                String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
                String css = formatedString(CSS_CHAT_REPLY_MESSAGE_BACKGROUND, color);
                pane.setStyle(css);
            } else if(key.equals(Constants.TABS_SEARCH_BACKGROUND) || key.equals(Constants.SELECTED_LINE_STYLE)) {
                String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
                String css = formatedString(CSS_BACKGROUND_TEMPLATE, color);
                pane.setStyle(css);
            } else {
                String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
                // The key itself fills the first slot of the key template and the looked-up color
                // fills the next two; the key is then also added as a style class on the pane, and
                // each call adds it again.
                String css = formatedString(CSS_KEY_TEMPLATE, key, color, color);
                addStylesheets(pane, css);
                pane.getStyleClass().add(key);
            }
        }
    }

    private String getContextMenuClass() {
        return getContextMenuClass(false);
    }

    /**
     * Background is the base or second base color, the title text color fills slots 2 and 3, and a
     * fixed color chosen by theme fills slots 4 and 5.
     */
    private String getContextMenuClass(boolean isBaseColor) {

        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), isBaseColor ? Constants.BASE_COLOR : Constants.SECOND_BASE_COLOR);
        String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TABS_TITLE_TEXT_FILL);
        String color2 = isDarkTheme() ? "#595959" : "#d9e0ef";
        return formatedString(this.CSS_CONTEXT_MENU, color, color1, color1, color2, color2);
    }

    /**
     * Unlike the two-argument Pane overload, this clears the pane's stylesheets before adding the
     * context menu CSS, and it ignores every key other than the context menu.
     */
    public void applyTo(String key, Pane pane, boolean isBaseColor) {
        String css = "";
        if(key.equals(Constants.CONTEXT_MENU)) {
            pane.getStylesheets().clear();
            css = getContextMenuClass(isBaseColor);
            addStylesheets(pane, css);
        }
    }

    public void applyTo(String key, Control control) {
        applyTo(key, control, null);
    }

    /**
     * A null color means look it up by key; several branches below then replace that color with a
     * different lookup, so a caller-supplied color only takes effect for the text-fill, scroll,
     * slider, login edit and fallback branches.
     */
    public void applyTo(String key, Control control, String color) {
        String css = "";
        if(color == null) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
        }
        if(key.equals(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL)) {
            css = formatedString(this.CSS_TEXT_FILL_TEMPLATE, color);
            control.setStyle(css);
        } else if(key.equals(Constants.TAB_CELL_TEXT_FILL)) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
            css = formatedString(this.CSS_TEXT_FILL_TEMPLATE, color);
            control.setStyle(css);
        } else if(key.equals(Constants.SCROLL_PANE_STYLE) || key.equals(Constants.SCROLL_PANE_SECOND_STYLE)) {
            // Only reached if the lookup by key also gave null; the main scroll style then falls
            // back to the base color and the second style to the profiles pane background.
            if(color == null) {
                color = ClientSingleton.getInstance().getStyleValue(getTheme(), key.equals(Constants.SCROLL_PANE_STYLE) ? Constants.BASE_COLOR : Constants.PROFILES_PANE_BACKGROUND);
            }
            String color2 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
            // Seven slots: background, text, background, text, then background three times.
            css = formatedString(this.CSS_SCROLL_PANE, color, color2, color, color2, color, color, color);
            addStylesheets(control, css);
        } else if(key.equals(Constants.CONTEXT_MENU)) {
            css = getContextMenuClass();
            addStylesheets(control, css);
        }
        else if(key.equals(Constants.PROGRESS_BAR_STYLE)) {
            // Always uses the progress indicator color, three times, whatever color was passed or
            // looked up.
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.PROGRESS_INDICATOR_STYLE);
            css = formatedString(this.CSS_PROGRESS_BAR, color, color, color);
            addStylesheets(control, css);
        }
        else if(key.equals(Constants.SLIDER_BAR_STYLE)) {
            String indicatorColor = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.PROGRESS_INDICATOR_STYLE);
            // The fixed track color applies only when both the argument and the lookup by key gave
            // null.
            if(color == null) {
                color = "#f1f2f5";
            }
            css = formatedString(CSS_SLIDER_BAR, indicatorColor, color);
            addStylesheets(control, css);
        } else if(key.equals(Constants.LOGIN_TEXT_EDIT_STYLE)) {
            String colorT = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.LOGIN_LABEL_TEXT_FILL);
            String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.LOGIN_TEXT_EDIT_BORDER_STYLE);
            // Joins the edit box style (background by key, border by its own key) with the tab
            // cell text style in the login label color, then appends a fixed prompt color and 12
            // of left padding.
            css = formatedString(getCSS_EDIT_TEXT(), color, color1) + formatedString(getCSS_TAB_CELL_TEXT_FILL(), colorT) + "-fx-prompt-text-fill: #6C7278;-fx-padding: 0 0 0 12;";
            control.setStyle(css);
        } else {
            // The progress indicator key sets the progress color; every other key gets a plain
            // background color.
            if(key.equals(Constants.PROGRESS_INDICATOR_STYLE)) {
                css = formatedString(CSS_PROGRESS_TEMPLATE, color);
            } else {
                css = formatedString(CSS_BACKGROUND_TEMPLATE, color);
            }
            control.setStyle(css);
        }
    }

    /**
     * Keeps the background looked up by key but forces both border and text to a fixed red.
     */
    public void applyToErrorStyle(String key, Control control){
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
        String colorT = "#e65d5d";
        String color1 = "#e65d5d";
        String css = formatedString(getCSS_EDIT_TEXT(), color, color1) + formatedString(getCSS_TAB_CELL_TEXT_FILL(), colorT);
        control.setStyle(css);
    }

    /**
     * Context menu styling is added as a stylesheet; any other key sets the button's background
     * through its own setter.
     */
    public void applyTo(String key, ImageButton imageButton) {
        if(key.equals(Constants.CONTEXT_MENU)) {
            String css = getContextMenuClass();
            addStylesheets(imageButton, css);
        } else {
            String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
            imageButton.setBackgroundColor(color);
        }
    }

    public void applyTo(String key, Labeled label) {
        applyTo(key, label, WITHOUT_EXTRA_COLOR);
    }

    /**
     * Only the chat date key builds CSS; for any other key the style is set to an empty string,
     * which clears the label's inline style, and a null color is written into the CSS as the text
     * null.
     */
    public void applyTo(String key, Labeled label, String color) {
        String css = "";

        if(key.equals(Constants.CHAT_DATE_LABEL_STYLE)) {
            String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_DATE_LABEL_TEXT_FILL);
            css = formatedString(getCSS_CALLS_DATE_TEXT_FILL(), color, color1);
        }

        label.setStyle(css);
    }

    /**
     * The color is looked up by key and then overridden by extraColor: 0 gives white, 1 gives red,
     * 2 gives a fixed disabled color, and -1 keeps the lookup. Several branches below replace it
     * again with another lookup, which discards the override.
     */
    public void applyTo(String key, Labeled label, int extraColor) {
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
        if(extraColor == WHITE_EXTRA_COLOR) {
            color = "#ffffff";
        } else if(extraColor == RED_EXTRA_COLOR) {
            color = "#e65d5d";
        } else if(extraColor == NOT_ENABLED_COLOR) {
            color = "#78788029";
        }
        String css = "";
        if(key.equals(Constants.TAB_CELL_TEXT_FILL) || key.equals(Constants.BLUE_DEFAULT_COLOR)) {
            css = formatedString(getCSS_TAB_CELL_TEXT_FILL(), color);
        } else if(key.equals(Constants.CHAT_CELL_HEADER_TEXT_FILL)) {
            css = formatedString(getCSS_CHAT_HEADER_TEXT_FILL(), color);
        } else if(key.equals(Constants.TAB_CELL_DATE_TEXT_FILL)) {
            // With any extra color the override is kept; with WITHOUT_EXTRA_COLOR the date uses
            // the tab cell text color instead of the date key's own value, so -1 gives that text
            // color and 1 gives red.
            color = extraColor != WITHOUT_EXTRA_COLOR ? color : ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
            css = formatedString(getCSS_TAB_CELL_DATE_TEXT_FILL(), color);
        } else if(key.equals(Constants.TABS_TITLE_TEXT_FILL)) {
            css = formatedString(getCSS_TAB_TITLE_TEXT_FILL(), color);
        } else if(key.equals(Constants.TITLE_TEXT_FILL)) {
            // The title key borrows the tabs title color and the 14, bold variant.
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TABS_TITLE_TEXT_FILL);
            css = formatedString(getCSS_TITLE_TEXT_FILL(), color);
        } else if(key.equals(Constants.LOGIN_BIG_TITLE_TEXT_FILL)) {
            // Both login title sizes take the login label color; big is 18 and bold, medium is 14
            // with weight 600.
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.LOGIN_LABEL_TEXT_FILL);
            css = formatedString(getCSS_TITLE_TEXT_FILL(18, true), color);
        } else if(key.equals(Constants.LOGIN_MEDIUM_LABEL_TEXT_FILL)) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.LOGIN_LABEL_TEXT_FILL);
            css = formatedString(getCSS_TITLE_TEXT_FILL(14, false), color);
        }
        else if(key.equals(Constants.CHAT_DATE_LABEL_STYLE)) {
            String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_DATE_LABEL_TEXT_FILL);
            // The looked-up or overridden color becomes the background and the date text color is
            // looked up separately.
            css = formatedString(getCSS_CALLS_DATE_TEXT_FILL(), color, color1);
        } else if(key.equals(Constants.LOGIN_LABEL_TEXT_FILL)) {
            css = formatedString(getCSS_LOGIN_LABELS_TEXT_FILL(), color);
        } else if(key.equals(Constants.LOGIN_BUTTON_BACKGROUND_STYLE)) {
            String color1 = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.LOGIN_BUTTON_TEXT_FILL);
            css = formatedString(getCSS_LOGIN_BUTTON(), color, color1);
        } else if(key.equals(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL)) {
            css = formatedString(this.CSS_TEXT_FILL_TEMPLATE, color);
        } else if(key.equals(Constants.CHAT_MESSAGE_TEXT_FILL)) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
            css = formatedString(getCSS_CHAT_MESSAGES_TEXT_FILL(), color);
        } else if(key.equals(Constants.CHAT_PLAYER_TEXT_FIELD)) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
            css = formatedString(getCSS_CHAT_PLAYER_TEXT_FILL(), color);
        } else if(key.equals(Constants.SELECTED_TAB_LABEL_STYLE) || key.equals(Constants.UNSELECTED_TAB_LABEL_STYLE)) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
            css = formatedString(getCSS_TAB_LABEL_TEXT_FILL(), color);
        } else if(key.equals(Constants.SUBJECT_TEXT_FILL)) {
            // Subjects keep the white or red override but re-look up their own color otherwise, so
            // NOT_ENABLED_COLOR has no effect here: extraColor 2 ends with the key's color, not
            // the disabled one.
            if(extraColor != WHITE_EXTRA_COLOR && extraColor != RED_EXTRA_COLOR) {
                color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
            }
            css = formatedString(getCSS_SUBJECTS_TEXT_FILL(), color);
        } else {
            // Unmatched keys set the color as a background rather than a text fill.
            css = formatedString(CSS_BACKGROUND_TEMPLATE, color);
        }

        label.setStyle(css);
    }

    public void applyTo(String key, Text label) {
        applyTo(key, label, WITHOUT_EXTRA_COLOR);
    }

    /**
     * Only the white and red codes override the lookup here; NOT_ENABLED_COLOR keeps the key's
     * color, and every key uses the tab cell text template.
     */
    public void applyTo(String key, Text label, int extraColor) {
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), key);
        if(extraColor == WHITE_EXTRA_COLOR) {
            color = "#ffffff";
        } else if(extraColor == RED_EXTRA_COLOR) {
            color = "#e65d5d";
        }
        String css = "";
        css = formatedString(getCSS_TAB_CELL_TEXT_FILL(), color);
        label.setStyle(css);
    }

    /**
     * The alert type fills its template as text, popup background six times, text; every other
     * type fills the text-area template as text, background four times, text, background twice. An
     * unknown type leaves the background as an empty string.
     */
    public void applyTextAreaTo(int themeTextAreaType, TextArea textArea) {
        String color = "";
        String textFill = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.TAB_CELL_TEXT_FILL);
        String css = "";
        if(themeTextAreaType == ALERT_TEXT_AREA) {
            color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.POPUP_WINDOWS_BACKGROUND);
            css = formatedString(this.CSS_ALERT_TEXT_AREA, textFill, color, color, color, color, color, color, textFill);
        } else {
            if(themeTextAreaType == INCOMING_TEXT_AREA) {
                color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_INCOMING_MESSAGE_BACKGROUND);
            } else if(themeTextAreaType == OUTGOING_TEXT_AREA) {
                color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_OUTGOING_MESSAGE_BACKGROUND);
            } else if(themeTextAreaType == REPLY_TEXT_AREA) {
                color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_REPLY_MESSAGE_BACKGROUND);
            } else if(themeTextAreaType == COMMENT_TEXT_AREA) {
                color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CHAT_COMMENT_MESSAGE_BACKGROUND);
                // Comment bubbles swap the text color for the fixed comment color from
                // getCommentTextFill.
                textFill = getCommentTextFill(true);
            } else if(themeTextAreaType == WHITE_TEXT_AREA) {
                color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.BASE_COLOR);
            } else if(themeTextAreaType == PROFILE_TEXT_AREA) {
                color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.SECOND_BASE_COLOR);
            }
            css = formatedString(this.CSS_TEXT_AREA, textFill, color, color, color, color, textFill, color, color);
        }
        // Clears earlier stylesheets so re-styling a text area replaces, rather than adds to, its
        // previous look.
        textArea.getStylesheets().clear();
        addStylesheets(textArea, css);
    }

    /**
     * Line, chat line and hold modes use the plain rounded call background; notification mode and
     * every other mode use the template with a drop shadow, the latter taking the transfer color.
     */
    public void applyCallPaneTo(int mode, Pane pane) {
        String css = "";
        if(mode == CALL_LINE_BACKGROUND) {
            String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_LINE_STYLE);
            css = formatedString(this.CSS_CALL_PANE_BACKGROUND, color);
        } else if(mode == CALL_CHAT_LINE_BACKGROUND) {
            String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_CHAT_LINE_STYLE);
            css = formatedString(this.CSS_CALL_PANE_BACKGROUND, color);
        } else if(mode == CALL_PANE_HOLD_BACKGROUND) {
            String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_HOLD_STYLE);
            css = formatedString(this.CSS_CALL_PANE_BACKGROUND, color);
        } else if(mode == CALL_NOTIFICATION_BACKGROUND) {
            String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_NOTIFICATION_STYLE);
            css = formatedString(this.CSS_CALL_NOTIFICATION_BACKGROUND, color);
        } else {
            String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.CALL_TRANSFER_STYLE);
            css = formatedString(this.CSS_CALL_NOTIFICATION_BACKGROUND, color);
        }
        pane.setStyle(css);
    }

    public void applyNotificationPaneTo(Pane pane) {
        String color = ClientSingleton.getInstance().getStyleValue(getTheme(), Constants.NOTIFICATION_STYLE);
        // Two slots: the notification background and the current font color from MyStyledTextArea.
        String css = formatedString(this.CSS_NOTIFICATION_BACKGROUND, color, MyStyledTextArea.getFontColor());
        pane.getStylesheets().clear();
        addStylesheets(pane, css);
        // Adds root as a style class after clearing stylesheets, and each call adds it again.
        pane.getStyleClass().add("root");
    }

    /**
     * Uses the getStyleValue overload without a theme argument; any mode other than the two base
     * modes leaves both color slots empty.
     */
    public void applyRoundedBackgroundTo(int colorMode, Pane pane) {
        String color = "";
        if(colorMode == WITH_BASE_COLOR) {
            color = ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR);
        } else if(colorMode == WITH_SECOND_BASE_COLOR){
            color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
        }
        pane.setStyle(formatedString(CSS_ROUNDED_PANE_BACKGROUND, color, color));
    }

    public String getCommentTextFill(boolean isComment) {
        String color;

        if (isComment) {
            // Comment text uses a fixed color per theme; other text follows the styled text area's
            // font color.
            color = getInstance().isDarkTheme() ? "#1e1e1e" : "#252b40";
        } else {
            color = MyStyledTextArea.getFontColor();
        }

        return color;
    }

    /**
     * Thin wrapper over String.format: fewer values than %s slots throws
     * MissingFormatArgumentException, extra values are ignored, and a literal percent sign in a
     * template must be written as %%.
     */
    public String formatedString(String target, String... values) {
        return String.format(target, values);
    }

    /**
     * Three overloads share one rule: without Java 11 the CSS text itself is added to the
     * stylesheet list, with Java 11 it goes through a temporary file whose URL is added instead.
     */
    public void addStylesheets(Scene scene, String css) {
        if(!ClientSingleton.getInstance().isJavaVersion11()) {
            scene.getStylesheets().add(css);
        } else {
            writeTmpCss(scene, css);
        }
    }

    public void addStylesheets(Pane pane, String css) {
        if(!ClientSingleton.getInstance().isJavaVersion11()) {
            pane.getStylesheets().add(css);
        } else {
            writeTmpCss(pane, css);
        }
    }

    public void addStylesheets(Control control, String css) {
        if(!ClientSingleton.getInstance().isJavaVersion11()) {
            control.getStylesheets().add(css);
        } else {
            writeTmpCss(control, css);
        }
    }

    /**
     * If writing the file fails the exception is printed and the scene's stylesheets are left
     * untouched, since the failure happens before removeIf and add run.
     */
    private void writeTmpCss(Scene scene, String css) {
        try {
            Path cssPath = getPath(css);

            scene.getStylesheets().removeIf(path -> path.startsWith("fx-theme-"));
            // Stylesheet lists take URL strings, so the file path is converted to an external file
            // URL.
            scene.getStylesheets().add(cssPath.toUri().toURL().toExternalForm());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeTmpCss(Pane pane, String css) {
        try {
            Path cssPath = getPath(css);

            pane.getStylesheets().removeIf(path -> path.startsWith("fx-theme-"));
            pane.getStylesheets().add(cssPath.toUri().toURL().toExternalForm());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeTmpCss(Control control, String css) {
        try {
            Path cssPath = getPath(css);

            control.getStylesheets().removeIf(path -> path.startsWith("fx-theme-"));
            control.getStylesheets().add(cssPath.toUri().toURL().toExternalForm());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call creates a new file in the default temp directory with the fx-theme- prefix and
     * .css suffix, so files pile up across calls until the JVM exits normally and deleteOnExit
     * removes them.
     */
    private static Path getPath(String css) throws IOException {
        Path cssPath = Files.createTempFile("fx-theme-", ".css");

        Files.writeString(cssPath, css);
        cssPath.toFile().deleteOnExit();
        return cssPath;
    }

    /**
     * Returns the unit appended to every font size: pt unless the FONT_SIZE_RESOLUTION style is
     * present, in which case its value is used as is, and any exception during the lookup also
     * gives pt.
     */
    public static String getFontResolution() {
        try {
            AtomicReference<String> atomicReference = new AtomicReference<>("pt");
            ClientSingleton.getInstance().getStyle(Constants.FONT_SIZE_RESOLUTION).ifPresent(atomicReference::set);
            return atomicReference.get();
        } catch (Exception ex) {
            return "pt";
        }
    }

    /**
     * True only when the stored resolution is exactly px; an absent value, any other text or an
     * exception gives false.
     */
    public static boolean isFontResolutionInPX() {
        try {
            AtomicBoolean atomicReference = new AtomicBoolean(false);
            ClientSingleton.getInstance().getStyle(Constants.FONT_SIZE_RESOLUTION).ifPresent(s -> atomicReference.set("px".equals(s)));
            return atomicReference.get();
        } catch (Exception ex) {
            return false;
        }
    }
}
