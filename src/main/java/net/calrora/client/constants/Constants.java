/*
 * Holds app-wide values in one class: feature switches, sizes and corner radii for the JavaFX
 * layout, text sizes, and many strings used as notification, preference and style names. Final
 * fields are fixed, while the others are plain static fields that any code can reassign at run
 * time. Loading the class calls Theme.getInstance() once to pick colorForSmallFont, so the theme
 * must be usable by then.
 */
package net.calrora.client.constants;

import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;

public class Constants {

    /**
     * These two final switches are compile-time constants, so code testing them is fixed at build
     * time. The grouping, session and long-text switches below are not final and can be changed
     * while running.
     */
    public static final boolean IS_WITH_SPELL_CHECKING = true;
    public static final boolean IS_WITH_KEY_HOOK_BROADCAST = false;

    public static boolean IMAGE_GROUPING_ENABLED = true;
    public static boolean FILE_GROUPING_ENABLED = true;

    public static boolean JITSI_SESSION_ENABLED = true;

    public static final int LONG_TEXT_MAX_HEIGHT = 300;
    public static boolean LONG_TEXT_VIEWER_ENABLED = true;

    public static final int MIN_WORD_LEN = 3;

    /**
     * The value includes literal double quotes, so it can be placed straight into a CSS
     * font-family declaration as a quoted name.
     */
    public static String DEFAULT_FONT_FAMILY = "\"System\"";

    public static final String SWITCH_LABEL_TEXT_FILL = "#969aae";

    public static final String IGNORE_END_CALL = "ignoreEndCall";
    public static final String DISABLE_HIGHLIGHT_TO_CALL = "disableHighLightToCall";
    public static final String RELOAD_OBJECTS = "reloadObjects";

    /**
     * Theme modes are plain ints, 0 for white and 1 for dark. They are not final, so code that
     * compares against these fields sees any reassignment, while code that uses 0 and 1 directly
     * does not.
     */
    public static int WHITE_THEME_MODE = 0;
    public static int DARK_THEME_MODE = 1;

    /**
     * Corner radii range from 4 to 8 and are grouped by control. All are non-final, so a single
     * assignment changes the value seen by every later reader.
     */
    public static int SEARCH_TEXT_FIELD_RADIUS = 6;
    public static int TEXT_FIELD_RADIUS = 6;
    public static int BUTTON_RADIUS = 6;
    public static int EDIT_TEXT_RADIUS = 6;
    public static int MY_CHECKBOX_RADIUS = 6;
    public static int POPUP_WINDOWS_RADIUS = 8;
    public static int CHAT_TOP_AND_BOTTOM_RADIUS = 8;
    public static int ROUNDED_PANE_BACKGROUND_RADIUS = 8;
    public static int CALL_PANE_BACKGROUND_RADIUS = 8;
    public static int TAB_MENU_SELECTED_CELL_RADIUS = 4;
    public static int TAB_SELECTED_CELL_RADIUS = 8;
    public static int CHAT_REPLY_MESSAGE_BACKGROUND_RADIUS = 8;
    public static int CHAT_MESSAGE_BACKGROUND_RADIUS = 8;

    /**
     * Text sizes run from 12 to 18: small, small search and rich-text reply are 12, regular and
     * transcription are 14, rich text is 15, titles are 16 and big titles are 18.
     */
    public static final int REGULAR_TEXT_SIZE = 14;
    public static final int SMALL_TEXT_SIZE = 12;
    public static final int SMALL_SEARCH_TEXT_SIZE = 12;
    public static final int TRANSCRIPTION_TEXT_AREA_TEXT_SIZE = 14;
    public static final int BIG_TITLE_TEXT_SIZE = 18;
    public static final int TITLE_TEXT_SIZE = 16;
    public static final int RICH_TEXT_AREA_TEXT_SIZE = 15;
    public static final int RICH_TEXT_AREA_REPLY_TEXT_SIZE = 12;

    /**
     * Evaluated once, when the class is first loaded: in dark theme it takes
     * MyStyledTextArea.getFontColor(), otherwise the fixed "#646a7e". Switching theme later does
     * not recompute it unless some code assigns it again.
     */
    public static String colorForSmallFont =
            Theme.getInstance().isDarkTheme()
                    ? MyStyledTextArea.getFontColor()
                    : "#646a7e";

    public final static String PIN_CHAT = "PinChat";

    /**
     * The default window of 1230 by 728 is larger than the 880 by 600 minimum. SPLASH_WIDTH is
     * final, while the splash height and window sizes can be reassigned.
     */
    public static final double SPLASH_WIDTH = 340;
    public static double SPLASH_HEIGHT = 580;
    public static double WINDOW_WIDTH = 1230;
    public static double WINDOW_HEIGHT = 728;
    public static final double MIN_WIDTH = 880;
    public static final double MIN_HEIGHT = 600;

    public static final int RADIUS = 13;
    public static final int ROW_HEIGHT = 30;
    public static final int PADDING = 5;


    /**
     * The tabs pane is 10 wider than its elements, 310 against 300.
     */
    public static final float TABS_PANE_WIDTH = 310f;
    public static final float TABS_PANE_ELEMENTS_WIDTH = 300f;
    public static final int PROFILE_VIEW_WIDTH = 300;
    public static final float CHAT_MIN_WIDTH = 815f;
    public static final float TABS_MENU_PANE_WIDTH = 80f;
    /**
     * VIEW_MODE values tell the layout with the chat (0) apart from the one without it (1).
     */
    public static final int VIEW_MODE_WITH_CHAT = 0;
    public static final int VIEW_MODE_WITHOUT_CHAT = 1;
    /**
     * Both axes are -5000, far outside the default window size above; only the X value is final.
     */
    public static final double INVISIBLE_POSITION_X = -5000d;
    public static double INVISIBLE_POSITION_Y = -5000d;
    public static final int SHADOW_PADDING = 10;

    public static final int TEXT_LINE_HEIGHT = 26;
    public static final int LIST_ITEM_HEIGHT = 32;

    public static final int DATE_ITEM_HEIGHT = 40;
    /**
     * MAX_MESSAGE_WIDTH starts at MAX_MESSAGE_WIDTH_1 (400) and, being non-final, can be switched
     * to MAX_MESSAGE_WIDTH_2 (600); the other widths are fixed.
     */
    public static final int MAX_MESSAGE_WIDTH_1 = 400;
    public static final int MAX_MESSAGE_WIDTH_2 = 600;
    public static int MAX_MESSAGE_WIDTH = MAX_MESSAGE_WIDTH_1;
    public static final int SMALL_MESSAGE_WIDTH = 230;
    public static final int MAX_CALL_WIDTH = 300;
    public static final int SMALL_CALL_WIDTH = 230;
    public static final int HEADER_MAIN_PADDING = 12;
    public static final int IMAGE_BIG_SIZE = 277;
    public static final int IMAGE_SMALL_SIZE = 140;

    /**
     * Values in this block carry a dotted namespace, unlike DO_NOT_DISTURB_DURATION, whose value
     * is the same as its own name.
     */
    public static final String CHANGE_CAPTURING_STATE = "smile.uccproject.CHANGE_CAPTURING_STATE";
    public static final String REPLY_MESSAGE_INFO = "smile.uccproject.GET_REPLY_MESSAGE_INFO";
    public static final String FORWARD_MESSAGE_INFO = "smile.uccproject.GET_FORWARD_MESSAGE_INFO";
    public static final String STAGE_RESIZED = "smile.uccproject.RESIZE_PANE";
    public static final String DO_NOT_DISTURB_DURATION = "DO_NOT_DISTURB_DURATION";

    // Notifications
    public static final String LOG_OUT = "ON_LOGOUT";
    public static final String ON_ERROR_TEST = "ON_ERROR_TEST";
    public static final String LOAD_UPDATES = "Load_Updates";

    /**
     * Plain keys whose values mostly repeat the field name in lower or camel case. USER_NAME is
     * "username" and LOGIN is "login", so these are two separate keys.
     */
    public static final String DOMAIN = "domain";
    public static final String PROXY = "proxy";
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String USER_NAME = "username";
    public static final String AUTOLOGIN = "autologin";
    public static final String AUTOSTART = "autostart";
    public static final String ACCEPTED_CN_S = "acceptedCNs";
    public static final String LAST_FOCUS_STATE = "lastFocusState";
    public static final String CLEAR_CHAT_MESSAGE_PANE = "clearChatMessagePane";

    /**
     * These values begin with a dot, unlike the fully prefixed names in the same block such as
     * SHOW_POPUP. They are non-final, so reassigning one changes the name seen by every later
     * reader.
     */
    public static String OPEN_URL_IN_EB = ".open_Url_In_EB";
    public static String OPEN_CHAT_AFTER_ANSWER = ".open_Chat_After_Answer";
    public static String SAVE_CALL_RECORDS = ".Save_Call_Records";
    public static String SAVE_CALL_RECORDS_PATH = ".Save_Call_Records_PATH";
    public static String SHOW_POPUP = "smile.uccproject.SHOW_POPUP";
    public static String OPEN_SESSION = ".openSession";
    public static String OPEN_SESSION_MODE = ".openSessionMode";

    /**
     * Session opening modes are numbered 0 to 3: profile, profile editor, activity and call
     * history.
     */
    public static int OPEN_SESSION_WITH_PROFILE = 0;
    public static int OPEN_SESSION_WITH_PROFILE_EDITOR = 1;
    public static int OPEN_SESSION_WITH_ACTIVITY = 2;
    public static int OPEN_SESSION_WITH_CALL_HISTORY = 3;
    /**
     * The values are spelled as they stand, such as ".ocheckNewMessages" and
     * ".removeHidenMessage", and anything matching them must use exactly that spelling.
     */
    public static String CHECK_NEW_MESSAGES = ".ocheckNewMessages";
    public static String SET_NEW_MESSAGES = ".setNewMessages";
    public static String REMOVE_HIDEN_MESSAGE = ".removeHidenMessage";

    /**
     * SIP_CRENENTIAL_STATE's value ends in "SipCredencials" and must be matched exactly as
     * written.
     */
    public static String SIP_CRENENTIAL_STATE = "smile.uccproject.SipCredencials";
    public static String GROUP_REMOVED = "smile.uccproject.GroupRemoved";
    public static String GROUP_UPDATED = "smile.uccproject.GroupUpdated";
    public static String REPAINT_CHAT_MESSAGE = ".repaintChatMessage";
    public static String AUDIO_DEVICES_NOTIFICATION = ".audioDevicesNotification";

    public static final String IS_FAVORITE = "isFavorite";
    public static String SEARCH_CALLS_EXT = ".searchCallsExt";
    public static String SEARCH_SESSIONS_EXT = ".openSessionsExt";
    public static String OPEN_EMAIL_APP = ".openEmailApp";
    public static String OPEN_CALL_DETAILS = ".openCallDetails";
    public static String OPEN_CALL_ACTIVITY = ".openCallActivity";
    public static String PROFILE_UPDATED = ".profileUpdated";
    public static String OPEN_PROFILE = ".openProfile";
    public static String OPEN_PROFILE_EDITOR = ".openProfileEditor";
    public static String RESIZE_TABS_PANE = ".resizeTabsPane";
    public static String DISMISS_SHARE_DESKTOP = ".dismissShareDesktop";
    public static String SHARE_DESKTOP = ".shareDesktop";
    public static String EDIT_MESSAGE = ".editMessage";
    public static String MESSAGE_EDITED = ".messageEdited";
    public static String DO_NOT_DISTURB = ".doNotDisturb";
    /**
     * DO_NOT_DISTURB_ differs from DO_NOT_DISTURB only by its trailing underscore and maps to
     * ".doNotDisturbMute".
     */
    public static String DO_NOT_DISTURB_ = ".doNotDisturbMute";
    /**
     * CLOSE_SESSION's value is ".deleteSession", so the field name and the string differ.
     */
    public static String CLOSE_SESSION = ".deleteSession";
    public static String UPDATE_SESSIONS_LIST = ".updateSessionsList";
    public static String THROW_MESSAGE = ".throwMessage";
    public static String LAST_VISIBLE_SESSION = ".lastVisibleSession";
    public static String LAST_VISIBLE_TAB = ".lastVisibleTab";
    public static String FRAME_SIZE_CHANGED = ".frameSizeChanged";
    public static String START_VIDEO = ".startVideo";
    public static String STOP_VIDEO = ".stopVideo";

    /**
     * Prefix of the resources jar name: JarResources builds bin/res_<start name>.jar from it, so
     * changing it changes which jar is read.
     */
    public static String RESOURCES_PREFIX = "res_";

    /**
     * Style keys; in places the values differ from the field names, e.g. TABS_SEARCH_BACKGROUND is
     * "tabSearchBackground" and TAB_CELL_DATE_TEXT_FILL is "tabDateCellTextFill".
     */
    public static String BASE_COLOR = "baseColor";
    public static String SECOND_BASE_COLOR = "secondBaseColor";
    public static String FONT_SIZE_RESOLUTION = "fontSizeResolution";
    public static String POPUP_WINDOWS_BACKGROUND = "popupWindowsBackground";
    public static String SCROLL_PANE_STYLE = "scrollPaneStyle";
    public static String SCROLL_PANE_SECOND_STYLE = "scrollPaneSecondStyle";
    public static String CONTEXT_MENU = "myContextMenu";
    public static String PROFILES_PANE_BACKGROUND = "profilesPaneBackground";
    public static String VIRTUALIZED_SCROLL = "virtualizedScroll";
    public static String TABS_SEARCH_BACKGROUND = "tabSearchBackground";
    public static String TABS_VIRTUALIZED_SCROLL = "tabVirtualizedScroll";
    public static String SEARCH_VIRTUALIZED_SCROLL = "searchVirtualizedScroll";
    public static String PROFILE_VIRTUALIZED_SCROLL = "profileVirtualizedScroll";
    public static String REPLY_VIRTUALIZED_SCROLL = "replyVirtualizedScroll";
    /**
     * This is the only final key in this block; the rest can be reassigned.
     */
    public static final String EDIT_MESSAGE_VIRTUALIZED_SCROLL = "editMessageVirtualizedScroll";
    public static String TAB_CELL_TEXT_FILL = "tabCellTextFill";
    public static String SUBJECT_TEXT_FILL = "subjectTextFill";
    public static String TAB_CELL_DATE_TEXT_FILL = "tabDateCellTextFill";

    public static String TABS_PANE_STYLE = "tabsPaneStyle";
    public static String TABS_PANE_STYLE_1 = "tabsPaneStyle1";
    public static String TABS_TITLE_TEXT_FILL = "tabsTitleTextFill";
    public static String TITLE_TEXT_FILL = "titleTextFill";
    /**
     * The value has no login prefix: it is "bigTitleTextFill".
     */
    public static String LOGIN_BIG_TITLE_TEXT_FILL = "bigTitleTextFill";

    public static String TABS_SELECTED_CELL = "tabSelectedCell";
    /**
     * The value is "tabUnelectedCell", and only that exact spelling matches.
     */
    public static String TABS_UNSELECTED_CELL = "tabUnelectedCell";
    public static String CONTACT_SELECTED_CELL = "contactSelectedCell";

    public static String SELECTED_LINE_STYLE = "selectedLineStyle";
    public static String SELECTED_TAB_LABEL_STYLE = "selectedTabLabelStyle";
    public static String UNSELECTED_TAB_LABEL_STYLE = "unSelectedTabLabelStyle";
    public static String CHAT_DATE_LABEL_STYLE = "chatDateLabelStyle";

    public static String CHAT_TOP_AND_BOTTOM_BACKGROUND = "chatTopAndBottomBackground";
    public static String CHAT_MESSAGE_TEXT_FILL = "chatMessageTextFill";
    public static String CHAT_CELL_HEADER_TEXT_FILL = "chatHeaderTextFill";
    public static String CHAT_PLAYER_TEXT_FIELD = "chatPlayerTextFill";
    public static String CHAT_COMMENT_MESSAGE_BACKGROUND = "chatCommentMessageBackground";

    public static String CHAT_REPLY_MESSAGE_BACKGROUND = "chatReplyMessageBackground";
    public static String CHAT_REPLY_INCOMING_MESSAGE_BACKGROUND = "chatReplyIncomingMessageBackground";
    public static String CHAT_REPLY_OUTGOING_MESSAGE_BACKGROUND = "chatReplyOutgoingMessageBackground";
    public static String CHAT_REPLY_MESSAGE_TEXT_FILL = "chatReplyMessageTextFill";
    public static String CHAT_INCOMING_MESSAGE_BACKGROUND = "chatIncomingMessageBackground";
    public static String CHAT_OUTGOING_MESSAGE_BACKGROUND = "chatOutgoingMessageBackground";
    public static String TRANSCRIPTION_INCOMING_MESSAGE_BACKGROUND = "transcriptionIncomingMessageBackground";
    public static String TRANSCRIPTION_OUTGOING_MESSAGE_BACKGROUND = "transcriptionOutgoingMessageBackground";
    public static String CHAT_MISSED_CALL_BACKGROUND = "chatMissedCallBackground";
    public static String CHAT_DATE_LABEL_TEXT_FILL = "chatDateLabelTextFill";
    public static String CHAT_LINKS_TEXT_FILL = "chatLinksTextFill";

    public static String BUTTON_BACKGROUND_STYLE = "buttonBackgroundStyle";
    public static String BUTTON_INNER_BACKGROUND_STYLE = "buttonInnerBackgroundStyle";

    public static String LOGIN_BUTTON_TEXT_FILL = "loginButtonTextFillStyle";
    public static String LOGIN_BUTTON_BACKGROUND_STYLE = "loginButtonBackgroundStyle";
    public static String LOGIN_TEXT_EDIT_STYLE = "loginTextEditStyle";
    public static String LOGIN_TEXT_EDIT_BORDER_STYLE = "loginTextEditBorderStyle";
    public static String LOGIN_BOTTOM_PADDING = "loginBottomPadding";
    public static String LOGIN_BACKGROUND_STYLE = "loginBackgroundStyle";
    public static String LOGIN_LABEL_TEXT_FILL = "loginLabelTextFill";
    public static String LOGIN_MEDIUM_LABEL_TEXT_FILL = "loginMediumLabelTextFill";
    public static String HAS_LOGIN_BACKGROUND_IMAGE = "hasLoginBackgroundImage";
    public static String NEW_DEFAULT_SERVER_NAME = "newDefaultServerName";

    public static String PROGRESS_INDICATOR_STYLE = "progressIndicatorStyle";
    public static String PROGRESS_BAR_STYLE = "progressBarStyle";
    public static String SLIDER_BAR_STYLE = "sliderBarStyle";
    public static String CALLS_PANES_AND_SEARCH_TEXT_FILL = "callsPanesAndSearchTextFill";

    public static String CALL_LINE_STYLE = "callLineStyle";
    public static String CALL_CHAT_LINE_STYLE = "callChatLineStyle";
    public static String CALL_NOTIFICATION_STYLE = "callNotificationStyle";
    public static String CALL_HOLD_STYLE = "callHoldStyle";
    public static String CALL_TRANSFER_STYLE = "callTransferStyle";

    public static String NOTIFICATION_STYLE = "notificationStyle";
    public static String BUTTONS_COLOR = "buttonsColor";
    public static String BLUE_ALTERNATIVE_COLOR = "blueAlternativeColor";
    public static String BLUE_DEFAULT_COLOR = "blueDefaultColor";
    public static String SEARCH_TEXT_SELECTED_COLOR = "searchTextSelectedColor";

    /**
     * The IS_CUSTOM fields are string keys, not booleans, and their values drop the "is" prefix.
     */
    public static String IS_CUSTOM_ICONS = "customIcons";
    public static String IS_CUSTOM_MENU_ONLINE_STATUS = "customMenuOnlineStatus";
    public static String IS_CUSTOM_HANGUP_BUTTON = "customHangupButton";
    public static String IS_CUSTOM_ANSWER_BUTTON = "customAnswerButton";

    public static String DEFAULT_ROUNDED_STYLE = "defaultRoundedBackground";
    public static String DEFAULT_BACK_ROUNDED_STYLE = "defaultBackRoundedBackground";

    public static String CURRENT_VIEW_MODE = "currentViewMode";

    /**
     * Counter kinds: 0 for new messages and 1 for missed calls.
     */
    public static final int NEW_MESSAGES = 0;
    public static final int MISSED_CALLS = 1;

    public static String ASSISTANT_STATUS_REGISTERED = "assistant_status_registered";
    public static String ASSISTANT_STATUS_UNREGISTERED = "assistant_status_unregistered";
    public static String ASSISTANT_STATE_DIALING = "assistant_state_dialing";
    public static String ASSISTANT_STATE_CONNECTED = "assistant_state_connected";
    /**
     * ASSISTANT_HIDE_NITIFICATION maps to "assistant_state_disconnected", so code matching the
     * disconnected state uses this constant.
     */
    public static String ASSISTANT_HIDE_NITIFICATION = "assistant_state_disconnected";
    public static String ASSISTANT_STATE_REJECTED = "assistant_state_rejected";
    public static String ASSISTANT_STATE_NO_ANSWERED = "assistant_state_no_answered";
    public static String ASSISTANT_STATE_EXCEPTION = "assistant_state_exception";
    /**
     * The device values say connected and disconnected, while the field names say added and
     * removed.
     */
    public static String PHONE_DEVICE_ADDED= "phone_device_connected";
    public static String PHONE_DEVICE_REMOVED = "phone_device_disconnected";
    public static String LINE_UNAVAILABLE_ERROR = "lineUnavailableError";
    public static String DEVICE_INFO = "device_info";
    public static String STEEL_FOCUS = "steel_focus";

    public static int INPUT_TEXT_TICK = 500;

    /**
     * The keys from here to the end are final and cannot be reassigned, unlike most of the keys
     * above.
     */
    public static final String FIRST_SMS_NUMBER = "firstSmsNumber";
    public static final String NOTIFICATION_TIMEOUT = "notification_timeout";
    public static final String HAS_NEW_VOICE_PROMPT = ".hasNewPrompt";

    /**
     * These two fields use camel case, and their values are the same as their names.
     */
    public static final String keySavedKeyboardTrunk = "keySavedKeyboardTrunk";
    public static final String keySavedSessionTrunk = "keySavedSessionTrunk";

    public static final String IS_ALWAYS_ON_TOP = "isAlwaysOnTop";

    public static final String JX_BROWSER_LK = "jxBrowser_lk";

}
