package net.calrora.client.connector;

import com.security.SimpleWindowProtector;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Timed;

import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.swing.JEditorPane;

import net.calrora.client.annotations.Version;
import net.calrora.client.click2dial.Click2Dial;
import net.calrora.client.click2dial.Kernel32NamedPipe;
import net.calrora.client.click2dial.KeyHook;
import net.calrora.client.click2dial.UnixDomainPipe;
import net.calrora.client.connector.clientlisteners.ClientListenersModel;
import net.calrora.client.connector.clientlisteners.listeners.ClientListener;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.headset.HeadsetBase;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.MyPair;
import net.calrora.client.utils.MyUtils;
import net.calrora.client.utils.image.ImageUtil;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.spellcheck.MacSpellChecker;
import net.calrora.client.utils.spellcheck.NativeSpellChecker;
import net.calrora.client.utils.spellcheck.NativeSpellCheckerFactory;
import net.calrora.client.utils.spellcheck.WindowsSpellChecker;
import net.calrora.client.utils.stage.ResizeHelper;
import net.calrora.client.utils.usb.UsbHidController;
import net.calrora.client.utils.usb.callcontrol.LibHidCallController;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.MyAlert;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.contextmenu.MyContextMenu;
import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.calls.audiocontrolls.LineInfoPane;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.holders.MeetingViewerHolder;
import net.calrora.client.views.chat.holders.imagesgroup.ImageGroupViewerPane;
import net.calrora.client.views.chat.messagepane.IInnerMessageTextArea;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.chat.utils.MessageViewsSizeCache;
import net.calrora.client.views.mainview.MainViewSceneController;
import net.calrora.client.views.mainview.model.MainViewModel;
import net.calrora.client.views.profiles.utils.DetailValue;
import net.calrora.client.views.profiles.utils.TypeConstantsRT;
import net.calrora.client.views.settings.hotkeys.HotKeysUtils;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;

import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.reactfx.value.Var;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.ServiceContactsListener;
import smile.cti.client.SessionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * One instance per process: the constructor is private and getInstance creates the object lazily
 * under a lock on the class, so every caller shares the same connector, view model and helper
 * fields.
 */
@Version
public class ClientSingleton extends ClientSingletonUtil {

    public static final String LOCATION_PREFIX = "https://www.google.com/maps/search/";

    /**
     * Holds the lazily created instance; it is read and written only inside getInstance's
     * synchronized block.
     */
    private static ClientSingleton clientSingleton = null;

    /**
     * At most one of these two pipe servers is set, chosen by os.name in startPipeServer;
     * shutDownPipeServer nulls both so a later startPipeServer opens a new one.
     */
    private Kernel32NamedPipe kernel32NamedPipe;
    private UnixDomainPipe unixDomainPipe;

    /**
     * Created on the first startHeadsetController call: LibHidCallController on any OS other than
     * Windows, UsbHidController on Windows. sendMute and setUsbHold do nothing while it is null.
     */
    private HeadsetBase headsetController;
    private ResourceBundle resourceBundle;
    /**
     * Stays null until createClientConnector runs on the TimerExecutor thread; getClientConnector
     * wraps it in an Optional, but many methods below call it directly and throw
     * NullPointerException if it is not yet created.
     */
    private ClientConnector clientConnector;
    private boolean isWithSpellControl;
    private final String TAG = getClass().getSimpleName();
    /**
     * Created only in addObserver when first needed; createClientConnector, doNotify,
     * getLineInfoPanes and closeServices dereference it, so at least one observer must be added
     * before the connector is created.
     */
    private ClientListenersModel clientListenersModel;
    private ImageUtil imageUtil;
    private String currentLanguage;
    private Font currentFont;
    private MainViewModel mainViewModel;
    private ClientUtil clientUtil;
    private ResizeHelper resizeHelper;
    private MyContextMenu myContextMenu;
    /**
     * Popup and menu tracking uses toString() keys in these two lists, so two objects with equal
     * toString values count as one entry; isOpenedPopupsListEmpty checks both.
     */
    private final List<String> openedPopupsList = new ArrayList<>();
    private final List<String> openedMenusList = new ArrayList<>();
    /**
     * Keeps the popup objects themselves, beside their string keys, so closeAllOpenedPopups can
     * call hide on each one.
     */
    private final List<MyPopupWindow> openedPopupWindows = new ArrayList<>();
    /**
     * Set by setChatWithTrunks to true only when the connector reports more than one trunk.
     */
    private boolean isChatWithTrunks;
    /**
     * Static so other classes can read it without the instance; onRegistrationApp sets it to the
     * negation of the connector's canMakeScreenshot.
     */
    public static boolean IS_DISMISS_SCREENSHOT; 
    /**
     * Raw list stored by saveAuthWithServices and handed back unchanged by getAuthWithServices.
     */
    private List authWithServices;

    private boolean isConferenceOwner;
    
    /**
     * Starts true, so isRegistered reports false until connection sees a registered result code or
     * signIn succeeds.
     */
    private boolean notRegistered = true;
    /**
     * Latch for checkUpdates: compareAndSet lets one caller through; signIn and the "ask next
     * time" button reset it to false so updates can be checked again.
     */
    private final AtomicBoolean updatesChecked = new AtomicBoolean(false);
    /**
     * Observable text of the last user action; getLastAction turns a null value into an empty
     * string before returning it.
     */
    private final SimpleStringProperty lastAction = new SimpleStringProperty();
    /**
     * GUID generated when no login or no domain is known; saveTerminalId later writes it to the
     * per-user serial file once the user and domain are known after sign-in.
     */
    private String tmpTerminalId;
    /**
     * Watched by a listener added in the constructor: each change adds or removes the updates menu
     * item on the GUI thread.
     */
    private final SimpleBooleanProperty hasUpdates = new SimpleBooleanProperty(false);

    // Registered meeting holders.  Held as WeakReference so a holder that
    // drops out of the UI without unregistering can be garbage-collected.
    private final List<WeakReference<MeetingViewerHolder>> meetingHolders = new CopyOnWriteArrayList<>();

    // Fullscreen viewer stages and the Screen each one is shown on.
    private final Map<Stage, Screen> fullscreenViewers = new ConcurrentHashMap<>();

    // Per-call flag tracking whether the local camera is on for that call.
    private final Map<LineInfo, Boolean> lineInfoVideoMode = new HashMap<>();

    public static final boolean USE_LIBHID_CALLCONTROL = false;

    public boolean isConferenceOwner() {
        return isConferenceOwner;
    }

    public void setConferenceOwner(boolean conferenceOwner) {
        isConferenceOwner = conferenceOwner;
    }

    public void setNotRegistered(boolean notRegistered) {
        this.notRegistered = notRegistered;
    }

    /**
     * True when the connector's services list contains a service whose
     * "serviceid" is Jitsi.
     */
    public boolean isJitsiServiceEnabled() {
        // Returns false when there is no connector or no services list. Only entries that are Maps
        // are examined; the "serviceid" value is compared without regard to case, so "jitsi" and
        // "JITSI" both match. Any exception from the connector is logged and reported as false.
        java.util.Optional<ClientConnector> optional = getClientConnector();
        if (optional.isEmpty()) return false;
        try {
            java.util.List<?> services = optional.get().getServices();
            if (services == null) return false;
            for (Object item : services) {
                if (item instanceof java.util.Map) {
                    Object serviceId = ((java.util.Map<?, ?>) item).get("serviceid");
                    if (serviceId != null && "Jitsi".equalsIgnoreCase(serviceId.toString())) return true;
                }
            }
            return false;
        } catch (Exception e) {
            toLog(TAG, "isJitsiServiceEnabled error: " + e.getMessage());
            return false;
        }
    }
    public boolean isHasUpdates() {
        return hasUpdates.get();
    }

    /**
     * Exposes the property itself so views can bind to it; set operations on it trigger the
     * constructor's listener exactly as setHasUpdates does.
     */
    public SimpleBooleanProperty hasUpdatesProperty() {
        return hasUpdates;
    }

    public void setHasUpdates(boolean hasUpdates) {
        this.hasUpdates.set(hasUpdates);
    }

    /**
     * Walks every contact-list name, resolves each id through the connector and keeps contacts
     * matching inputText, either by isContactInfoInTheList or by a description that contains the
     * text in any case. The distinctByKey predicate is built anew for each list, so repeats are
     * removed within one list by user ID. Returns an empty list when no list names exist.
     */
    public Collection<? extends ContactInfo> getContactFromGroupsList(String inputText) {
        List<ContactInfo> contactInfoList = new ArrayList<>();
        HashSet<String> hashSet = (HashSet) clientConnector.getContactListNames();
        toLog(getClass().getSimpleName(), "getContactListNames()=" + hashSet);
        if (hashSet != null && !hashSet.isEmpty()) {
            // Copies the set to a list before looping, so the loop works on a snapshot of the
            // names taken at this point.
            List<String> list = new ArrayList(hashSet);
            for (String title : list) {
                List<String> ids = clientConnector.getContactList(title);
                if (ids != null && !ids.isEmpty()) {
                    contactInfoList.addAll(ids.stream()
                            .map(id -> clientConnector.getContact(id))
                            .filter(contactInfo -> (contactInfo != null && (isContactInfoInTheList(contactInfo, inputText) || (contactInfo.getDescription() != null && contactInfo.getDescription().toLowerCase().contains(inputText.toLowerCase())))))
                            .filter(distinctByKey(contactInfo -> getUserID(contactInfo)))
                            .collect(Collectors.toList())
                    );
                }
            }
        }
        return contactInfoList;
    }

    /**
     * Makes one synchronous getServiceContacts call and returns its sorted result paired with the
     * current time in milliseconds. The listener may later deliver newer lists, which go straight
     * to mainViewModel instead of this return value. On any exception the pair holds null contacts
     * and carries the exception through setLastException, so callers must check for both.
     */
    public MyPair<Long, List<ContactInfo>> getServiceContacts(String serviceId, String prefix) {
        MyPair<Long, List<ContactInfo>> myPair = null;
        try {
            toLog(TAG, " getServiceContacts start prefix=[" + prefix + "] serviceId=" + serviceId);
            List<ContactInfo> contacts = clientConnector.getServiceContacts(serviceId, prefix, new ServiceContactsListener() {
                @Override
                public void serviceContactsUpdated(List<ContactInfo> list, String serviceId) {
                    toLog(TAG, " getServiceContacts serviceContactsUpdated prefix = " + prefix + " contacts=" + list.size() + " serviceid=" + serviceId);
                    // An empty update leaves the view model's earlier contacts in place; the
                    // loading pane is removed in both cases so the spinner does not stay on
                    // screen.
                    if (!list.isEmpty()) {
                        Collections.sort(list);
                        mainViewModel.setServiceContacts(serviceId, list);
                    }
                    removeLoadingPane();
                }

                @Override
                public void serviceAuthenticationRedirect(String url, String serviceId) {
                    toLog(TAG, " getServiceContacts serviceAuthenticationRedirect prefix = " + prefix + " serviceid=" + serviceId);
                    // On an authentication redirect the spinner is cleared first, then the URL is
                    // opened in the system browser for the user to log in.
                    removeLoadingPane();
                    openWebBrowser(url);
                }
            });
            // A null list from the connector throws here and ends in the catch, which returns the
            // failure pair.
            toLog(TAG, " getServiceContacts prefix = " + prefix + " contacts =" + contacts.size());
            if (!contacts.isEmpty()) {
                Collections.sort(contacts);
            }
            myPair = new MyPair(System.currentTimeMillis(), contacts);
            if (prefix.isEmpty()) {
                toLog(TAG, " getServiceContacts done");
            }
        } catch (Exception e) {
            toLog(getClass().getSimpleName(), "Error getServiceContacts : " + e.getMessage());
            toLog(TAG, "Saving ServiceContacts - 123 " + e);
            myPair = new MyPair(System.currentTimeMillis(), null);
            myPair.setLastException(e);
        }
        return myPair;
    }

    /**
     * The constructor only wires the hasUpdates listener; it does not touch mainViewModel, which
     * is first read when the property changes, so initMainController must have run before anything
     * sets hasUpdates.
     */
    private ClientSingleton() {
        hasUpdates.addListener((observable, oldValue, newValue) -> {
            toLog(getClass().getSimpleName(), "hasUpdates newValue = " + newValue);
            runLater(() -> {
                if (newValue) {
                    getMainViewModel().addUpdatesMenuItem();
                } else {
                    getMainViewModel().removeUpdatesMenuItem();
                }
            });
        });
    }

    /**
     * Must run before the image and date helpers are used: most delegating methods dereference
     * imageUtil or clientUtil without a check. getImageFromResources and getPath are the
     * exceptions and create an ImageUtil themselves.
     */
    public void initializing() {
        initValues();
        imageUtil = new ImageUtil();
        clientUtil = new ClientUtil();
    }

    /**
     * The whole check-and-create runs inside the lock, so two threads that call at once still get
     * one instance.
     */
    public static ClientSingleton getInstance() {
        synchronized (ClientSingleton.class) {
            if (clientSingleton == null) {
                clientSingleton = new ClientSingleton();
            }
            return clientSingleton;
        }
    }

    public int getCallViewNotificationMode() {
        return mainViewModel.getCallViewNotificationMode();
    }

    /**
     * Builds a stable key for a contact. It uses the user ID first, then the id, then the hash
     * code as text. A contact with userID null and id "42" gives "42", and one with neither gives
     * e.g. "12345678". A null contact gives the literal "null", so callers comparing keys never
     * see a NullPointerException here.
     */
    public String getUserID(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return "null";
        }
        Optional<String> userId = Optional.ofNullable(contactInfo.getUserID());
        return userId.orElseGet(() -> contactInfo.getId() == null ? String.valueOf(contactInfo.hashCode()) : contactInfo.getId());
    }

    /**
     * Falls back to the session's hash code as text when it has no session id; unlike getUserID it
     * does not accept a null session.
     */
    public String getSessionId(SessionInfo sessionInfo) {
        Optional<String> userId = Optional.ofNullable(sessionInfo.getSessionId());
        return userId.orElseGet(() -> String.valueOf(sessionInfo.hashCode()));
    }

    public boolean isWithSpellControl() {
        return isWithSpellControl;
    }

    public MainViewModel getMainViewModel() {
        return mainViewModel;
    }

    /**
     * Silently ignored before initMainController has created the view model.
     */
    public void focusChatInput() {
        if (mainViewModel != null) {
            mainViewModel.focusChatInput();
        }
    }

    /**
     * The toggle itself always runs later on the GUI thread, so callers on any thread can use it.
     */
    public void switchCallNotificationVisibility() {
        if (mainViewModel != null) {
            runLater(() -> mainViewModel.switchCallNotificationVisibility());
        }
    }

    /**
     * Must be called before initClientConnector: createClientConnector passes mainViewModel to the
     * listener model and setProperties calls setCredentials on it.
     */
    public void initMainController(Stage parentWindow) {
        mainViewModel = new MainViewModel(parentWindow);
    }

    public Stage getParentWindow() {
        return mainViewModel.getParentWindow();
    }

    /**
     * The log line reads window state on the calling thread; all changes then run on the GUI
     * thread in order: restore through resizeHelper if iconified, show if hidden, bring to front
     * and request focus.
     */
    public void showWindow() {
        toLog(getClass().getSimpleName(), "showPhonebox isShowing = " + mainViewModel.getParentWindow().isShowing() + " isIconified()" + (mainViewModel.getParentWindow().isIconified()));
        runLater(() -> {
            if (mainViewModel.getParentWindow().isIconified()) {
                setIconified(false);
            }
            if (!mainViewModel.getParentWindow().isShowing()) {
                mainViewModel.getParentWindow().show();
            }
            mainViewModel.getParentWindow().toFront();
            mainViewModel.getParentWindow().requestFocus();
        });
    }

    public void setStatusBarIcon(int count) {
        mainViewModel.setStatusBarIcon(count);
    }

    /**
     * True while any line is working or an incoming (ringing) line exists.
     * Used to drive the taskbar call indicator.
     */
    public boolean isCallActive() {
        // A call counts as active when at least one line is working or a ringing line exists. Any
        // exception from AudioCaller is treated as "no call" so the taskbar indicator never breaks
        // on it.
        try {
            return AudioCaller.getWorkingLinesCount() > 0 || AudioCaller.getIncomingCallLine() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Refresh the taskbar call indicator from current line state.
     */
    public void updateCallTaskbarIndicator() {
        // The view model update is skipped before initMainController, but the image viewers' call
        // chip is refreshed in every case.
        boolean active = isCallActive();
        if (mainViewModel != null) {
            mainViewModel.setCallTaskbarIndicator(active);
        }
        // Keep the image viewers' call chip in sync with the same state.
        ImageGroupViewerPane.refreshActiveViewerCallChip();
    }

    /**
     * Needs setResourceBundle to have run; ResourceBundle.getString throws
     * MissingResourceException for an unknown key.
     */
    public String getString(String name) {
        return getResourceBundle().getString(name);
    }

    public Font getCurrentFont() {
        return currentFont;
    }

    public void setCurrentFont(Font currentFont) {
        this.currentFont = currentFont;
    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * A file counts as sound when the connector flags it or its content name ends in .wav or .mp3
     * in any case, e.g. "Rec.MP3".
     */
    public boolean isSound(FileInfo fileInfo) {
        return fileInfo.isSound() || (fileInfo.getContent().toLowerCase().endsWith(".wav") || fileInfo.getContent().toLowerCase().endsWith(".mp3"));
    }

    /**
     * Synchronized on the instance, so concurrent callers store content images one at a time.
     */
    public synchronized void putContentImage(String messageId, ImageResource image) {
        imageUtil.putContentImage(messageId, image);
    }

    public void setBackground(Pane pane, String backgroundPath) {
        imageUtil.setBackground(pane, backgroundPath);
    }

    public void setBackgroundInCenter(Pane pane, String path) {
        imageUtil.setBackgroundInCenter(pane, path);
    }

    public void setBackgroundInCenter(Pane pane, String path, Color color) {
        imageUtil.setBackgroundInCenter(pane, path, color);
    }

    public void setImageToImageView(ImageButton imageView, String imgPath) {
        imageView.setImagePath(imgPath);
    }

    public void setImageToImageView(ImageView imageView, String imgPath) {
        imageUtil.setPngImage(imageView, imgPath);
    }

    /**
     * Creates an ImageUtil on demand, so it works even before initializing; the result is empty
     * when the resource cannot be loaded.
     */
    public Optional<Image> getImageFromResources(String imgName) {
        if (imageUtil == null) {
            imageUtil = new ImageUtil();
        }
        return Optional.ofNullable(imageUtil.getImageFromResourcesFile(imgName));
    }

    public Optional<Image> getEmojiImage(String imgName) {
        return Optional.ofNullable(imageUtil.getEmojiImage(imgName));
    }

    public void setAvatarImage(ImageView imageView, String id, File file, int width, int height, boolean withSave) {
        imageUtil.setAvatarImage(imageView, id, file, width, height, withSave);
    }

    public boolean setAvatarImage(ImageView imageView, String id) {
        return setAvatarImage(imageView, id, -1, -1);
    }

    /**
     * Passes a null ImageView, so ImageUtil receives only the avatar id and size.
     */
    public boolean setAvatarImage(String id, int width, int height) {
        return imageUtil.setAvatar(null, id, width, height);
    }

    public boolean setAvatarImage(ImageView imageView, String id, int width, int height) throws RuntimeException {
        return imageUtil.setAvatar(imageView, id, width, height);
    }

    public void removeAvatar(String id) {
        imageUtil.removeAvatar(id);
    }

    public void setPreloadAvatar(ImageView imageView, Object objectInfo, int width, boolean withSave) throws RuntimeException {
        imageUtil.setPreloadAvatar(imageView, objectInfo, width, withSave);
    }

    /**
     * Used by getContactFromGroupsList with getUserID as the key to drop repeated contacts while
     * streaming.
     */
    public <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        return clientUtil.distinctByKey(keyExtractor);
    }

    /**
     * Like getImageFromResources, creates an ImageUtil on demand so the path is available before
     * initializing.
     */
    public String getPath() {
        if (imageUtil == null) {
            imageUtil = new ImageUtil();
        }
        return imageUtil.getPath();
    }

    public void setArrowPngName(ImageView imageView, MessageInfo messageInfo) {
        clientUtil.setArrowImage(imageView, messageInfo);
    }

    public File setCacheFile(String cacheFile) {
        return clientUtil.setCacheFile(cacheFile);
    }

    /**
     * The StringBuilder stays empty when there is no connector or no "application_mode" value, so
     * the result is true only when the property is exactly "channels", case included.
     */
    public boolean isWithChannels() {
        StringBuilder app_name = new StringBuilder();
        getStringProperty("application_mode").ifPresent(app_name::append);
        return "channels".contentEquals(app_name);
    }

    public void setMouseCursor(Node node) {
        clientUtil.setMouseCursor(node);
    }

    public void removeMouseCursor(Node node) {
        clientUtil.removeMouseCursor(node);
    }

    public void changeWidth(Control pane, double width) {
        clientUtil.changeWidth(pane, width);
    }

    public void changeHeight(Pane pane, double height) {
        clientUtil.changeHeight(pane, height);
    }

    /**
     * Cuts a millisecond time down to the start of its UTC day by removing the remainder modulo
     * 86_400_000. For example 90_000_000 gives 86_400_000. For a negative time such as -1 the Java
     * remainder is also negative, giving 0.
     */
    public long getDateInLong(long time) {
        return time - time % 86_400_000;
    }

    public String getDateMarker(String value) {
        return clientUtil.getDateMarker(value);
    }

    public String getDateWMonthString(long time) {
        return clientUtil.getDateWMonthString(time);
    }

    public String getTimeDuration(long duration) {
        return clientUtil.getTimeDuration(duration);
    }

    public String getDateTimeString(long time) {
        return clientUtil.getDateTimeString(time);
    }

    public String getDateTimeString() {
        return clientUtil.getDateTimeString();
    }

    public void setStyledTextFont(Text text, boolean isHoover, String color) throws Exception {
        clientUtil.setStyledTextFont(text, isHoover, color);
    }

    public void setStyledTextFont(Text text, boolean isHoover, String color, int size) throws Exception {
        clientUtil.setStyledTextFont(text, isHoover, color, size);
    }

    public void setStyledTextFont(Text text, boolean isHoover, String color, int size, boolean isLink) throws Exception {
        clientUtil.setStyledTextFont(text, isHoover, color, size, isLink);
    }

    /**
     * Message content is either a bare id or "Name <id>". The id is looked up among known contacts
     * by user ID, then by id, then asked from the connector with the sender as context. A found
     * contact raises OPEN_PROFILE with it under "contactInfo". Nothing happens without a
     * connector.
     */
    public void openNewContact(MessageInfo messageInfo) {
        getClientConnector().ifPresent(clientConnector -> {
            String contactId = messageInfo.getContent();
            String name = null;
            // Example: "Ann Lee <1001>" gives name "Ann Lee" and, after cutting at '<' and
            // stripping both brackets, contactId "1001".
            if (contactId.contains("<")) {
                name = contactId.substring(0, contactId.indexOf("<")).trim();
                contactId = contactId.substring(contactId.indexOf("<")).trim();
                contactId = contactId.replace("<", "");
                contactId = contactId.replace(">", "");
            }
            // A bracketed empty id such as "<>" ends here without any lookup.
            if (contactId.isEmpty()) {
                return;
            }

            ContactInfo contactInfo = null;
            Optional<ContactInfo> aContactInfo = getContactInfoByUserId(contactId);
            if (aContactInfo.isPresent()) {
                contactInfo = aContactInfo.get();
            } else {
                aContactInfo = getContactInfoById(contactId);
                if (aContactInfo.isPresent()) {
                    contactInfo = aContactInfo.get();
                }
            }
            if (contactInfo == null) {
                try {
                    // A connector failure is printed and leaves contactInfo null, so no profile is
                    // opened.
                    contactInfo = clientConnector.getContact(contactId, messageInfo.getSenderId());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            if (contactInfo != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("contactInfo", contactInfo);
                doNotify(Constants.OPEN_PROFILE, data);
            }
        });
    }

    public Map<String, Object> getLinkData(String messageId) {
        return clientUtil.getLinkData(messageId);
    }

    public void setLinkData(String messageId, Map<String, Object> map) {
        clientUtil.setLinkData(messageId, map);
    }

    public void removeLinkData(String messageId) {
        clientUtil.removeLinkData(messageId);
    }

    public void openWebBrowser(String url) {
        clientUtil.openWebBrowser(url);
    }

    /**
     * Opens the meeting without moderator rights.
     */
    public void openMeeting(String url) {
        openMeeting(url, false);
    }

    /**
     * False before initMainController.
     */
    public boolean isTheSameSession(String url) {
        return mainViewModel != null && mainViewModel.isTheSameSession(url);
    }

    /**
     * Matching is by identity (==), so an earlier registration of the same holder is replaced
     * instead of duplicated, and cleared references are dropped on each call.
     */
    public void registerMeetingHolder(MeetingViewerHolder holder) {
        // Prune dead refs and any earlier registration of the same holder
        // so the list stays bounded.
        meetingHolders.removeIf(r -> r.get() == null || r.get() == holder);
        meetingHolders.add(new WeakReference<>(holder));
    }

    public void unregisterMeetingHolder(MeetingViewerHolder holder) {
        // Identity match and dead-ref cleanup in one pass.
        meetingHolders.removeIf(r -> r.get() == null || r.get() == holder);
    }

    /**
     * Copying the list first means holders registered or removed after this call do not change
     * this round; each holder is refreshed on the JavaFX thread, and holders already collected are
     * skipped.
     */
    public void notifyMeetingHolders() {
        // Snapshot the list before iterating, then refresh every live
        // holder on the JavaFX thread.
        List<WeakReference<MeetingViewerHolder>> snapshot = new ArrayList<>(meetingHolders);
        Platform.runLater(() -> {
            for (WeakReference<MeetingViewerHolder> ref : snapshot) {
                MeetingViewerHolder h = ref.get();
                if (h != null) h.refreshSessionState();
            }
        });
    }

    /**
     * forceJitsi is true only when the constant switch is on and the connector lists at least one
     * meeting service; without meeting services the view model opens the URL as a generic meeting
     * page.
     */
    public void openMeeting(String url, boolean isModerator) {
        // Opens in the main view when it and the embedded browser are
        // available; otherwise falls back to the system browser.
        if (mainViewModel != null && MainViewSceneController.isJXBrowserExists()) {
            final boolean meetingService = hasMeetingServices();
            final boolean forceJitsi = Constants.JITSI_SESSION_ENABLED
                && meetingService;
            toLog(TAG, "openMeeting: url=" + url + " isModerator=" + isModerator
                + " forceJitsi=" + forceJitsi
                + " (meetingService=" + meetingService + ")");
            if (!meetingService) {
                toLog(TAG, "[MEETING-SERVICE=FALSE] openMeeting \u2192 generic browser"
                    + " (no Jitsi integration) url=" + url);
            }
            mainViewModel.openMeeting(url, isModerator, forceJitsi);
            return;
        }
        openWebBrowser(url);
    }

    public void openFile(File file) {
        clientUtil.openFile(file);
    }

    public void showAlert(String message, String buttonTitle, EventHandler<MouseEvent> mouseEventEventHandler) {
        clientUtil.showAlert(message, buttonTitle, mouseEventEventHandler, true);
    }

    public void showAlert(String title, String message, String buttonTitle, EventHandler<MouseEvent> mouseEventEventHandler) {
        clientUtil.showAlert(title, message, buttonTitle, mouseEventEventHandler, true);
    }

    /**
     * Removes any loading pane first so the alert is not hidden behind the spinner.
     */
    public void showAlert(String message) {
        removeLoadingPane();
        clientUtil.showAlert(message);
    }

    public Optional<String> showInputAlert(String header, String message, String inputText, String buttonTitle) {
        return clientUtil.showInputAlert(header, message, inputText, buttonTitle);
    }

    public void saveCallRecordFile(String fileName) {
        clientUtil.saveCallRecordFile(fileName);
    }

    public void createChat() {
        clientUtil.createChat();
    }

    public void blockedList() {
        clientUtil.blockedList();
    }

    public void shareMessage(MessageInfo messageInfo) {
        clientUtil.shareMessage(messageInfo);
    }

    public void addParticipantToSession(SessionInfo sessionInfo) {
        clientUtil.addParticipantToSession(sessionInfo);
    }

    /**
     * The shorter overloads fill in defaults for ClientUtil: no ICallPanesVisibility (null) and a
     * window that is not always on top.
     */
    public void addParticipantToCall(LineInfo lineInfo, boolean isAddToOpenedPopupList) {
        addParticipantToCall(lineInfo, isAddToOpenedPopupList, false);
    }

    public void addParticipantToCall(LineInfo lineInfo, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        clientUtil.addParticipantToCall(lineInfo, null, isAddToOpenedPopupList, isAlwaysOnTop);
    }

    public void addParticipantToCall(Stage stage, LineInfo lineInfo, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        clientUtil.addParticipantToCall(stage, lineInfo, null, isAddToOpenedPopupList, isAlwaysOnTop);
    }

    public void addParticipantToCall(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList) {
        clientUtil.addParticipantToCall(lineInfo, iCallPanesVisibility, isAddToOpenedPopupList, false);
    }

    /**
     * Same defaults as addParticipantToCall: null ICallPanesVisibility and no always-on-top.
     */
    public void transferCallTo(LineInfo lineInfo, boolean isAddToOpenedPopupList) {
        clientUtil.transferCallTo(lineInfo, null, isAddToOpenedPopupList, false);
    }

    public void transferCallTo(LineInfo lineInfo, boolean isAddToOpenedPopupList, boolean isAlwaysOnTop) {
        clientUtil.transferCallTo(lineInfo, null, isAddToOpenedPopupList, isAlwaysOnTop);
    }

    public void transferCallTo(LineInfo lineInfo, ICallPanesVisibility iCallPanesVisibility, boolean isAddToOpenedPopupList) {
        clientUtil.transferCallTo(lineInfo, iCallPanesVisibility, isAddToOpenedPopupList, false);
    }

    /**
     * Returns at once; the connector is built on a TimerExecutor thread after 50 ms, so
     * clientConnector may still be null when this method returns. Exceptions are logged at SEVERE
     * and not rethrown.
     */
    public void initClientConnector() {
        TimerExecutor.getInstance().setMyAction(() -> {
            toLog(getClass().getSimpleName(), System.currentTimeMillis() + " createClientConnector: start");
            try {
                createClientConnector();
            } catch (Exception ex) {
                Logger.getLogger(ClientSingleton.class.getName()).log(Level.SEVERE, null, ex);
            }
            toLog(getClass().getSimpleName(), System.currentTimeMillis() + " createClientConnector: done");
        }).startWithDelay(50);

    }

    /**
     * Repeat calls are no-ops once a connector exists. Order matters: the connector is created,
     * listeners from clientListenersModel are attached, the terminal id is chosen, properties are
     * pushed, the click-to-dial start string is parsed, and the language is set last.
     */
    private void createClientConnector() throws Exception {
        if (clientConnector != null) {
            return;
        }
        toLog(TAG, "onCreate PackageName=" + getPackageName());
        toLog(TAG, "Service createClientConnector Thread: " + Thread.currentThread().getName());
        toLog(TAG, "userHomeDir: " + getUserHomeDir());
        toLog(TAG, "user.home: " + System.getProperty("user.home"));
        toLog(TAG, "user.dir: " + System.getProperty("user.dir"));
        String tmpDir = System.getProperty("java.io.tmpdir");
        toLog(TAG, "java.io.tmpdir: " + tmpDir);
        toLog(TAG, "os.name: " + System.getProperty("os.name"));
        toLog(TAG, "os.version: " + System.getProperty("os.version"));
        toLog(TAG, "os.arch: " + System.getProperty("os.arch"));
        toLog(TAG, "sun.arch.data.model: " + System.getProperty("sun.arch.data.model"));
        toLog(TAG, "jdk.tls.client.protocols: " + System.getProperty("jdk.tls.client.protocols"));
        // The device string is the OS name followed by VERSION in parentheses and a trailing
        // space, e.g. "Windows 10 (" + VERSION + ") ".
        String deviceInfo = System.getProperty("os.name").concat(" (").concat(VERSION).concat(") ");
        toLog(TAG, "deviceInfo: " + deviceInfo);
        // Everything below needs this instance, because it attaches listeners and reads and writes
        // connector properties.
        clientConnector = ClientConnector.getInstance(getPackageName(), "P1234567890");
        clientConnector.setDeviceInfo(deviceInfo);
        // Throws NullPointerException if addObserver has never run, because that is where
        // clientListenersModel is created.
        ClientListener clientListener = clientListenersModel.initClientListener();
        clientConnector.getPhoneDevice().setDeviceListener(clientListener);
        clientConnector.setClientEventListener(clientListener);
        clientListenersModel.initLineInfoListeners(mainViewModel);
        // The connector library's log file is placed in the JVM temp directory as log.txt.
        ResourceStore.setLogFilePath(tmpDir + File.separator + "log.txt");
        // With no saved login a fresh GUID is used and kept in tmpTerminalId so saveTerminalId can
        // persist it later; with a login, setTerminalId reads or creates the per-user serial file.
        Optional<String> optional = getStringProperty("login");
        if (optional.isEmpty()) {
            tmpTerminalId = Utils.generateGUID(System.currentTimeMillis());
            clientConnector.setTerminalId(tmpTerminalId);
        } else {
            setTerminalId(optional.get());
        }
        // Runs after the terminal id so setCredentials sees a configured connector.
        setProperties();
        parseInitiateString();
        // The user.language system property takes priority; the default Locale's language is used
        // only when the property is absent.
        currentLanguage = System.getProperty("user.language");
        if (currentLanguage == null) {
            currentLanguage = Locale.getDefault().getLanguage();
        }
        toLog(TAG, "version: " + VERSION);
        toLog(TAG, "currentLanguage: " + currentLanguage);
    }

    /**
     * Reads credentials from the click-to-dial start string. Tokens are split on ';' and accept
     * "key:value" or "key=value". For example "domain:d;username:u;autologin" sets domain "d",
     * login "u" and autologin true, then resets password to an empty char array and acceptedCNs to
     * "". Strings that mention none of domain, username or password are left untouched.
     */
    public void parseInitiateString() {
        // Options are separated by ';' with domain:, username: and password: as keys.
        String initString = Click2Dial.getInitCallNumber();
        if (initString != null && !initString.isEmpty()) {
            if (initString.contains("domain") || initString.contains("username") || initString.contains("password")) {
                initString = initString.replace("default:", "");
                initString = initString.replace("call/?", "");
                if (initString.contains("://")) {
                    initString = initString.substring(initString.indexOf("://") + 2);
                    initString = initString.replace("/", "");
                }
                String[] tokens = initString.split(";");

                for (String token : tokens) {
                    // Tokens are matched with contains, tested in this order, so the first key a
                    // token contains decides which property it sets.
                    if (token.contains("domain")) {
                        String domain = token.replace("domain:", "").replace("domain=", "");
                        setProperty("domain", domain);
                    } else if (token.contains("username")) {
                        String login = token.replace("username:", "").replace("username=", "");
                        setProperty("login", login);
                    } else if (token.contains("password")) {
                        String password = token.replace("password:", "").replace("password=", "");
                        // The password is stored as a char array, matching how signIn and
                        // getCharArrProperty handle it.
                        setProperty("password", password.toCharArray());
                    } else if (token.contains("proxy")) {
                        String proxy = token.replace("proxy:", "").replace("proxy=", "");
                        // a link names a proxy only in the SIP domain the domain itself is kept in
                        if (isInSipDomain(proxy.contains(":") ? proxy.substring(0, proxy.lastIndexOf(':')) : proxy)) {
                            setProperty("proxy", proxy);
                        }
                    } else if (token.contains("autologin")) {
                        setProperty("autologin", true);
                    } else if (token.contains("acceptedCNs")) {
                        // Spaces and the key are stripped only when a separator is present. The
                        // list is stored only if every comma-separated name passes isInSipDomain,
                        // so one foreign name rejects the whole token.
                        if (token.contains("=") || token.contains(":")) {
                            token = token.replace(" ", "").replace("acceptedCNs=", "").replace("acceptedCNs:", "");
                        }
                        if (Stream.of(token.split(",")).allMatch(this::isInSipDomain)) {
                            setProperty("acceptedCNs", token);
                        }
                    }
                }
                // Clears the start string so the same credentials are not applied again on a later
                // call.
                Click2Dial.setInitCallNumber("");
                // Keys absent from the whole string are reset to empty or false, overwriting any
                // value stored by an earlier login.
                if (!initString.contains("password")) {
                    setProperty("password", "".toCharArray());
                }
                if (!initString.contains("username")) {
                    setProperty("login", "");
                }
                if (!initString.contains("domain")) {
                    setProperty("domain", "");
                }
                if (!initString.contains("autologin")) {
                    setProperty("autologin", false);
                }
                if (!initString.contains("acceptedCNs")) {
                    setProperty("acceptedCNs", "");
                }
            }
        }
    }

    /**
     * Requires both the connector and mainViewModel; it turns on exportContacts and then lets the
     * view model push the saved credentials.
     */
    public void setProperties() throws Exception {
        Map properties = new HashMap<>();
        properties.put("exportContacts", true);
        clientConnector.setProperties(properties);
        getMainViewModel().setCredentials();
    }

    /**
     * Resolves a stable terminal id. It reads the legacy file home/.package/serial and deletes it.
     * When a domain is known it moves that id into the per-user file home/.package/login.domain,
     * or reads that file, or generates and saves a new GUID. Without a domain a temporary GUID is
     * used. For example, home "/h", package "App", login "u" and domain "d" give "/h/.app/serial"
     * and "/h/.app/u.d".
     */
    private void setTerminalId(String login) {
        AtomicReference<String> terminalId = new AtomicReference<>(getTerminalIDFromSerial(getUserHomeDir() + "/." + getPackageName().toLowerCase() + "/serial"));
        File serial = new File(getUserHomeDir() + "/." + getPackageName().toLowerCase() + "/serial");
        // The legacy file is deleted after it is read, whether or not a domain is known, so its id
        // survives only if it is written to the per-user file below.
        if (serial.exists()) {
            toLog(TAG, "setTerminalId serial is deleted=" + serial.delete());
        }
        Optional<String> optional = getStringProperty("domain");
        toLog(TAG, "setTerminalId login : " + login);
        toLog(TAG, "setTerminalId domain : " + optional);
        toLog(TAG, "setTerminalId serial : " + terminalId);

        // With a domain: an id from the legacy file takes priority; otherwise the per-user file is
        // read; a new GUID is generated and written only if both give nothing.
        if (optional.isPresent()) {
            String domain = optional.get();
            if (terminalId.get() != null) {
                setTerminalIDToSerial(terminalId.get(), login, domain);
            } else {
                terminalId.set(getTerminalIDFromSerial(getSerialFileName(login, domain)));
            }
            if (terminalId.get() == null) {
                terminalId.set(Utils.generateGUID(System.currentTimeMillis()));
                setTerminalIDToSerial(terminalId.get(), login, domain);
            }
        } else {
            // No domain yet, so the GUID is kept in tmpTerminalId for saveTerminalId to persist
            // after sign-in.
            tmpTerminalId = Utils.generateGUID(System.currentTimeMillis());
            terminalId.set(tmpTerminalId);
        }
        toLog(TAG, "setTerminalId terminalId : " + terminalId);
        clientConnector.setTerminalId(terminalId.get());
    }

    /**
     * Writes only an id that was generated as temporary; an id read from a serial file is already
     * stored.
     */
    public void saveTerminalId(String userName, String domain) {
        toLog(TAG, "saveTerminalId tmpTerminalId : " + tmpTerminalId);
        if (tmpTerminalId == null) {
            return;
        }
        setTerminalIDToSerial(tmpTerminalId, userName, domain);
    }

    /**
     * Returns the file's first line, or null when the file is missing, unreadable or empty;
     * callers treat null as "no stored id".
     */
    private String getTerminalIDFromSerial(String fileName) {
        String termid = null;
        try (FileReader fileReader = new FileReader(fileName)) {
            LineNumberReader reader = new LineNumberReader(fileReader);
            termid = reader.readLine();
        } catch (IOException e) {
            // Ignore
        }
        return termid;
    }

    /**
     * Creates the file when missing and overwrites its content with the id and a line separator.
     * If the parent directory does not exist, createNewFile throws, the trace is printed and
     * nothing is written.
     */
    private void setTerminalIDToSerial(String terminalId, String userName, String domain) {
        String fileName = getSerialFileName(userName, domain);
        toLog(getClass().getSimpleName(), "setTerminalIDToSerial fileName = " + fileName);
        File serialFile = new File(fileName);
        boolean exists = serialFile.exists();
        if (!exists) {
            try {
                exists = serialFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (exists) {
            try (PrintWriter prn = new PrintWriter(fileName)) {
                prn.println(terminalId);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private String getSerialFileName(String userName, String domain) {
        return getUserHomeDir() + "/." + getPackageName().toLowerCase() + "/" + userName + "." + domain;
    }

    private String getTerminalIdGUID(File serial) {
        String termid = Utils.generateGUID(System.currentTimeMillis());
        try {
            PrintWriter prn = new PrintWriter(serial);
            prn.println(termid);
            prn.close();
        } catch (Exception ee) {
            ResourceStore.toLog(ee.toString());
        }
        return termid;
    }

    /**
     * Maps the connector's init result to the UI flow. Codes 0, 1 and 5 count as not registered,
     * and any other code, e.g. 2, opens the registered view. A thrown exception is treated as code
     * 5 and its user-facing text from getErrorMessage is added under THROW_MESSAGE.
     */
    public void connection() {
        int iRegistered = -1;
        Exception ex1 = null;
        try {
            iRegistered = clientConnector.init(false);
        } catch (Exception ex) {
            iRegistered = 5;
            ex.printStackTrace();
            ex1 = ex;
        }
        notRegistered = (iRegistered == 1 || iRegistered == 0 || iRegistered == 5);
        toLog(TAG, "iRegistered: " + iRegistered);
        Map<String, Object> map = new HashMap<>();
        map.put("mode", iRegistered);
        if (ex1 != null) {
            map.put(Constants.THROW_MESSAGE, getErrorMessage(ex1, Optional.empty()));
        }
        if (!notRegistered) {
            onRegistrationApp();
        } else {
            onNotRegistrationApp(map);
        }
        toLog(getClass().getSimpleName(), System.currentTimeMillis() + "  : Call2Dial.getInitCallNumber() = " + Click2Dial.getInitCallNumber());
    }

    /**
     * The compareAndSet lets only the first caller through until the flag is reset. An empty
     * update list still leaves the flag set, so no further check runs until signIn or "ask next
     * time" clears it.
     */
    public void checkUpdates() {
        if (!updatesChecked.compareAndSet(false, true)) {
            toLog(getClass().getSimpleName(), "checkUpdates skipped \u2014 already executed");
            return;
        }

        List<String> updates = getUpdatesList();

        if (updates.isEmpty()) {
            return;
        }

        requestUpdates(updates);
    }

    /**
     * Asks the connector for updates in the bin directory using "v2" and filters out resource
     * packages not meant for this build. On an exception the stack trace is printed and whatever
     * list exists at that point is returned, which is empty if the connector call itself failed.
     */
    public List<String> getUpdatesList() {
        File binDir = getBinDir();

        List<String> updates = new ArrayList<>();
        String appName = getPackageName().toLowerCase().replace(" ", "");
        toLog(getClass().getSimpleName(), "checkUpdates binPath =" + binDir + " appName =" + appName + " startExeName=" + startExeName);

        try {
            updates = clientConnector.checkUpdates(binDir, "v2");
            toLog(getClass().getSimpleName(), "checkUpdates updates =" + updates);
            // Walks from the end so removing an entry does not shift the positions still to be
            // visited.
            for (int i = updates.size() - 1; i >= 0; i--) {
                String update = updates.get(i);
                // Derives the bare resource name, e.g. "res_foo.jar" gives "foo"; the "beta/"
                // prefix, if present, is kept.
                String resName = update.replace("res_", "").replace(".jar", "");
                boolean isNeedToRemoveUpdate = false;
                if (update.startsWith(Constants.RESOURCES_PREFIX) || update.startsWith("beta/" + Constants.RESOURCES_PREFIX)) {
                    toLog(getClass().getSimpleName(), "checkUpdates update = " + update + " WhiteLabels.needToUpdate(update) =" + WhiteLabels.needToUpdate(update) + " " + update.contains(startExeName) + " " + updates.contains(appName) + " " + startExeName.contains(resName) + " " + updates.contains(resName));
                    // A resource package is removed only when every test fails: WhiteLabels does
                    // not ask for it, its name does not include startExeName, the list holds
                    // neither appName nor the bare name, and startExeName does not contain the
                    // bare name.
                    if (!WhiteLabels.needToUpdate(update) && !update.contains(startExeName) && !updates.contains(appName) && !startExeName.contains(resName) && !updates.contains(resName)) {
                        isNeedToRemoveUpdate = true;
                    }
                }
                if (isNeedToRemoveUpdate) {
                    removeUpdate(updates, update);
                }
            }
            toLog(getClass().getSimpleName(), "checkUpdates to =" + updates);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updates;
    }

    /**
     * Removes the exact entry; if it is not there, the same name with a "beta/" prefix is tried
     * instead.
     */
    private void removeUpdate(List<String> updates, String update) {
        boolean isRemove = updates.remove(update);
        toLog(getClass().getSimpleName(), "checkUpdates update =" + update + " isRemove=" + isRemove);
        if (!isRemove) {
            toLog(getClass().getSimpleName(), "checkUpdates remove =" + updates.remove("beta/" + update));
        }
    }

    /**
     * On macOS each file gets POSIX mode rwxr-xr-x (755). Elsewhere the File setters are used, and
     * with the single-argument forms they change only the owner's read, write and execute rights.
     * Failures are printed or ignored and do not stop the loop.
     */
    public void setPermissionsToUpdates(List<String> updates) {
        for (String update : updates) {
            if (ClientUtil.getOS() == ClientUtil.OS.MAC) {
                String filePath = getBinDir().getAbsolutePath() + File.separator + update;
                toLog(getClass().getSimpleName(), "Permissions for " + filePath);
                Path path = Paths.get(filePath);
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
                try {
                    Files.setPosixFilePermissions(path, perms);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                toLog(getClass().getSimpleName(), "Permissions set to 755 for " + path);
            } else {
                File file = new File(getBinDir(), update);
                toLog(getClass().getSimpleName(), "Permissions for " + file);
                file.setReadable(true);
                file.setWritable(true);
                file.setExecutable(true);
            }
        }
    }

    /**
     * The bin directory sits under the JVM working directory (user.dir); it is not created here.
     */
    private File getBinDir() {
        String binPath = System.getProperty("user.dir") + File.separator + "bin";
        File binDir = new File(binPath);
        if (!binDir.exists()) {
            binDir = new File(binPath);
        }
        return binDir;
    }

    /**
     * "Install" closes the alert and raises Load_Updates with the reload map. "Ask next time"
     * shows the updates menu item through hasUpdates and clears updatesChecked so a later
     * checkUpdates runs again.
     */
    private void callUpdateAlert(List<String> updates) {
        MyAlert myAlert = new MyAlert();
        myAlert.setMessage(getString("updates_available"))
                .addPositiveButton(getString("updates_install"), event -> {
                    myAlert.close();
                    Map<String, Object> data = getReloadMap(updates);
                    doNotify("Load_Updates", data);
                }).addNegativeButton(getString("updates_ask_next_time"), event -> {
                    myAlert.close();
                    setHasUpdates(true);
                    updatesChecked.set(false);
                }).setAlwaysOnTop(true).buildDialogAndShow();
    }

    /**
     * The receiver of Load_Updates gets the update names, the target bin directory and the start
     * executable name under these three keys.
     */
    public Map<String, Object> getReloadMap(List<String> updates) {
        Map<String, Object> data = new HashMap<>();
        data.put("updates", updates);
        data.put("targetDir", getBinDir());
        data.put("startExeName", startExeName);
        return data;
    }

    /**
     * The catch covers only a failure to schedule the alert; errors inside callUpdateAlert happen
     * later on the GUI thread and are not handled here.
     */
    public void requestUpdates(List<String> updates) {
        try {
            runLater(() -> callUpdateAlert(updates));
        } catch (Exception e) {
            e.printStackTrace();
            runLater(() -> {
                MyAlert myAlert = new MyAlert();
                myAlert.buildDialog(e.getMessage(), null, null);
                myAlert.showAndWait();
            });
        }
    }

    /**
     * The controller is created once and handed to the line panes that exist at that moment; start
     * is called on every invocation, including repeat calls on an existing controller.
     */
    public void startHeadsetController() throws Exception {
        if (headsetController == null) {
            headsetController = ClientUtil.getOS() != ClientUtil.OS.WINDOWS
                    ? new LibHidCallController()
                    : new UsbHidController();

            getLineInfoPanes().forEach(lineInfoPane -> lineInfoPane.setUsbNotification(headsetController));
        }
        headsetController.start();
    }

    private void stopUsbHidController() throws Exception {
        if (headsetController != null) {
            headsetController.stop();
        }
    }

    /**
     * Pushes the connector's current mute state to the headset; no-op until the headset controller
     * exists.
     */
    public void sendMute() {
        if (headsetController != null) {
            getClientConnector().ifPresent(clientConnector -> headsetController.onMute(clientConnector.getMute()));
        }
    }

    public void setUsbHold(boolean isHold) {
        if (headsetController != null) {
            getClientConnector().ifPresent(clientConnector -> headsetController.onHold(isHold));
        }
    }

    /**
     * After a 1 s delay, reads disableHighLightToCall from the connector properties. The key hook
     * starts unless that value is true, so it also starts when there is no connector or the
     * property is missing.
     */
    public void startKeyHookWatcher() {
        TimerExecutor.getInstance().setMyAction(() -> {
            AtomicBoolean isDisableHighLightToCall = new AtomicBoolean(false);
            getClientConnector().ifPresent(clientConnector -> {
                Map<String, Object> localProperties = clientConnector.getProperties();
                if (localProperties.get("disableHighLightToCall") != null) {
                    isDisableHighLightToCall.set((Boolean) localProperties.get("disableHighLightToCall"));
                }
            });
            toLog(getClass().getSimpleName(), "startServices isDisableHighLightToCall = " + isDisableHighLightToCall);
            if (!isDisableHighLightToCall.get()) {
                KeyHook.startHookTheKey();
            }
        }).startWithDelay(1000);
    }

    /**
     * False when the property is not set.
     */
    public boolean isParentWindowAlwaysOnTop() {
        boolean isParentWindowAlwaysOnTop = false;
        if (clientConnector.getProperty("isAlwaysOnTop") != null) {
            isParentWindowAlwaysOnTop = (Boolean) clientConnector.getProperty("isAlwaysOnTop");
        }
        return isParentWindowAlwaysOnTop;
    }

    public void stopKeyHookWatcher() {
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
        }
    }

    /**
     * Chooses the pipe type by os.name, case-insensitive: a name starting with "windows" uses the
     * named pipe, any other OS the Unix domain pipe. A pipe that already exists is not started
     * again.
     */
    public void startPipeServer() {
        if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            if (unixDomainPipe == null) {
                unixDomainPipe = UnixDomainPipe.getInstance().startPipeServer();
            }
        } else {
            if (kernel32NamedPipe == null) {
                kernel32NamedPipe = Kernel32NamedPipe.getInstance().startPipeServer();
            }
        }
    }

    public void shutDownPipeServer() {
        // cleared, so startServices after closeServices (updates loaded without a restart) opens the pipe again
        if (unixDomainPipe != null) {
            unixDomainPipe.shutDownPipeServer();
            unixDomainPipe = null;
        }
        if (kernel32NamedPipe != null) {
            kernel32NamedPipe.shutDownPipeServer();
            kernel32NamedPipe = null;
        }
    }

    /**
     * Both login and password must be non-empty, otherwise the not-registered view is shown
     * without an error. On success it marks the user registered, re-arms the update check, copies
     * the account's autostart flag, and after 4 s saves a temporary terminal id and checks
     * updates. A failed sign-in shows the not-registered view; an exception shows it with a
     * message from getErrorMessage.
     */
    public void signIn(String login, String password, boolean isSave) {
        Optional<String> domain = getStringProperty("domain");
        Optional<String> proxy = getStringProperty("proxy");
        String sipProxy = proxy.orElse("");
        String sipAddress = getServerAddress();
        if (!login.isEmpty() && !password.isEmpty()) {
            clientConnector.setServerAddress(sipAddress);
            try {
                // An empty proxy is sent as null so the connector uses no proxy.
                boolean isRegistered = clientConnector.signIn(login, password.toCharArray(), sipProxy.isEmpty() ? null : sipProxy, isSave);
                toLog(getClass().getSimpleName(), "signIn isRegistered " + isRegistered);
                if (isRegistered) {
                    notRegistered = false;
                    updatesChecked.set(false);
                    if (clientConnector.getUserInfo(false).getProperty("autostart") != null) {
                        boolean autostart = (Boolean) clientConnector.getUserInfo(false).getProperty("autostart");
                        setProperty("autostart", autostart);
                    }
                    TimerExecutor.getInstance().setMyAction(() -> {
                        saveTerminalId(login, domain.get());
                        checkUpdates();
                    }).startWithDelay(4000);
                } else {
                    onNotRegistrationApp(null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                String message = "";
                message = getErrorMessage(ex, domain);
                Map<String, Object> data = new HashMap<>();
                data.put(Constants.THROW_MESSAGE, message);
                onNotRegistrationApp(data);
            }
        } else {
            onNotRegistrationApp(null);
        }
    }

    /**
     * Chooses the message by the first matching text in the exception: "Untrusted certificate"
     * passes the raw message on, "certificate chain" gives a fixed text naming the domain if
     * known, and "Forbidden" uses connect_forbidden_warning. Anything else, including a null
     * message, builds connect_error_warning + " " + domain + connect_error_warning_, or
     * connect_error_warning__ with no domain.
     */
    public String getErrorMessage(Exception ex, Optional<String> domain) {
        String message;
        if (ex.getMessage() != null && ex.getMessage().contains("Untrusted certificate")) {
            message = ex.getMessage();
        } else if (ex.getMessage() != null && ex.getMessage().contains("certificate chain")) {
            message = domain.map(s -> "Can't establish a connection to the " + s + " due to an invalid certificate.\nPlease contact your system administrator for further assistance").orElseGet(() -> "Can't establish a connection to the domain due to an invalid certificate.\nPlease contact your system administrator for further assistance");
        } else if (ex.getMessage() != null && ex.getMessage().contains("Forbidden")) {
            message = getString("connect_forbidden_warning");
        } else {
            message = domain.map(s -> getString("connect_error_warning") + " " + s + getString("connect_error_warning_")).orElseGet(() -> getString("connect_error_warning__"));
        }
        return message;
    }

    /**
     * Builds the SIP address from the domain property. When a custom server name is styled and the
     * domain does not already end in it, the name is appended with a dot between. For example
     * domain "d" with server "srv" or ".srv" both give "d.srv", and an empty domain gives ".srv".
     * Otherwise DefaultSipDomain is appended unless the address already ends in it or in
     * DefaultSipDomain1.
     */
    public String getServerAddress() {
        Optional<String> domain = getStringProperty("domain");
        String sipAddress = domain.orElse("");
        Optional<String> proxy = getStringProperty("proxy");
        Optional<String> serverName = getStyle(Constants.NEW_DEFAULT_SERVER_NAME);
        toLog(getClass().getSimpleName(), "signIn NEW_DEFAULT_SERVER_NAME : [" + serverName + "] proxy [" + proxy + "]");
        // If custom SIP domain is available and not already in the domain string
        if (serverName.isPresent() && !sipAddress.endsWith(serverName.get())) {
            // Property exists but isn't appended - append it with appropriate formatting
            // Make sure there's a dot between the domain name and the SIP domain
            sipAddress = sipAddress + (!serverName.get().startsWith(".") ? "." : "") + serverName.get();
        } else if (!sipAddress.endsWith(DefaultSipDomain) && !sipAddress.endsWith(DefaultSipDomain1)) {
            sipAddress += DefaultSipDomain;
        }
        return sipAddress;
    }

    /** Whether host ends in the SIP domain getServerAddress keeps every domain in. */
    private boolean isInSipDomain(String host) {
        // For the custom server name a dot boundary is required, so with "srv" the host "a.srv"
        // passes but "asrv" does not; the two default domains are tested as plain suffixes.
        Optional<String> serverName = getStyle(Constants.NEW_DEFAULT_SERVER_NAME);
        return host.endsWith(DefaultSipDomain) || host.endsWith(DefaultSipDomain1)
                || serverName.isPresent() && host.endsWith((serverName.get().startsWith(".") ? "" : ".") + serverName.get());
    }

    /**
     * The view model's IOException is rethrown unchecked, so callers on timer threads see a
     * RuntimeException.
     */
    public void onNotRegistrationApp(Map<String, Object> data) {
        try {
            mainViewModel.onNotRegistrationApp(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the same not-registered flow as onNotRegistrationApp, with the same exception wrapping.
     */
    public void onInitError(Map<String, Object> data) {
        try {
            mainViewModel.onNotRegistrationApp(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the screenshot flag from the connector. On Windows, after 1 s, the window titled with
     * the package name is protected or unprotected to match. The view model then switches to the
     * registered view, services start on a timer thread, and updates are checked after 4 s.
     */
    public void onRegistrationApp() {
        IS_DISMISS_SCREENSHOT = !clientConnector.canMakeScreenshot();
        if (ClientUtil.getOS() == ClientUtil.OS.WINDOWS) {
            TimerExecutor.getInstance().setMyAction(() -> {
                toLog(getClass().getSimpleName(), "WindowSecurity title " + getPackageName());
                if (IS_DISMISS_SCREENSHOT) {
                    toLog(getClass().getSimpleName(), "SimpleWindowProtector protect : " +
                            SimpleWindowProtector.protectWindow(getPackageName()));
                } else {
                    toLog(getClass().getSimpleName(), "SimpleWindowProtector unprotect : " +
                            SimpleWindowProtector.unprotectWindow(getPackageName()));
                }
            }).startWithDelay(1_000);
        }
        toLog(getClass().getSimpleName(), "IS_DISMISS_SCREENSHOT = " + IS_DISMISS_SCREENSHOT);
        mainViewModel.onRegistrationApp();
        // headset controller (for the line panes the connector made), click-to-dial pipe, highlight-to-call
        TimerExecutor.getInstance().start(() -> startServices());
        TimerExecutor.getInstance().setMyAction(() -> getInstance().checkUpdates()).startWithDelay(4000);
    }

    /**
     * Defaults to true when there is no connector or no "savepass" value.
     */
    public boolean isSaveConnectionParameters() {
        return getBooleanProperty("savepass").orElse(true);
    }

    /**
     * Empty when there is no connector or the property is null. A value of another type throws
     * ClassCastException inside map, which is caught and reported as false after logging.
     */
    public Optional<Boolean> getBooleanProperty(String key) {
        Optional<ClientConnector> optional = getClientConnector();
        try {
            return optional.map(connector -> (Boolean) connector.getProperty(key));
        } catch (Exception ex) {
            toLog(getClass().getSimpleName(), "Error: getBooleanProperty key = " + key + " getProperty = " + getClientConnector().get().getProperty(key));
            return Optional.of(false);
        }
    }

    /**
     * Empty when there is no connector or no value; a non-String value is caught, logged and
     * returned as an empty string.
     */
    public Optional<String> getStringProperty(String key) {
        Optional<ClientConnector> optional = getClientConnector();
        try {
            return optional.map(connector -> (String) connector.getProperty(key));
        } catch (Exception ex) {
            toLog(getClass().getSimpleName(), "Error: getStringProperty key = " + key + " getProperty = " + getClientConnector().get().getProperty(key));
            return Optional.of("");
        }
    }

    /**
     * Unlike the Boolean and String getters there is no catch, so a value of another type throws
     * ClassCastException to the caller.
     */
    public Optional<char[]> getCharArrProperty(String key) {
        return getClientConnector().map(connector -> (char[]) connector.getProperty(key));
    }

    /**
     * Does nothing before the connector exists; connector errors are printed and not passed on.
     */
    public void setProperty(String key, Object value) {
        getClientConnector().ifPresent(cc -> {
            try {
                cc.setProperty(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Like the other can... checks below, this returns false when there is no connector or the
     * connector throws.
     */
    public boolean canRecord() {
        try {
            return clientConnector != null && clientConnector.canRecord();
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean canChangeAutoAnswerOption() {
        try {
            return clientConnector != null && clientConnector.canChangeAutoAnswerOption();
        } catch (Exception ex) {
            return false;
        }
    }

    public void setTranscriptionState(boolean state) {
        TimerExecutor.getInstance().start(() -> {
            try {
                clientConnector.setTranscriptionState(state);
            } catch (Exception ex) {
                toLog(getClass().getSimpleName(), "Error in setTranscriptionState : " + ex.getMessage());
            }
        });
    }

    public boolean canTranscribe() {
        try {
            return clientConnector != null && clientConnector.canTranscribe();
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean canSeeUsers() {
        try {
            return clientConnector != null && clientConnector.canSeeUsers();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean canVideo() {
        try {
            return clientConnector != null && clientConnector.canVideo();
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean canChat() {
        try {
            return clientConnector != null && clientConnector.canChat();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A contact with no owner can always be shared. An owned one can be shared only when the
     * current user owns it and the low four status bits are at least 4, e.g. status 0x15 gives 5
     * and passes, 0x13 gives 3 and fails.
     */
    public boolean canShareContact(ContactInfo contactInfo) {
        return contactInfo.getOwnerId() == null ||
                (contactInfo.getOwnerId().equals(clientConnector.getUserId()) && (contactInfo.getStatus() & 0xf) >= 4);
    }

    /**
     * Shared means owned by someone other than the current user; unowned contacts are not shared.
     */
    public boolean isSharedContact(ContactInfo contactInfo) {
        return contactInfo.getOwnerId() != null && !contactInfo.getOwnerId().equals(clientConnector.getUserId());
    }

    public boolean canSendSms() {
        try {
            return clientConnector != null && clientConnector.canSendSMS();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean canSendMMS() {
        try {
            return clientConnector != null && clientConnector.canSendMMS();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false without a connector but true when the connector throws.
     */
    public boolean canChangePassword() {
        try {
            return clientConnector != null && clientConnector.canChangePassword();
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    public Optional<ClientConnector> getClientConnector() {
        return Optional.ofNullable(clientConnector);
    }

    /**
     * Sends an empty mutable map, so observers can read or add data without a null check.
     */
    public void doNotify(String action) {
        clientListenersModel.notifyMessage(action, new HashMap<>());
    }

    public void doNotify(String action, Map<String, Object> data) {
        clientListenersModel.notifyMessage(action, data);
    }

    public void initListeners() {
        clientListenersModel.initListeners();
    }

    /**
     * The only place clientListenersModel is created, so this must run before initClientConnector
     * and before doNotify.
     */
    public void addObserver(IGUIObservable iguiObservable, String[] actions) {
        if (clientListenersModel == null) {
            clientListenersModel = new ClientListenersModel();
        }
        clientListenersModel.registerObserver(iguiObservable, actions);
    }

    public void removeObserver(IGUIObservable iguiObservable, String[] actions) {
        if (clientListenersModel != null) {
            clientListenersModel.removeObserver(iguiObservable, actions);
        }
    }

    public void addContactListener(ContactInfo contactInfo) {
        clientListenersModel.addContactListener(contactInfo);
    }

    public void removeContactListener(ContactInfo contactInfo) {
        clientListenersModel.removeContactListener(contactInfo);
    }

    public void addSessionListener(SessionInfo sessionInfo) {
        clientListenersModel.addSessionListener(sessionInfo);
    }

    /**
     * Approved means a normalized status of 4, 5, 6 or 16 and a contact that is a user, slot or
     * phone entry.
     */
    public boolean isContactInfoApproved(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return false;
        }
        int status = getContactStatus(contactInfo);
        return (status == 4 || status == 5 || status == 16 || status == 6) && (contactInfo.isUser() || contactInfo.isSlot() || contactInfo.isPhone());
    }

    /**
     * A non-member has a status other than 0 and 3, is neither a feature nor a user, and has a
     * non-empty name and display text.
     */
    public boolean isNotMember(ContactInfo contactInfo) {
        return contactInfo.getStatus() != 0 && !contactInfo.isFeature()
                && !contactInfo.isUser() && contactInfo.getName() != null
                && !contactInfo.getName().isEmpty() && contactInfo.toString() != null
                && !contactInfo.toString().isEmpty() && contactInfo.getStatus() != 3
                && !"".equals(contactInfo.getName());
    }

    /**
     * Status 16 is returned as is. For favourites only the low four bits count, e.g. 0x24 gives 4,
     * while a non-favourite with 0x24 keeps 36.
     */
    public int getContactStatus(ContactInfo contactInfo) {
        if (contactInfo.getStatus() == 16) {
            return 16;
        }
        if (contactInfo.isFavorite()) {
            return contactInfo.getStatus() & 15;
        }
        return contactInfo.getStatus();
    }

    /**
     * Contacts with state -1 and status 4, features and emergency numbers are never members.
     * Otherwise membership needs a known state and a normalized status from 1 to 5 except 3, or
     * status 16, or admin rights.
     */
    public boolean isMemberOfList(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return false;
        }
        if ((contactInfo.getState() == -1 && contactInfo.getStatus() == 4) || contactInfo.isFeature() || contactInfo.isEmergencyNumber()) {
            return false;
        }
        int status = getContactStatus(contactInfo);
        return (contactInfo.getState() != -1 && status != 3 && (status >= 1 && status <= 5)) || status == 16 || contactInfo.isAdmin();
    }

    /**
     * A list contact has a known status other than 0 and 3, is not a member and is not an
     * emergency number.
     */
    public boolean isListOfContacts(ContactInfo contactInfo) {
        if (contactInfo != null && contactInfo.getStatus() != -1) {
            return !isMemberOfList(contactInfo) && contactInfo.getStatus() != 3 && contactInfo.getStatus() != 0 && !contactInfo.isEmergencyNumber();
        }
        return false;
    }

    public boolean hasSMSTrunks() {
        return !clientConnector.getSIPTrunksForSMS().isEmpty();
    }

    /**
     * Empty when the session has no parties; only the first party is considered.
     */
    public Optional<ContactInfo> getContactInfo(SessionInfo sessionInfo) {
        return Optional.ofNullable(sessionInfo.getParties() != null && !sessionInfo.getParties().isEmpty() ? sessionInfo.getParties().get(0) : null);
    }

    /**
     * A one-to-one chat: a single party and a status other than 3.
     */
    public boolean isClientsChat(SessionInfo sessionInfo) {
        return sessionInfo.getStatus() != 3 && sessionInfo.getParties().size() == 1;
    }

    public Optional<ContactInfo> getContactInfoFromSession(SessionInfo sessionInfo) {
        ContactInfo contactInfo = null;
        if (sessionInfo.getParties().size() == 1) {
            contactInfo = sessionInfo.getParties().get(0);
        }
        return Optional.ofNullable(contactInfo);
    }

    /**
     * Returns a resource key, not display text. Contact state 4 is treated as 56 and so gives
     * "state_available", and the user's own contact uses the live client state. The result is
     * empty for states without a key. A missing connector makes get() throw.
     */
    public Optional<String> getStateString(ContactInfo contactInfo) {
        int state = contactInfo.getState();
        if (state == 4) {
            state = 56;
        }
        if (getUserID(contactInfo).equals(getClientConnector().get().getUserId())) {
            state = getCurrentClientState();
        }
        return Optional.ofNullable(getStateString(state));
    }

    /**
     * Unlisted states, e.g. 9, give null.
     */
    public String getStateString(int currentState) {
        String state = null;
        switch (currentState) {
            case 2:
            case 1:
            case 5:
                state = "state_online";
                break;
            case 0:
            case -1:
                state = "state_offline";
                break;
            case 3:
                state = "state_busy";
                break;
            case 4:
                state = "state_at_the_desk";
                break;
            case 6:
            case 7:
            case 8:
                state = "state_busy_label";
                break;
            case 56:
                state = "state_available";
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * The toggle and server update run on one TimerExecutor task, and the sessions-list refresh
     * for tab 3 runs as a separate task after 100 ms. The refresh is not chained to the update, so
     * it can run before updateSession finishes.
     */
    public void pinChat(SessionInfo sessionInfo) {
        TimerExecutor.getInstance().start(() -> {
            boolean isPin = false;
            if (sessionInfo.getProperty("PinChat") != null) {
                isPin = (boolean) sessionInfo.getProperty("PinChat");
            }
            toLog(getClass().getSimpleName(), "pinChat session.getProperties()=" + sessionInfo.getProperties());
            isPin = !isPin;
            sessionInfo.setProperty("PinChat", isPin);
            toLog(getClass().getSimpleName(), "pinChat " + sessionInfo + "(" + sessionInfo.hashCode() + ")" + " session.getProperties()=" + sessionInfo.getProperties());
            try {
                getClientConnector().get().updateSession(sessionInfo, -1, new HashSet<>(), false);
                toLog(getClass().getSimpleName(), "pinChat " + sessionInfo + "(" + sessionInfo.hashCode() + ")" + " =" + sessionInfo.getProperty("PinChat"));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        TimerExecutor.getInstance().setMyAction(() -> {
            Map<String, Object> data = new HashMap<>();
            data.put("tab", 3);
            doNotify(Constants.UPDATE_SESSIONS_LIST, data);
        }).startWithDelay(100);
    }

    /**
     * Splits a session title at its last '(' into a name and a "with ..." label. For example "Team
     * (Ann)" gives ("Team", "with Ann"); n-1 drops the space before the bracket. When '(' is the
     * first character, e.g. "(Ann)", the first party's name is used. Dialog type 0, a title
     * without '(' or no parties give the whole title and an empty label.
     */
    public MyPair<String, String> getSessionGroupName(SessionInfo sessionInfo) {
        String name = sessionInfo.toString();
        if (sessionInfo.getDialogType() == 0) {
            return new MyPair<>(name, "");
        }
        int n = name.lastIndexOf("(");
        if (n == -1 || sessionInfo.getParties().isEmpty()) {
            return new MyPair<>(name, "");
        }
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        String cname = (n > 0) ? name.substring(0, n - 1) : contactInfo.getName();
        name = name.substring(n);
        if (cname != null && !cname.isEmpty()) {
            return new MyPair<>(cname, "with " + name.replace("(", "").replace(")", ""));
        }
        // Used when the derived name is null or empty: the first party's display text takes its
        // place.
        return new MyPair<>(contactInfo.toString(), "with " + name.replace("(", "").replace(")", ""));
    }

    /**
     * Only non-conference lines give a contact, and then the first one the contacts collection
     * yields.
     */
    public Optional<ContactInfo> getContactInfo(LineInfo lineInfo) {
        if (!lineInfo.isConference() && (lineInfo.getContacts() != null && !lineInfo.getContacts().isEmpty())) {
            return Optional.ofNullable(lineInfo.getContacts().iterator().next());
        }
        return Optional.empty();
    }

    /**
     * Null when there is no connector or the connector has no session for the contact.
     */
    public SessionInfo getSessionInfo(ContactInfo contactInfo) {
        AtomicReference<SessionInfo> atomicReference = new AtomicReference<>();
        getClientConnector().ifPresent(clientConnector -> atomicReference.set(clientConnector.getSession((contactInfo))));
        return atomicReference.get();
    }

    /**
     * Compares with the session's first party in four ways: same user ID, same extension, a shared
     * phone number, or, for a contact with no user ID and no local id, the same display text. A
     * session with no parties throws.
     */
    public boolean isEqualsContacts(SessionInfo sessionInfo, ContactInfo contactInfo) {
        return getUserID(sessionInfo.getParties().get(0)).equals(getUserID(contactInfo)) || compareContactsExtension(contactInfo, sessionInfo.getParties().get(0)) || compareContactsNumbers(contactInfo, sessionInfo.getParties().get(0)) || (contactInfo.getUserID() == null && contactInfo.getLocalId() == null && contactInfo.toString() != null && sessionInfo.getParties().get(0).toString().equals(contactInfo.toString()));
    }

    /**
     * Checks the "extension" property first and "ext" second on each side; a contact with neither
     * never matches.
     */
    private boolean compareContactsExtension(ContactInfo contactInfo1, ContactInfo contactInfo2) {
        String ext1 = (String) contactInfo1.getProperty("extension");
        if (ext1 == null) {
            ext1 = (String) contactInfo1.getProperty("ext");
        }
        String ext2 = (String) contactInfo2.getProperty("extension");
        if (ext2 == null) {
            ext2 = (String) contactInfo2.getProperty("ext");
        }
        return ext1 != null && ext1.equals(ext2);
    }

    /**
     * True when any phone number appears in both lists; an empty list on either side gives false.
     */
    private boolean compareContactsNumbers(ContactInfo contactInfo1, ContactInfo contactInfo2) {
        List<String> numbers1 = contactInfo1.getPhoneNumbers();
        List<String> numbers2 = contactInfo2.getPhoneNumbers();
        return numbers2.stream().anyMatch(item1 -> numbers1.stream().anyMatch(item1::equals));
    }

    /**
     * Empty both when there is no connector and when the connector has no session for the id.
     */
    public Optional<SessionInfo> getSessionInfo(String sessionId) {
        AtomicReference<SessionInfo> atomicReference = new AtomicReference<>();
        getClientConnector().ifPresent(clientConnector -> atomicReference.set(clientConnector.getSessionInfo(sessionId)));
        return atomicReference.get() != null ? Optional.of(atomicReference.get()) : Optional.empty();
    }

    /**
     * Finds a one-to-one session with the given user ID; findAny on a parallel stream may return
     * any one of several matches. Returns null, not an empty Optional, when none is found.
     */
    public SessionInfo getExistSessionInfoByUserId(String userId) throws Exception {
        Optional<SessionInfo> optional = getSessionInfoStream()
                .filter(sessionInfo -> sessionInfo.getParties().size() == 1 && userId.equals(getUserID(sessionInfo.getParties().get(0)))).findAny();
        return optional.isEmpty() ? null : optional.get();
    }

    /**
     * Copies the connector's iterator into a list first, so the returned stream works on a
     * snapshot. When the user may not see all users, only entries passing isListOfContacts are
     * kept. The stream is parallel, so predicates passed to it must not depend on run order.
     */
    public Stream<ContactInfo> getContactInfoStream() {
        Iterator<ContactInfo> iterator = clientConnector.getContactInfos();
        List<ContactInfo> contactInfoList = StreamSupport.stream(
                        Spliterators.spliteratorUnknownSize(iterator, 0), true)
                .collect(Collectors.toList());
        if (!clientConnector.canSeeUsers()) {
            return contactInfoList.stream().filter(contactInfo -> isListOfContacts(contactInfo)).parallel();
        }
        return contactInfoList.stream().parallel();
    }

    public Stream<SessionInfo> getSessionInfoStream() {
        Iterator<SessionInfo> iterator = clientConnector.getSessionInfos();
        List<SessionInfo> sessionInfoList = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), true)
                .collect(Collectors.toList());
        return sessionInfoList.stream().parallel();
    }

    /**
     * Like the lookups below, it collects all matches and returns the first; collecting a parallel
     * stream keeps encounter order, so this is the first match in the connector's order.
     */
    public Optional<ContactInfo> getContactInfoByNumberOrByName(String number) {
        List<ContactInfo> list = getContactInfoStream().filter(contactInfo -> (number.equals(contactInfo.getNumber()) || number.equals(contactInfo.toString()))).collect(Collectors.toList());
        if (list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    public Optional<ContactInfo> getContactInfoByNumber(String number) {
        List<ContactInfo> list = getContactInfoStream().filter(contactInfo -> contactInfo.getPhoneNumbers().contains(number) || number.equals(contactInfo.getNumber())).collect(Collectors.toList());
        if (list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    public Optional<ContactInfo> getContactInfoByName(String name) {
        List<ContactInfo> list = getContactInfoStream().filter(contactInfo -> name.equals(contactInfo.toString())).collect(Collectors.toList());
        if (list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    /**
     * A null id gives empty at once; otherwise matching uses getUserID, including its id and
     * hash-code fallbacks.
     */
    public Optional<ContactInfo> getContactInfoByUserId(String userId) {
        if (userId == null) {
            return Optional.empty();
        }
        List<ContactInfo> list = getContactInfoStream().filter(contactInfo -> userId.equals(getUserID(contactInfo))).collect(Collectors.toList());
        if (list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    public Optional<ContactInfo> getContactInfoById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        List<ContactInfo> list = getContactInfoStream().filter(contactInfo -> id.equals(contactInfo.getId())).collect(Collectors.toList());
        if (list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    /**
     * Matches in this order: user ID, then the "extension" property, then "ext", then the primary
     * number; a contact is taken once any of these equals id.
     */
    public Optional<ContactInfo> getContactInfoByUserIdOrExt(String id) {
        Predicate<ContactInfo> find = contactInfo -> {
            AtomicBoolean isFind = new AtomicBoolean(false);
            if (id.equals(getUserID(contactInfo))) {
                isFind.set(true);
            } else {
                Optional<?> prop = Optional.ofNullable(contactInfo.getProperty("extension"));
                if (prop.isPresent()) {
                    prop.ifPresent(o -> isFind.set(id.equals(o)));
                }
                if (!isFind.get()) {
                    prop = Optional.ofNullable(contactInfo.getProperty("ext"));
                    prop.ifPresent(o -> isFind.set(id.equals(o)));
                }
                if (!isFind.get()) {
                    isFind.set(id.equals(contactInfo.getNumber()));
                }
            }
            return isFind.get();
        };
        List<ContactInfo> list = getContactInfoStream().filter(find).collect(Collectors.toList());
        if (list.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(0));
    }

    /**
     * The lock covers only the scheduling; the release and clearing run later on the GUI thread.
     */
    public void releaseViewResources(ArrayList<Pane> nodes) {
        synchronized (this) {
            runLater(() -> {
                for (Pane pane : nodes) {
                    release(pane);
                    pane.getChildren().clear();
                    pane = null;
                }
            });
        }
    }

    /**
     * Runs inline on the JavaFX thread and is otherwise queued there, because scene graph changes
     * must happen on that thread.
     */
    public void releaseViewResources(Pane parentNode) {
        if (Platform.isFxApplicationThread()) {
            release(parentNode);
            parentNode.getChildren().clear();
        } else {
            runLater(() -> {
                release(parentNode);
                parentNode.getChildren().clear();
            });
        }
    }

    /**
     * Walks children from the end so removals do not shift the indices still to be visited. Panes
     * implementing IActionOnRelease get onRelease first. Empty panes and all non-pane nodes are
     * removed, and non-empty panes are emptied recursively but left in place for the caller's
     * clear().
     */
    private void release(Pane parentNode) {
        for (int i = parentNode.getChildren().size() - 1; i >= 0; i--) {
            Node node = parentNode.getChildren().get(i);
            if (node instanceof Pane) {
                Pane pane = (Pane) node;
                if (pane instanceof IActionOnRelease) {
                    ((IActionOnRelease) pane).onRelease();
                }
                if (pane.getChildren().isEmpty()) {
                    parentNode.getChildren().remove(pane);
                    pane = null;
                } else { // has children
                    release(pane);
                }
            } else {
                parentNode.getChildren().remove(node);
                node = null;
            }
        }
    }

    /**
     * Same threading rule as releaseViewResources: inline on the JavaFX thread, queued otherwise.
     */
    public void setFocusNotTraversable(Pane parentNode) {
        if (Platform.isFxApplicationThread()) {
            focusTraversable(parentNode);
        } else {
            runLater(() -> focusTraversable(parentNode));
        }
    }

    /**
     * Marks the pane and every descendant node as not focus-traversable, going depth-first through
     * nested panes.
     */
    private void focusTraversable(Pane parentNode) {
        parentNode.setFocusTraversable(false);
        for (int i = parentNode.getChildren().size() - 1; i >= 0; i--) {
            Node node = parentNode.getChildren().get(i);
            if (node instanceof Pane) {
                Pane pane = (Pane) node;
                if (!pane.getChildren().isEmpty()) {
                    focusTraversable(pane);
                }
            }
            node.setFocusTraversable(false);
        }
    }

    public boolean setContentImage(ImageView imageView, String messageId) {
        return imageUtil.setContentImage(imageView, messageId);
    }

    public void removeContentImage(String messageId) {
        imageUtil.removeContentImage(messageId);
    }

    public ImageResource getContentImage(String messageId) {
        return imageUtil.getContentImage(messageId);
    }

    public void setCachedImage(ImageView imageView, String path) {
        imageUtil.setCachedImage(imageView, path);
    }

    public void setCachedImage(ImageButton imageButton, String path) {
        imageUtil.setCachedImage(imageButton, path);
    }

    public void removeImage(String messageId) {
        imageUtil.removeImage(messageId);
    }

    /**
     * Measures with a Swing JEditorPane at font size 15. The width is fixed and the height left
     * practically unbounded at Short.MAX_VALUE, so the preferred height is what the content needs
     * when wrapped at that width.
     */
    public int getContentTextHeight(int width, String content) {
        JEditorPane dummyEditorPane = new JEditorPane();
        dummyEditorPane.setFont(new java.awt.Font(Constants.DEFAULT_FONT_FAMILY, java.awt.Font.PLAIN, 15));
        dummyEditorPane.setSize(width, Short.MAX_VALUE);
        dummyEditorPane.setText(content);
        return dummyEditorPane.getPreferredSize().height;
    }

    private void getTextHeight(int size) {
        javafx.scene.text.Font font = javafx.scene.text.Font.font("Noto Sans JP", size);
        Text text = new Text("A");
        text.setFont(font);
        new Scene(new Group(text));
        double lineHeight = text.getLayoutBounds().getHeight();
        double baseline = text.getBaselineOffset();
        double descent = lineHeight - baseline;
        double ascent = baseline;
    }

    /**
     * Cuts text into pieces of maxLen characters, the last one shorter. For example 400 characters
     * with maxLen 181 give 181, 181 and 38, and the initial capacity (400+180)/181 is 3. Empty
     * text gives an empty list.
     */
    private static List<String> splitByLength(String text, int maxLen) {
        List<String> parts = new ArrayList<>((text.length() + maxLen - 1) / maxLen);
        for (int i = 0; i < text.length(); i += maxLen) {
            parts.add(text.substring(i, Math.min(i + maxLen, text.length())));
        }
        return parts;
    }

    /**
     * Width and height are cut to int before caching, e.g. 120.9 becomes 120.
     */
    public void setChatTextHeight(String id, double width, double height, int lineHeight) {
        MessageViewsSizeCache.getInstance().put(id, (int) width, (int) height, lineHeight);
    }

    public void setChatTextHeight(String id, double width, double height) {
        MessageViewsSizeCache.getInstance().put(id, (int) width, (int) height);
    }

    /**
     * Uses the cached height when one exists for this message and line height. Otherwise it
     * subtracts the parent's side insets and CONTENT_PADDING from the width and measures the text.
     * It adds twice the padding for multi-line text and adds the parent's and text area's vertical
     * insets. The result is cached under the reduced width. Only the parent's preferred height is
     * set on a cache hit.
     */
    public void setDefaultSize(MyStyledTextArea myStyledTextArea, Pane parent, String messageId, String content, int width, boolean isLink) {
        parent.setMinWidth(width);
        double height = 0;

        int[] cached = MessageViewsSizeCache.getInstance().get(messageId, myStyledTextArea.getLineHeight());
        if (cached != null) {
            height = cached[1];
        } else {
            // apply padding
            Insets in = parent.getInsets();
            // Example: width 400, side insets 10 + 10 and CONTENT_PADDING 8 give a measuring width
            // of 372.
            width -= (int) (in.getRight() + in.getLeft() + ChatCellPane.CONTENT_PADDING);

            height = computeTextHeight(myStyledTextArea, content, width, isLink);
            myStyledTextArea.setPrefHeight(height);
            // Extra padding applies only when the text is taller than one line, so single-line
            // messages stay compact.
            if (height > myStyledTextArea.getLineHeight()) {
                height += ChatCellPane.CONTENT_PADDING * 2D;
            }

            // apply padding
            height += in.getTop() + in.getBottom();
            in = myStyledTextArea.getInsets();
            height += in.getTop() + in.getBottom();

            setChatTextHeight(messageId, width, height, myStyledTextArea.getLineHeight());
        }
        parent.setPrefHeight(height);
    }

    /**
     * The wrap width is scaled to three quarters, e.g. 400 becomes 300. Texts over 200 characters
     * use a further 2.9/3 of that (290) and are measured in 181-character chunks. Each
     * newline-separated paragraph is measured and the heights summed, with one line height as the
     * minimum. With several chunks, 3 px is added per chunk boundary and half a line if the text
     * contains a link; a 400-character text gives 3 chunks and +6.
     */
    private double computeTextHeight(MyStyledTextArea myStyledTextArea, String text, double wrapWidth, boolean isLink) {
        // Texts longer than 200 characters are measured in 181-character chunks.
        List<String> textPart = new ArrayList<>();
        wrapWidth = wrapWidth * 3 / 4;
        if (text.length() > 200) {
            wrapWidth = wrapWidth * 2.9 / 3;
            textPart.addAll(splitByLength(text, 181));
        } else {
            textPart.add(text);
        }

        double height = 0;

        for (String tt : textPart) {
            // The -1 limit keeps trailing empty strings, so text ending in newlines still measures
            // those empty paragraphs.
            String[] paragraphs = tt.split("\n", -1);
            for (int i = 0; i < paragraphs.length; i++) {
                String para = paragraphs[i];
                height += getTextHeight(para, wrapWidth);
            }
        }

        if (height < myStyledTextArea.getLineHeight()) {
            height = myStyledTextArea.getLineHeight();
        }

        if (textPart.size() > 1) {
            height += ((textPart.size() - 1) * 3);
            if (!MyUtils.bindLink(text).isEmpty()) {
                height += myStyledTextArea.getLineHeight() / 2.0;
            }
        }

        return height;
    }

    /**
     * Lays out a JavaFX Text at font size 15 with the given wrapping width. The throwaway Scene
     * lets applyCss resolve styles before the bounds are read. The layout height is scaled by
     * 0.85, e.g. 40 px gives 34 px.
     */
    public double getTextHeight(String text, double wrappingWidth) {

        // Load a font
        javafx.scene.text.Font font = javafx.scene.text.Font.font(Constants.DEFAULT_FONT_FAMILY, 15);

        // Create a Text node
        Text helper = new Text(text);
        helper.setWrappingWidth(wrappingWidth);
        helper.setFont(font);
        helper.setLineSpacing(0);

        // Create a scene attached to the text node
        new Scene(new Group(helper));

        // Lay it out and get the text height
        helper.setManaged(true);
        helper.applyCss();
        Bounds bounds = helper.getLayoutBounds();

        return bounds.getHeight() * 0.85;
    }

    /**
     * Measures the preferred width of the content for the given height, using the same Swing
     * JEditorPane method as getContentTextHeight.
     */
    public int getContentTextWidth(int height, String content) {
        JEditorPane dummyEditorPane = new JEditorPane();
        dummyEditorPane.setSize(Short.MIN_VALUE, height);
        dummyEditorPane.setText(content);
        return dummyEditorPane.getPreferredSize().width;
    }

    public boolean isThumbnailImage(String fileName) {
        return clientUtil.isThumbnailImage(fileName);
    }

    public boolean isHasFileIcon(String suffix) {
        return clientUtil.isHasFileIcon(suffix);
    }

    public MenuItem getMenuItem(String title) {
        return getMenuItem(title, true, null);
    }

    public MenuItem getMenuItem(String title, boolean isGetString) {
        return getMenuItem(title, isGetString, null);
    }

    /**
     * The label, not the MenuItem text, carries the title so it can wrap and be styled. A null
     * color falls back to rgba(28, 28, 28, 1), and the font size is "12" followed by
     * Theme.getFontResolution().
     */
    public MenuItem getMenuItem(String title, boolean isGetString, String color) {
        Label label = new Label(isGetString ? getString(title) : title);
        if (color == null) {
            color = "rgba(28, 28, 28, 1)";
        }
        label.setStyle("-fx-font-family: " + Constants.DEFAULT_FONT_FAMILY + ";" +
                "-fx-font-size: 12" + Theme.getFontResolution() + ";" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: " + color + ";" +
                "-fx-background-color: transparent;");

        MenuItem item = new MenuItem();
        label.setWrapText(true);
        item.setGraphic(label);
        return item;
    }

    public void toClipBoard(MessageInfo messageInfo, boolean isLink) {
        clientUtil.toClipBoard(messageInfo, isLink);
    }

    /**
     * Requires resizeHelper, which initDragListener or initResizeHelper creates.
     */
    public void setIconified(boolean mode) {
        resizeHelper.setIconified(mode);
    }

    public void initDragListener(Pane pane) {
        Stage stage = getParentWindow();
        initDragListener(pane, stage);
    }

    /**
     * resizeHelper is built once around the first stage passed in; later calls with another stage
     * add drag listeners but keep the first stage.
     */
    public void initDragListener(Pane pane, Stage stage) {
        if (resizeHelper == null) {
            resizeHelper = new ResizeHelper(stage);
        }
        resizeHelper.initDragListener(pane);
    }

    public MyImageView getRoundedImage(Image image) {
        return imageUtil.getRoundedImage(image);
    }

    public SessionInfo getSessionInfoByMessageId(String messageId) {
        return clientConnector.getSessionInfoByMessageId(messageId);
    }

    public MessageInfo getMessageInfo(String id, String sessionid) {
        return clientConnector.getMessageInfo(id, sessionid);
    }

    public void shareContact(ContactInfo contactInfo) {
        clientUtil.shareContact(contactInfo);
    }

    public void shareContactList(List<ContactInfo> contactInfoList) {
        clientUtil.shareContactList(contactInfoList);
    }

    public void closeContactListView() {
        clientUtil.closeContactListView();
    }

    public boolean isContactListView() {
        return clientUtil.isContactListView();
    }

    /**
     * Blocks until the dialog closes and returns true only for OK.
     */
    public boolean showBaseAlert(String text) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Phonebox");
        alert.setHeaderText("Test with argument");
        alert.setContentText(text);

        return ButtonType.OK.equals(alert.showAndWait().get());
    }

    public void setFullScreen() {
        resizeHelper.setFullScreen();
    }

    public void setFullVideoScreen() {
        resizeHelper.setFullVideoScreen();
    }

    public void clearFullVideoScreen() {
        resizeHelper.clearLastVideoBounds();
    }

    public void setFullScreenByLayout() {
        if (resizeHelper != null) {
            resizeHelper.setFullScreenByLayout();
        }
    }

    public void setSmoothScrolling(VirtualFlow<?, ?> virtualFlow, Var<Double> estimatedScrollYProperty) {
        clientUtil.setSmoothScrolling(virtualFlow, estimatedScrollYProperty);
    }

    /**
     * Collects distinct non-empty phone detail values in order. When none were found, or the
     * contact is a user, the extension ("extension", else "ext") is put first. Entries equal to
     * the contact's user ID are filtered out. For example details "555", "555", "777" and
     * extension "12" on a user give ["12", "555", "777"].
     */
    public List<String> getPhonesListForMenu(ContactInfo contactInfo) {
        List<String> numbers = new ArrayList<>();

        if (contactInfo == null) {
            return numbers;
        }
        List<ContactInfo.Detail> userDetailList = contactInfo.getPhoneDetails();
        if (!userDetailList.isEmpty()) {
            for (ContactInfo.Detail detail : userDetailList) {
                detail.getLabel();
                String sdetail = detail.getValue().toString();
                if (!sdetail.isEmpty() && !numbers.contains(sdetail)) {
                    numbers.add(detail.getValue().toString());
                }
            }
        }
        if (numbers.isEmpty() || contactInfo.isUser()) {
            Optional<String> ext = Optional.ofNullable(Optional.ofNullable((String) contactInfo.getProperty("extension")).orElse((String) contactInfo.getProperty("ext")));
            ext.ifPresent(s -> numbers.add(0, s));
        }
        return numbers.stream().filter(number -> number != null && !number.equals(getUserID(contactInfo))).collect(Collectors.toList());
    }

    /**
     * A session without a PinChat property counts as not pinned.
     */
    public boolean isPinnedChat(SessionInfo sessionInfo) {
        boolean isPin = false;
        if (sessionInfo.getProperty("PinChat") != null) {
            isPin = (boolean) sessionInfo.getProperty("PinChat");
        }
        return isPin;
    }

    /**
     * Returns the visual bounds of the screen resizeHelper reports as current, as they are.
     */
    public Rectangle2D getCurrentScreenBounds() {
        Rectangle2D originalRectangle = resizeHelper.getCurrentScreen().getVisualBounds();
        double height = originalRectangle.getMinY() < 0
                ? originalRectangle.getHeight() + originalRectangle.getMinY()
                : originalRectangle.getMinY() > 0
                ? originalRectangle.getHeight() - originalRectangle.getMinY()
                : originalRectangle.getHeight();
        return originalRectangle;
    }

    /**
     * True only when no popup and no context menu is recorded as open.
     */
    public boolean isOpenedPopupsListEmpty() {
        return openedPopupsList.isEmpty() && openedMenusList.isEmpty();
    }

    /**
     * The string key and the window object are added under separate locks, each only if not
     * present, so the same popup is never listed twice.
     */
    public void addToOpenedPopupsList(MyPopupWindow myPopupWindow) {
        if (!openedPopupsList.contains(myPopupWindow.toString())) {
            synchronized (openedPopupsList) {
                openedPopupsList.add(myPopupWindow.toString());
            }
        }
        synchronized (openedPopupWindows) {
            if (!openedPopupWindows.contains(myPopupWindow)) {
                openedPopupWindows.add(myPopupWindow);
            }
        }
    }

    /**
     * Removes both the string key and the window object; removing something never added has no
     * effect.
     */
    public void removeFromOpenedPopupsList(MyPopupWindow myPopupWindow) {
        synchronized (openedPopupsList) {
            openedPopupsList.remove(myPopupWindow.toString());
        }
        synchronized (openedPopupWindows) {
            openedPopupWindows.remove(myPopupWindow);
        }
    }

    /**
     * Hides each popup on the GUI thread but does not remove it from either list.
     */
    public void closeAllOpenedPopups() {
        // Snapshot under lock, then hide each window outside the lock.
        List<MyPopupWindow> snapshot;
        synchronized (openedPopupWindows) {
            snapshot = new ArrayList<>(openedPopupWindows);
        }
        for (MyPopupWindow w : snapshot) {
            if (w == null) continue;
            try {
                runLater(w::hide);
            } catch (Exception ignored) {
            }
        }
    }

    // Tracks a fullscreen viewer stage and the Screen it is shown on.
    public void addFullscreenViewer(Stage stage, Screen screen) {
        // Null stage or screen is ignored. Each addition re-runs the call notification toggle so
        // it can react to the new fullscreen viewer.
        if (stage == null || screen == null) return;
        fullscreenViewers.put(stage, screen);
        switchCallNotificationVisibility();
    }

    public void removeFullscreenViewer(Stage stage) {
        // The toggle runs only when the stage was actually tracked, so removing an unknown stage
        // changes nothing.
        if (stage == null) return;
        if (fullscreenViewers.remove(stage) != null) {
            switchCallNotificationVisibility();
        }
    }

    // True when at least one tracked fullscreen viewer is on the current screen.
    public boolean isFullscreenViewerOnCallScreen() {
        // Compares the tracked screens with the screen resizeHelper reports as current; no
        // viewers, a failed lookup or a null screen all give false.
        if (fullscreenViewers.isEmpty()) return false;
        Screen callScreen;
        try {
            callScreen = getCurrentScreen();
        } catch (Exception e) {
            return false;
        }
        if (callScreen == null) return false;
        return fullscreenViewers.containsValue(callScreen);
    }

    /**
     * Menus are tracked only by their toString key; there is no object list for them as there is
     * for popups.
     */
    public void addToOpenedMenusList(MyContextMenu myContextMenu) {
        if (!openedMenusList.contains(myContextMenu.toString())) {
            synchronized (openedMenusList) {
                openedMenusList.add(myContextMenu.toString());
            }
        }
    }

    public void removeFromOpenedMenusList(MyContextMenu myContextMenu) {
        synchronized (openedMenusList) {
            openedMenusList.remove(myContextMenu.toString());
        }
    }

    public String getTimeLabel(long localTime) {
        return clientUtil.getTimeLabel(localTime);
    }

    public String getDateLabel(long localTime) {
        return clientUtil.getDateLabel(localTime);
    }

    public Screen getCurrentScreen() {
        return resizeHelper.getCurrentScreen();
    }

    public void toCenterInScreen(Stage stage) {
        resizeHelper.toCenterInScreen(stage);
    }

    public void toCenterInScreen(Stage stage, double width, double height) {
        resizeHelper.toCenterInScreen(stage, width, height);
    }

    /**
     * Creates resizeHelper only if missing, so a second call with another stage has no effect.
     */
    public void initResizeHelper(Stage parent) {
        if (resizeHelper == null) {
            resizeHelper = new ResizeHelper(parent);
        }
    }

    public boolean isFullScreenMode() {
        return resizeHelper.isFullScreen();
    }

    public boolean isFullVideoScreenMode() {
        return resizeHelper.isFullVideoScreen();
    }

    /**
     * The map is keyed by the LineInfo's equals and hashCode. A line never recorded is stored as
     * false on the first query, so later calls return the same value until setMyVideoEnabledFlag
     * changes it.
     */
    public boolean isMyVideoEnabledFlag(LineInfo lineInfo) {
        // Defaults to false (camera off) when no state is recorded for this call.
        if (!lineInfoVideoMode.containsKey(lineInfo)) {
            lineInfoVideoMode.put(lineInfo, false);
        }
        return lineInfoVideoMode.get(lineInfo);
    }

    public void setMyVideoEnabledFlag(LineInfo lineInfo, boolean myVideoEnabledFlag) {
        lineInfoVideoMode.put(lineInfo, myVideoEnabledFlag);
    }

    /**
     * Each call creates a new indicator styled through the theme's PROGRESS_INDICATOR_STYLE.
     */
    public ProgressIndicator getProgressIndicator() {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        Theme.getInstance().applyTo(Constants.PROGRESS_INDICATOR_STYLE, progressIndicator);
        return progressIndicator;
    }

    public ObservableList<LineInfoPane> getLineInfoPanes() {
        return clientListenersModel.getLineInfoPanes();
    }

    public int getCurrentClientState() {
        return clientListenersModel.getCurrentState();
    }

    public boolean isChatWithTrunks() {
        return isChatWithTrunks;
    }

    /**
     * True only for more than one trunk; a null list or a single trunk gives false. Requires a
     * connector, or get() throws.
     */
    public void setChatWithTrunks() {
        List trunks = getClientConnector().get().getTrunks();
        isChatWithTrunks = trunks != null && trunks.size() > 1;
    }

    /**
     * The headset controller is started in its own try, so a failure there is printed and the pipe
     * server and key hook still start.
     */
    public void startServices() {
        try {
            startHeadsetController();

        } catch (Exception e) {
            e.printStackTrace();
        }
        startPipeServer();
        startKeyHookWatcher();
    }

    /**
     * Shuts down in this order: pipe server, key hook, headset controller, then the observers and
     * listener model, and finally the size cache is flushed. Each of the first steps fails alone
     * without stopping the rest.
     */
    public void closeServices() {
        shutDownPipeServer();
        try {
            stopKeyHookWatcher();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            stopUsbHidController();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clientListenersModel.releaseAllObservers();
        clientListenersModel.shutDown();
        MessageViewsSizeCache.getInstance().flush();
        toLog(getClass().getSimpleName(), "All services was closed");
    }

    /**
     * Runs off the GUI thread and does nothing unless spellcheck.enable is "yes" in any case.
     * Windows and macOS checkers are switched on at once on the GUI thread. Any other checker is
     * switched on from the factory's callback once it reports success. The one-element array lets
     * that callback read the checker the same create call returned; if the callback fires before
     * the assignment it sees null and does nothing.
     */
    public void startSpellChecking(MyStyledTextArea myStyledTextArea) {
        TimerExecutor.getInstance().start(() -> {
            Optional<String> enableFlag = getStringProperty("spellcheck.enable");
            toLog(getClass().getSimpleName(), "Starting Spell Checking enableFlag = " + enableFlag);
            if (enableFlag.isEmpty() || !"yes".equalsIgnoreCase(enableFlag.get())) {
                toLog(TAG, "Spellcheck disabled by flag");
                return;
            }
            // Windows and macOS checkers are enabled below on the GUI thread;
            // other checkers are enabled once the listener reports readiness.
            NativeSpellChecker[] checkerHolder = new NativeSpellChecker[1];
            checkerHolder[0] = NativeSpellCheckerFactory.create(success -> {
                NativeSpellChecker c = checkerHolder[0];
                if (success && c != null
                        && !(c instanceof WindowsSpellChecker)
                        && !(c instanceof MacSpellChecker)) {
                    toLog(TAG, "Spellcheck ready (Linux): " + c.getClass().getSimpleName());
                    myStyledTextArea.enableSpellCheck(true, c);
                }
            });
            NativeSpellChecker checker = checkerHolder[0];
            if (checker == null) {
                toLog(TAG, "Spellcheck: no checker for this platform");
                return;
            }
            if (checker instanceof WindowsSpellChecker) {
                toLog(TAG, "Spellcheck: enabling Windows checker");
                TimerExecutor.getInstance().startInGUI(
                        () -> myStyledTextArea.enableSpellCheck(true, checker));
            }
            if (checker instanceof MacSpellChecker) {
                toLog(TAG, "Spellcheck: enabling macOS checker");
                TimerExecutor.getInstance().startInGUI(
                        () -> myStyledTextArea.enableSpellCheck(true, checker));
            }
        });
    }

    /**
     * Stops only the listener model, leaving the pipe server, headset and key hook running, unlike
     * closeServices.
     */
    public void shutDownClientObserver() {
        clientListenersModel.shutDown();
        toLog(getClass().getSimpleName(), "shutdownNow");
    }

    public void initObservers() {
        clientListenersModel.initObservers();
    }

    /**
     * Runs on a TimerExecutor thread so the connector call does not block the caller; failures are
     * printed.
     */
    public void setRecordingState(boolean mode) {
        TimerExecutor.getInstance().start(() -> {
            try {
                clientConnector.setRecordingState(mode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void checkObserversStates() {
        clientListenersModel.checkObserversStates();
    }

    /**
     * Uses no extra right padding.
     */
    public Pane addServiceLocation(Map link) {
        return addServiceLocation(link, 0);
    }

    public Pane addServiceLocation(Map link, int rightPadding) {
        return clientUtil.addServiceLocation(link, rightPadding);
    }

    public void initImageAndTitle(Stage stage, String title) {
        clientUtil.initImageAndTitle(stage, title);
    }

    /**
     * && binds tighter than ||: the input shows when both sides allow chat, or when both allow
     * SMS.
     */
    public boolean isShowChatInputMessagePane(SessionInfo sessionInfo) {
        return clientConnector.canChat() && sessionInfo.canChat() || clientConnector.canSendSMS() && sessionInfo.canSMS();
    }

    /**
     * A one-to-one chat may pass through the party's own SMS permission, else the session's.
     * Either way at least one SMS trunk must exist.
     */
    public boolean canSMS(SessionInfo sessionInfo) {
        boolean isContactCanChat = false;
        if (isClientsChat(sessionInfo)) {
            isContactCanChat = clientConnector.canSendSMS(sessionInfo.getParties().get(0));
        }
        return (isContactCanChat || sessionInfo.canSMS()) && !clientConnector.getSIPTrunksForSMS().isEmpty();
    }

    /**
     * False without a connector or without MMS trunks; MMS reuses the session's SMS permission.
     */
    public boolean canMMS(SessionInfo sessionInfo) {
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        getClientConnector().ifPresent(clientConnector -> {
            List list = clientConnector.getSIPTrunksForMMS();
            atomicBoolean.set(list != null && !list.isEmpty() && sessionInfo.canSMS());
        });
        return atomicBoolean.get();
    }

    public void removeLoadingPane() {
        mainViewModel.removeLoadingPane();
    }

    public void setStagePosition(boolean isMainScreen) {
        resizeHelper.setPosition(isMainScreen);
    }

    /**
     * Uses a 2000 delay value by default.
     */
    public void addLoadingPane(String text) {
        mainViewModel.addLoadingPane(text, 2000);
    }

    public void addLoadingPane(String text, int delay) {
        mainViewModel.addLoadingPane(text, delay);
    }

    public void switchTab(int tab) {
        mainViewModel.switchTab(tab);
    }

    public void sessionUpdated(SessionInfo sessionInfo) {
        mainViewModel.sessionUpdated(sessionInfo);
    }

    public Bounds getLastBounds() {
        return resizeHelper.getCurrentBounds();
    }

    public void hideStageOnExit() {
        resizeHelper.hideStageOnExit();
    }

    public void restoreStageBounds() {
        resizeHelper.restoreStageBounds();
    }

    public double getCurrentWidth() {
        return resizeHelper.getCurrentWidth();
    }

    /**
     * A null or empty prefix never matches. Checks run in order and stop at the first hit: display
     * name (except "IT Admin") containing the prefix, description starting with it, or extension
     * and number via hasPrefixInNumber; then phone details via checkPhone; then phone-labelled
     * detail values. All tests ignore case, e.g. prefix "an" matches "Ann" or a description
     * "Analytics".
     */
    public boolean isContactInfoInTheList(ContactInfo contactInfo, String prefix) {
        if (contactInfo == null || prefix == null || prefix.isEmpty()) {
            return false;
        }
        AtomicBoolean atomicReference = new AtomicBoolean(
                !contactInfo.toString().isEmpty() &&
                        !"IT Admin".equals(contactInfo.toString()) &&
                        contactInfo.toString().toLowerCase()
                                .contains(prefix.toLowerCase()) ||
                        contactInfo.getDescription() != null &&
                                (contactInfo.getDescription().toLowerCase()
                                        .startsWith(prefix.toLowerCase())) ||
                        hasPrefixInNumber(contactInfo, prefix));
        if (atomicReference.get()) {
            return true;
        }
        if (!atomicReference.get()) {
            atomicReference.set(checkPhone(contactInfo, prefix.toLowerCase()));
        }
        if (!atomicReference.get()) {
            List<ContactInfo.Detail> details = new ArrayList(contactInfo.getUserDetails());
            details.addAll(contactInfo.getCustomDetails());
            List<DetailValue> userDetails = TypeConstantsRT.getDetails(details, contactInfo);
            userDetails.forEach(detailValue -> {
                String value = detailValue.getValue();
                if (value != null && !value.isEmpty() && TypeConstantsRT.tagsOfPhones.contains(detailValue.getLabel())) {
                    String val = value.toLowerCase();
                    boolean has = val.contains(prefix.toLowerCase());
                    if (has) {
                        atomicReference.set(true);
                    }
                }
            });
        }
        return atomicReference.get();
    }

    /**
     * Tests the extension ("extension", else "ext") and then the primary number for the prefix,
     * ignoring case. The number is skipped when it equals the user ID, when the contact is a user,
     * or when it contains '@'. For example ext "201" matches "20", and number "bob@host" never
     * matches.
     */
    private boolean hasPrefixInNumber(ContactInfo contactInfo, String prefix) {
        boolean isHas = false;
        Optional<?> prop = Optional.ofNullable(contactInfo.getProperty("extension"));
        String extension = "";
        String number = contactInfo.getNumber();
        if (number == null || getUserID(contactInfo).equals(number)) {
            number = "";
        }
        if (prop.isPresent()) {
            extension = (String) prop.get();
        }
        if (extension.isEmpty()) {
            prop = Optional.ofNullable(contactInfo.getProperty("ext"));
            if (prop.isPresent()) {
                extension = (String) prop.get();
            }
        }
        if (!extension.isEmpty()) {
            isHas = extension.toLowerCase().contains(prefix.toLowerCase());
        }
        if (!isHas && !contactInfo.isUser() && !number.isEmpty()) {
            if (!number.contains("@")) {
                isHas = number.toLowerCase().contains(prefix.toLowerCase());
            }
        }
        return isHas;
    }

    /**
     * Same tests and order as hasPrefixInNumber, but returns the matching value behind the
     * localized "Phone" label, e.g. "Phone : 201", or "" when nothing matches.
     */
    public String getNumberByPrefix(ContactInfo contactInfo, String prefix) {
        Optional<?> prop = Optional.ofNullable(contactInfo.getProperty("extension"));
        String extension = "";
        String number = contactInfo.getNumber();
        if (number == null || getUserID(contactInfo).equals(number)) {
            number = "";
        }
        if (prop.isPresent()) {
            extension = (String) prop.get();
        }
        if (extension.isEmpty()) {
            prop = Optional.ofNullable(contactInfo.getProperty("ext"));
            if (prop.isPresent()) {
                extension = (String) prop.get();
            }
        }
        if (!extension.isEmpty() && extension.toLowerCase().contains(prefix.toLowerCase())) {
            return getString("Phone") + " : " + extension;
        }
        if (!contactInfo.isUser() && !number.isEmpty() && !number.contains("@") && number.toLowerCase().contains(prefix.toLowerCase())) {
            return getString("Phone") + " : " + number;
        }
        return "";
    }

    /**
     * Null sessions, groups, a null first party and list members all count as having numbers; only
     * the other contacts are checked for a non-empty phone list.
     */
    public boolean isSessionInfoHasNumbers(SessionInfo sessionInfo) {
        boolean hasNumbers = true;
        if (sessionInfo == null || sessionInfo.isGroup()) {
            return true;
        }
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        if (contactInfo == null || isMemberOfList(contactInfo)) {
            return true;
        }
        hasNumbers = contactInfo.getPhoneNumbersList() != null && !contactInfo.getPhoneNumbersList().isEmpty();
        return hasNumbers;
    }

    /**
     * Counts messages with status 1, only in sessions with status below 4 that are not slots;
     * others give 0.
     */
    public long getNewMessagesCount(SessionInfo sessionInfo) {
        long count = 0;
        if (sessionInfo.getStatus() < 4 && !sessionInfo.isSlot()) {
            count = sessionInfo.getMessages().stream().filter(messageInfo -> messageInfo.getStatus() == 1).count();
        }
        return count;
    }

    /**
     * Counts messages with status 12, only in sessions with status below 4.
     */
    public long getMissedCallsCount(SessionInfo sessionInfo) {
        long count = 0;
        if (sessionInfo.getStatus() < 4) {
            count = sessionInfo.getMessages().stream().filter(messageInfo -> messageInfo.getStatus() == 12).count();
        }
        return count;
    }

    /**
     * Keeps sessions whose title is not "Unknown" and either contains the input in any case or has
     * a party number shorter than 20 characters containing it exactly. A null or empty input
     * returns the original list.
     */
    public List<SessionInfo> getSessions(List<SessionInfo> mListValues, String inputText) {
        if (inputText == null || inputText.isEmpty()) {
            return mListValues;
        }
        return mListValues.stream()
                .filter(sessionInfo -> !"Unknown".equals(sessionInfo.toString()) && (sessionInfo.toString().toLowerCase()
                        .contains(inputText.toLowerCase()) || sessionInfo.getPartyNumbers() != null
                        && !sessionInfo.getPartyNumbers().isEmpty() && sessionInfo.getPartyNumbers().stream()
                            .anyMatch(number -> number.length() < 20 && number.contains(inputText))))
                .collect(Collectors.toList());
    }

    public List<SessionInfo> getCalls(List<SessionInfo> mListValues, String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return mListValues;
        }
        // Grouping is (not a CallDateHandler and title contains the prefix, ignoring case) or (one
        // party and checkPhone matches). Date headers can still pass through the second branch.
        return mListValues.stream()
                .filter(sessionInfo -> (!(sessionInfo instanceof CallDateHandler)
                        && (sessionInfo.toString() != null && sessionInfo.toString().toLowerCase().contains(prefix.toLowerCase()))
                        || sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1
                        && checkPhone(sessionInfo.getParties().get(0), prefix))
                )
                .collect(Collectors.toList());
    }

    /**
     * The extension ("extension", else "ext") must contain the prefix exactly as given. Phone
     * details are read from a Map's "value" entry or from toString; spaces and brackets are
     * stripped and the number is lowercased before the contains test. For example "(555) 12 34"
     * becomes "5551234" and matches "5512".
     */
    private boolean checkPhone(ContactInfo contactInfo, String prefix) {
        Optional<String> ext = Optional.ofNullable(Optional.ofNullable((String) contactInfo.getProperty("extension")).orElse((String) contactInfo.getProperty("ext")));
        if (ext.isPresent() && ext.get().contains(prefix)) {
            return true;
        }
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        List<ContactInfo.Detail> details = contactInfo.getPhoneDetails();
        details.forEach(detail -> {
            String number = "";
            if (detail.getValue() instanceof Map) {
                Map m = (Map<?, ?>) detail.getValue();
                number = (String) m.get("value");
            } else {
                number = detail.getValue().toString();
            }
            if (number != null && !number.isEmpty()) {
                number = number.replaceAll("\\s+|\\(|\\)", "");
                boolean eqvPhone = number.toLowerCase().contains(prefix);
                if (eqvPhone) {
                    atomicBoolean.set(true);
                }
            }
        });
        return atomicBoolean.get();
    }

    /**
     * An empty prefix keeps every session with a call.
     */
    public List<SessionInfo> getCalls() {
        return getCalls("");
    }

    /**
     * Keeps sessions with at least one call message (see hasLastCall), then matches the prefix
     * against the title, party numbers shorter than 20 characters, and the last call's caller and
     * called numbers. The result is sorted by the sessions' natural order; sorted then collect
     * keeps that order even on a parallel stream.
     */
    public List<SessionInfo> getCalls(String prefix) {
        Stream<SessionInfo> stream = getSessionInfoStream();
        return stream.parallel().filter(sessionInfo -> {
            if (sessionInfo.getMessages().isEmpty() || !hasLastCall(sessionInfo)) {
                return false;
            }
            if (prefix.isEmpty()) {
                return true;
            }
            MessageInfo messageInfo = sessionInfo.getLastCall();
            String caller = messageInfo.getCallCallerNumber();
            String called = messageInfo.getCallCalledNumber();
            String name = sessionInfo.toString().toLowerCase();
            String pref = prefix.toLowerCase();
            return name.contains(pref) ||
                    sessionInfo.getPartyNumbers() != null
                    && !sessionInfo.getPartyNumbers().isEmpty()
                    && sessionInfo.getPartyNumbers().stream().anyMatch(number -> number.length() < 20 && number.contains(prefix))
                    || caller != null && caller.contains(pref) || called != null && called.contains(pref);
        }).sorted().collect(Collectors.toList());
    }

    /**
     * A call entry is a message of type 8 with bit 0x100 of its code clear.
     */
    private static boolean hasLastCall(SessionInfo sessionInfo) {
        return sessionInfo.getMessages().stream().anyMatch(messageInfo -> (messageInfo.getType() == 8)
                && (messageInfo.getCode() & 0x100) == 0
        );
    }

    public boolean isFocused() {
        return mainViewModel.isFocused();
    }

    // Debounces the stream; items superseded before emission are passed to dropped.
    public <T> ObservableTransformer<T, T> debounceTime(
            final long time, final TimeUnit unit, final Scheduler scheduler,
            final Consumer<? super T> dropped
    ) {
        // Each subscription gets its own counter and queue through defer. Every item is wrapped
        // with a sequence number stored in Timed's time field and queued. When debounce emits one,
        // queued items with a lower number go to dropped, and the emitted one is removed. For
        // example a, b, c in quick succession: c (2) is emitted and a (0) and b (1) go to dropped.
        return o -> Observable.defer(() -> {
            AtomicLong index = new AtomicLong();
            Queue<Timed<T>> queue = new ConcurrentLinkedQueue<>();

            return o.map(v -> {
                        Timed<T> t = new Timed<>(v, index.getAndIncrement(), TimeUnit.NANOSECONDS);
                        queue.offer(t);
                        return t;
                    }
            ).debounce(time, unit, scheduler)
                    .map(
                            timed -> {
                                // Bounds the drain loop at 1000 passes; past that the head entry
                                // is discarded without going to dropped and the value is emitted
                                // anyway.
                                int check = 0;
                                while (!queue.isEmpty()) {
                                    if (check > 1000) {
                                        queue.poll();
                                        toLog(getClass().getSimpleName(), "Failed debounce check = " + check);
                                        return timed.value();
                                    }
                                    Timed<T> t = queue.peek();
                                    if (t.time() < timed.time()) {
                                        queue.poll();
                                        dropped.accept(t.value());
                                    } else if (t == timed) {
                                        queue.poll();
                                        break;
                                    }
                                    check++;
                                }
                                return timed.value();
                            }
                    ).doOnComplete(() -> {
                        // On completion any items still queued are handed to dropped so none are
                        // silently lost.
                        while (!queue.isEmpty()) {
                            dropped.accept(queue.poll().value());
                        }
                    });
        });
    }

    public void setMinWidth(int viewMode) {
        resizeHelper.setMinWidth(viewMode);
    }

    public int getCurrentViewMode() {
        return resizeHelper.getCurrentViewMode();
    }

    /**
     * A null value is replaced with "" and stored, so callers never get null.
     */
    public String getLastAction() {
        if (lastAction.get() == null) {
            lastAction.set("");
        }
        return lastAction.get();
    }

    public SimpleStringProperty lastActionProperty() {
        return lastAction;
    }

    public void clearLastAction() {
        lastAction.set("");
    }

    /**
     * A non-empty action is shown at once; clearing waits 3 s. A non-empty action set within those
     * 3 s is overwritten by "" when the delayed task runs.
     */
    public void setLastAction(String lastAction) {
        if (lastAction.isEmpty()) {
            TimerExecutor.getInstance().setMyAction(() -> this.lastAction.set(lastAction)).startWithDelay(3000);
        } else {
            this.lastAction.set(lastAction);
        }
    }

    public void switchViewMode() {
        mainViewModel.switchViewMode();
    }

    public boolean isShareDesktopPaneShowing() {
        return mainViewModel.isShareDesktopPaneShowing();
    }

    /**
     * The user is admin when listed in the session's admins, when the session status is 3, or when
     * the group gives everyone admin rights (dialog type 3 with status 1).
     */
    public boolean isGroupAdmin(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return false;
        }
        List<String> administrator = sessionInfo.getAdmins();
        return administrator.contains(getUserId()) || sessionInfo.getStatus() == 3 || isGroupWithAllAdmins(sessionInfo);
    }

    public boolean isGroupAdmin(SessionInfo sessionInfo, ContactInfo contactInfo) {
        if (sessionInfo == null) {
            return false;
        }
        List<String> administrator = sessionInfo.getAdmins();
        return administrator.contains(getUserID(contactInfo));
    }

    /**
     * Dialog type 3 with status 1 is treated as a group where every member is admin.
     */
    public boolean isGroupWithAllAdmins(SessionInfo sessionInfo) {
        return sessionInfo != null && sessionInfo.getDialogType() == 3 && sessionInfo.getStatus() == 1;
    }

    /**
     * External contacts have unknown state (-1) and status 0.
     */
    public boolean isExternalContact(ContactInfo contactInfo) {
        return contactInfo != null && contactInfo.getState() == -1 && contactInfo.getStatus() == 0;
    }

    public SessionInfo getCurrentSessionInfo() {
        return mainViewModel.getCurrentSessionInfo();
    }

    public void chatFireScrollEvent(ScrollEvent scrollEvent) {
        mainViewModel.chatFireScrollEvent(scrollEvent);
    }

    public boolean isRegistered() {
        return !notRegistered;
    }

    /**
     * Needs general video permission and a non-group session that allows video calls.
     */
    public boolean canVideo(LineInfo lineInfo) {
        return canVideo() && lineInfo.getSessionInfo() != null && lineInfo.getSessionInfo().canMakeVideoCall() && !lineInfo.getSessionInfo().isGroup();
    }

    /**
     * One-to-one sessions need general video permission; groups need at least one meeting service
     * instead.
     */
    public boolean canVideo(SessionInfo sessionInfo) {
        return sessionInfo.canMakeVideoCall() && (!sessionInfo.isGroup() && canVideo() || sessionInfo.isGroup() && hasMeetingServices());
    }

    /**
     * False when there is no connector or the list is null or empty.
     */
    public boolean hasMeetingServices() {
        AtomicReference<List> list = new AtomicReference<>();
        getClientConnector().ifPresent(clientConnector -> list.set(clientConnector.getMeetingServices()));
        return list.get() != null && !list.get().isEmpty();
    }

    /**
     * Queues the action on the GUI thread through TimerExecutor.
     */
    public void runLater(MyAction myAction) {
        TimerExecutor.getInstance().startInGUI(myAction);
    }

    /**
     * True only when "callfromphone" is set to true.
     */
    public boolean isPhoneConnected() {
        return clientConnector.getProperty("callfromphone") != null && (boolean) clientConnector.getProperty("callfromphone");
    }

    public String getConnectedSipDevice() {
        return clientConnector.getSIPDevice();
    }

    public ContactInfo getUserInfo() {
        return clientConnector.getUserInfo(false);
    }

    public String getUserId() {
        return clientConnector.getUserId();
    }

    public boolean isMousePointerUnderWindow() {
        return resizeHelper.isMousePointerUnderWindow();
    }

    public Optional<Image> getImageFromFile(File file, int imageWidth, int imageHeight) {
        return imageUtil.getImageFromFile(file, imageWidth, imageHeight);
    }

    public ImageResource getImageResourceFromResourcesFile(String image) {
        return imageUtil.getImageResourceFromResourcesFile(image);
    }

    public void addTextAreaToReply(Pane pane, MessageInfo messageInfo) {
        addTextAreaToReply(pane, messageInfo, false);
    }

    public void addTextAreaToReply(Pane pane, MessageInfo messageInfo, boolean isReplay) {
        clientUtil.addTextAreaToReply(pane, messageInfo, isReplay);
    }

    /**
     * resizeParent sets min, pref and max height to the text height plus 20, capped at the stage
     * height minus 220. For example height 100 on a 600 px stage gives 120, and on a 300 px stage
     * gives 80. The other callbacks do nothing.
     */
    public VirtualizedScrollPane<MyStyledTextArea> addTextAreaToPane(Pane pane, String text) {
        return clientUtil.addTextAreaToPane(pane, text, new IInnerMessageTextArea() {
            @Override
            public void resizeParent(int height, int linesCount) {
                // Fit the pane to the text height plus 20, capped by the stage height minus 220.
                int h = height + 20;
                double stageHeight = getStageHeight();

                pane.setPrefHeight(Math.min(stageHeight - 220, h));
                pane.setMinHeight(Math.min(stageHeight - 220, h));
                pane.setMaxHeight(Math.min(stageHeight - 220, h));
            }

            @Override
            public void sendMessage(String message) {// noop
            }

            @Override
            public void clearEditedMessage() {// noop
            }

            @Override
            public void clearMessagePane(int height) {// noop
            }
        });
    }

    /**
     * Falls back to WINDOW_HEIGHT before resizeHelper exists.
     */
    private double getStageHeight() {
        return resizeHelper != null ? resizeHelper.getStageHeight() : Constants.WINDOW_HEIGHT;
    }

    /**
     * Wakes the connector and then clears the phone device's sleep flag; errors are printed.
     */
    public void onWakeUp() {
        try {
            clientConnector.onWakeUp();
            clientConnector.getPhoneDevice().setSleep(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSleep() {
        try {
            clientConnector.getPhoneDevice().setSleep(true);
            toLog(getClass().getSimpleName(), "onSleep done");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadRegistrationScene() {
        try {
            mainViewModel.loadRegistrationScene();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void createMeeting(SessionInfo sessionInfo) {
        clientUtil.createMeeting(sessionInfo);
    }

    public void setStyledTextControl(Text text, boolean isBold, String color, int size, boolean isLink) {
        clientUtil.setStyledTextControl(text, isBold, color, size, isLink);
    }

    /**
     * Null content becomes "". Matches of text are highlighted through getIndexRanges; on any
     * error the content is shown as one unstyled Text.
     */
    public TextFlow addStyledTextArea(String content, String text, String color, int size) {
        if (content == null) {
            content = "";
        }
        List<Text> indexRanges = null;
        TextFlow myStyledTextArea = new TextFlow();
        try {
            indexRanges = getIndexRanges(content, text, color, size);
            for (Text str : indexRanges) {
                myStyledTextArea.getChildren().add(str);
            }
        } catch (Exception e) {
            myStyledTextArea.getChildren().add(new Text(content));
            toLog(getClass().getSimpleName(), "Error setContentToStyledTextArea : " + content + " e : " + e.getMessage());
        }
        myStyledTextArea.setStyle("-fx-cursor: hand;");
        return myStyledTextArea;
    }

    /**
     * Splits content into alternating normal and highlighted Text pieces around each
     * case-insensitive match. For example "Hello World" with "wor" gives "Hello ", "Wor" and "ld";
     * highlighted pieces keep the content's own casing. An empty input or no match gives one
     * normal Text.
     */
    public List<Text> getIndexRanges(String content, String inputText, String color, int size) throws Exception {
        List<Text> parsedContent = new ArrayList<>();
        if (content == null) {
            return parsedContent;
        }
        int index = content.toLowerCase().indexOf(inputText.trim().toLowerCase());
        if (!inputText.isEmpty() && index != -1) {
            // Throws NoSuchElementException if the style is missing; addStyledTextArea and
            // setContentToStyledTextArea catch it and fall back to plain text.
            String searchTextSelectedColor = getStyle(Constants.SEARCH_TEXT_SELECTED_COLOR).get();
            int startIndex = 0;
            while (index != -1) {
                String sub = content.substring(startIndex, index);
                Text regularText = new Text(sub);
                setStyledTextControl(regularText, false, color, size, false);
                parsedContent.add(regularText);
                sub = content.substring(index, index + inputText.length());
                Text selectedText = new Text(sub);
                setStyledTextControl(selectedText, false, searchTextSelectedColor, size, false);
                parsedContent.add(selectedText);
                startIndex = index + inputText.length();
                index = content.toLowerCase().indexOf(inputText.toLowerCase(), startIndex);
            }
            if (startIndex < content.length()) {
                String sub = content.substring(startIndex);
                Text regularText = new Text(sub);
                setStyledTextControl(regularText, false, color, size, false);
                parsedContent.add(regularText);
            }
        }
        if (parsedContent.isEmpty()) {
            Text regularText = new Text(content);
            setStyledTextControl(regularText, false, color, size, false);
            parsedContent.add(regularText);
        }
        return parsedContent;
    }

    /**
     * Replaces the TextFlow's children; on error the old children are cleared and the plain
     * content is shown instead.
     */
    public void setContentToStyledTextArea(TextFlow myStyledTextArea, String content, String text, String color, int size) {
        try {
            List<Text> indexRanges = getIndexRanges(content, text, color, size);
            myStyledTextArea.getChildren().clear();
            for (Text str : indexRanges) {
                myStyledTextArea.getChildren().add(str);
            }
        } catch (Exception e) {
            toLog(getClass().getSimpleName(), "Error setContentToStyledTextArea : " + content + " e: " + e.getMessage());
            myStyledTextArea.getChildren().clear();
            myStyledTextArea.getChildren().add(new Text(content));
        }
    }


    public String getCallTitle(String sessionName, MessageInfo messageInfo) {
        return clientUtil.getCallTitle(sessionName, messageInfo);
    }

    public String getTrunkLabel(MessageInfo messageInfo, String number) {
        return clientUtil.getTrunkLabel(messageInfo, number);
    }

    public boolean isRegistrationPaneShow() {
        return mainViewModel != null && mainViewModel.isRegistrationPaneShow();
    }

    /**
     * Does nothing unless clientUtil exists and a line is active.
     */
    public void updateTransferView(String serviceId) {
        if (clientUtil != null && AudioCaller.getActiveLine() != null) {
            clientUtil.updateTransferView(serviceId);
        }
    }

    public void setBackgroundImage(ImageView fxIvBackground, String image) {
        resizeHelper.setBackgroundImage(fxIvBackground, image);
    }

    public void reloadObjectsOK(Map<String, Object> reloadMap) {
        if (mainViewModel != null) {
            mainViewModel.reloadObjectsOK(reloadMap);
        }
    }

    public void updateSessionsTabs(SessionInfo sessionInfo, int mode) {
        if (mainViewModel != null) {
            mainViewModel.updateSessionsTabs(sessionInfo, mode);
        }
    }

    public void initHotKeys(Stage stage) {
        HotKeysUtils.getInstance().addHotKey(stage, "Open_search_pane_in_chat");
        HotKeysUtils.getInstance().addHotKey(stage, "Answer_call");
        HotKeysUtils.getInstance().addHotKey(stage, "Hang_up");
        HotKeysUtils.getInstance().addHotKey(stage, "Toggle_mute");
        HotKeysUtils.getInstance().addHotKey(stage, "Open_transfer_pop_up");
        HotKeysUtils.getInstance().addHotKey(stage, "Toggle_Hold");
        HotKeysUtils.getInstance().addHotKey(stage, "Open_add_to_call_pop_up");
    }

    public void initParkLines() {
        if (mainViewModel != null) {
            mainViewModel.initParkLines();
        }
    }

    /**
     * Only one-to-one, non-group sessions can be blocked; the single party is checked.
     */
    public boolean isContactInfoBlocked(SessionInfo sessionInfo) {
        if (!sessionInfo.isGroup() && sessionInfo.getParties().size() == 1) {
            ContactInfo contactInfo = sessionInfo.getParties().get(0);
            return isContactInfoBlocked(contactInfo);
        }
        return false;
    }

    /**
     * Blocked needs both status 3 and a "blocked" property equal to Boolean.TRUE.
     */
    public boolean isContactInfoBlocked(ContactInfo contactInfo) {
        return contactInfo != null && contactInfo.getStatus() == 3 && Boolean.TRUE.equals(contactInfo.getProperty("blocked"));
    }

    /**
     * Session status 5 or 6 means the contact has left.
     */
    public boolean isContactLeftSession(SessionInfo sessionInfo) {
        return sessionInfo != null && (sessionInfo.getStatus() == 5 || sessionInfo.getStatus() == 6);
    }

    /**
     * Muted when the "nodisturb" property is true; a missing property counts as not muted.
     */
    public boolean isSessionMuted(SessionInfo sessionInfo) {
        return sessionInfo.getProperty("nodisturb") != null && (boolean) sessionInfo.getProperty("nodisturb");
    }

    /**
     * Applies only to dialog type 3 and only when the sender resolves to a known user contact;
     * then the disableGroupOutgoingNotification property decides. Any other case gives false.
     */
    public boolean isDisableGroupOutgoingNotification(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (sessionInfo.getDialogType() == 3) {
            AtomicBoolean disableGroupChatNotification = new AtomicBoolean(false);
            String userId = messageInfo.getSenderId();
            getContactInfoByUserId(userId).ifPresent(contactInfo -> {
                if (contactInfo.isUser()) {
                    getBooleanProperty("disableGroupOutgoingNotification").ifPresent(disableGroupChatNotification::set);
                }
            });
            return disableGroupChatNotification.get();
        }
        return false;
    }

    /**
     * True only when the property is set to true and the session has dialog type 3.
     */
    public boolean isDisableGroupChatNotification(SessionInfo sessionInfo, MessageInfo messageInfo) {
        AtomicBoolean disableGroupChatNotification = new AtomicBoolean(false);
        getBooleanProperty("disableGroupChatNotification").ifPresent(bln -> {
            disableGroupChatNotification.set(bln && sessionInfo.getDialogType() == 3);
        });
        return disableGroupChatNotification.get();
    }

    /**
     * Accepts a Boolean or any value whose text parses as true, e.g. "TRUE" gives true and "yes"
     * gives false. Any failure, including a missing connector, gives false.
     */
    public static boolean IS_DEBUG_MODE() {
        boolean isExtendedLog = false;
        try {
            if (getInstance().clientConnector.getProperty("extended_log") != null) {
                if (getInstance().clientConnector.getProperty("extended_log") instanceof Boolean) {
                    isExtendedLog = (Boolean) getInstance().clientConnector.getProperty("extended_log");
                } else {
                    isExtendedLog = Boolean.parseBoolean(getInstance().clientConnector.getProperty("extended_log").toString());
                }
            }
        } catch (Exception ignored) {
        }
        return isExtendedLog;
    }

    /**
     * Null id or image is ignored without reaching ImageUtil.
     */
    public void putAvatarImage(String avatarId, ImageResource imageResource) {
        if (avatarId == null || imageResource == null) {
            return;
        }
        imageUtil.putAvatarImage(avatarId, imageResource);
    }

    /**
     * Needs the connector; its exceptions pass to the caller, as with resetPassword and
     * authWithService.
     */
    public List getLoginOptions(String serverAddress) throws Exception {
        return this.clientConnector.getLoginOptions(serverAddress);
    }

    public Map resetPassword(String domain, String login) throws Exception {
        return this.clientConnector.resetPassword(domain, login);
    }

    public void authWithService(String serverAddress) throws Exception {
        this.clientConnector.authWithService(serverAddress);
    }

    public void saveAuthWithServices(List authWithServices) {
        this.authWithServices = authWithServices;
    }

    public List getAuthWithServices() {
        return authWithServices;
    }

    /**
     * True when either autologin or autostart is set to true; missing values count as false.
     */
    public boolean isAutoLogin() {
        Optional<Boolean> autologin = getBooleanProperty("autologin");
        Optional<Boolean> autostart = getBooleanProperty("autostart");
        if (IS_DEBUG_MODE()) {
            toLog(getClass().getSimpleName(), "isAutoLogin() autologin : " + autologin + " autostart : " + autostart);
        }
        return autologin.isPresent() && autologin.get() || autostart.isPresent() && autostart.get();
    }
}
