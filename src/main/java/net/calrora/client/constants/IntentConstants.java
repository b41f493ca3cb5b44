/*
 * Defines the shared string constants the client uses as extra keys and as action names. The KEY_
 * constants are fixed literals. Every action name is built by appending a dot-led suffix to the
 * package name that ClientSingleton returns. These are static initialisers, so the first use of
 * this class calls ClientSingleton.getInstance(), and that instance must be obtainable by then.
 * The names are computed once and stay fixed for the life of the class.
 */
package net.calrora.client.constants;

import net.calrora.client.connector.ClientSingleton;

public class IntentConstants {

    /**
     * Key values are plain literals with no package prefix, unlike the action names below, and
     * several are short generic words such as "event", "mode" and "state".
     */
    public final static String KEY_SERVICE_ACTION = "serviceAction";
    public final static String KEY_MESSAGE_INFO = "messageInfo";
    public final static String KEY_SESSION_INFO = "sessionInfo";
    public final static String KEY_SESSION_EVENT = "event";
    public final static String KEY_CONTACT_INFO = "contactInfo";
    public final static String KEY_LINE_INFO = "lineInfo";
    /**
     * The stored value is "mode", which is not a word from the constant's name, so readers of this
     * key must use the constant rather than guess the literal from its name.
     */
    public final static String KEY_REGISTRATION_RESULT = "mode";
    public final static String KEY_CLIENT_STATE = "state";
    public final static String KEY_LAST_ACTION = "lastAction";

    /**
     * Each action is the package name plus a suffix. With a package name p, INIT_OK is p +
     * ".initOk". The call to getInstance runs once per field while the class is initialised.
     */
    public final static String INIT_OK = ClientSingleton.getInstance().getPackageName() + ".initOk";
    public final static String SHOW_SPLASH = ClientSingleton.getInstance().getPackageName() + ".showSplash";
    public final static String ON_FOCUSED = ClientSingleton.getInstance().getPackageName() + ".onFocused";
    public final static String NOTIFY_MESSAGE_RECEIVED = ClientSingleton.getInstance().getPackageName() + ".notifyMessageReceived";
    public final static String CLEAR_NOTIFICATION = ClientSingleton.getInstance().getPackageName() + ".clearNotification";
    public final static String SESSION_REMOVED = ClientSingleton.getInstance().getPackageName() + ".sessionRemoved";
    public final static String SESSION_CREATED = ClientSingleton.getInstance().getPackageName() + ".sessionCreated";
    /**
     * This differs from SESSION_CREATED only by the trailing "_CALL", so matching must compare the
     * whole string. A startsWith test against SESSION_CREATED would also accept this value.
     */
    public final static String SESSION_CREATED_CALL = ClientSingleton.getInstance().getPackageName() + ".sessionCreated_CALL";
    public final static String SESSION_IMAGE_LOAD = ClientSingleton.getInstance().getPackageName() + ".sessionImageLoad";
    public final static String SESSION_PARTIES_LIST_CHANGED = ClientSingleton.getInstance().getPackageName() + ".sessionPartiesListChanged";
    public final static String SESSION_PARTIES_NAME_CHANGED = ClientSingleton.getInstance().getPackageName() + ".sessionPartiesNameChanged";
    public final static String MESSAGES_LOADED = ClientSingleton.getInstance().getPackageName() + ".messagesLoaded";
    public final static String REMOVE_MESSAGE = ClientSingleton.getInstance().getPackageName() + ".messageRemove";
    public final static String CONTACT_IMAGE_CHANGED = ClientSingleton.getInstance().getPackageName() + ".contactImageChanged";
    public final static String CONTACT_STATUS_CHANGED = ClientSingleton.getInstance().getPackageName() + ".contactStatusChanged";
    public final static String CONTACT_REMOVED = ClientSingleton.getInstance().getPackageName() + ".contactRemoved";
    public final static String CONTACT_ADDED = ClientSingleton.getInstance().getPackageName() + ".contactAdded";
    public final static String CONTACT_STATE_CHANGED = ClientSingleton.getInstance().getPackageName() + ".contactStateChanged";
    public final static String CONTACT_IMAGE_LOAD = ClientSingleton.getInstance().getPackageName() + ".contactImageLoad";
    public final static String CONTACT_DATA_UPDATED = ClientSingleton.getInstance().getPackageName() + ".contactDataUpdated";
    public final static String FILE_LOADED = ClientSingleton.getInstance().getPackageName() + ".fileLoaded";
    /**
     * The suffix here is "lineRecordLine", while the next constant uses "muteRecordLine". The
     * constant names do not mirror their suffixes one to one.
     */
    public final static String LINE_INFO_RECORD_LINE = ClientSingleton.getInstance().getPackageName() + ".lineRecordLine";
    public final static String LINE_INFO_MUTE_LINE = ClientSingleton.getInstance().getPackageName() + ".muteRecordLine";
    /**
     * Its suffix begins with the whole suffix of LINE_INFO_MUTE_LINE, so the same whole-string
     * matching rule applies to this pair.
     */
    public final static String MUTE_LINE_WITHOUT_USB_NOTIFICATION = ClientSingleton.getInstance().getPackageName() + ".muteRecordLineWithOutUSBNotification";
    public final static String CONTACT_LIST_UPDATED = ClientSingleton.getInstance().getPackageName() + ".contactListUpdated";
    public final static String LINE_INFO_TRANSCRIBE_CALL = ClientSingleton.getInstance().getPackageName() + ".transcribeCall";
    public final static String FILE_TRANSFER_STARTED = ClientSingleton.getInstance().getPackageName() + ".fileTransferStarted";
    public final static String FILE_TRANSFER_PROGRESS = ClientSingleton.getInstance().getPackageName() + ".fileTransferProgress";
    public final static String FILE_TRANSFER_ENDED = ClientSingleton.getInstance().getPackageName() + ".fileTransferEnded";
    public final static String SET_IMAGE_IN_HOLDER = ClientSingleton.getInstance().getPackageName() + ".setImageInHolder";
}
