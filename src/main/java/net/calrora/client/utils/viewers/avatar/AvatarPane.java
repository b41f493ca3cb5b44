/*
 * Shows a round avatar for a contact or session: an initials label on a background colour taken
 * from a hash, replaced by the avatar image once one is found. build derives the pane id and shows
 * the label. When the object reports an avatar, build tries the shared image cache, then the
 * avatar file on disk, and finally asks the client connector to load it and listens for the load
 * notification. ImageUtil.loadAvatar is shared by all panes and holds ids whose load is pending,
 * so a given id is requested only once while it stays in that set, but every pane showing that id
 * registers as an observer. A matching notification evicts the cache entry, redraws the image from
 * disk and stores the new image in the cache.
 */
package net.calrora.client.utils.viewers.avatar;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.observer.IGUIObservable;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.resources.ImageResource;
import net.calrora.client.constants.Constants;
import net.calrora.client.constants.IntentConstants;
import net.calrora.client.utils.image.ImageUtil;
import net.calrora.client.utils.viewers.IActionOnRelease;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarPane extends HBox implements IGUIObservable, IActionOnRelease {

    private final Label labelAvatar = new Label();
    /**
     * Side length in pixels; the label's corner radius is size/2, which makes a square label
     * round.
     */
    private int size = 32;
    private String backgroundColor = "white";
    /**
     * A value of -1 makes setLabelView return without touching the label.
     */
    private int fontSize = 14;
    /**
     * Compared with the ids in load notifications to pick out this pane's avatar.
     */
    private String paneId;
    /**
     * When true, build shows the file already on disk and caches it, without asking the connector
     * to load a new one.
     */
    private boolean reload = false;
    /**
     * Only ContactInfo and SessionInfo get an image; any other object only supplies initials
     * through toString.
     */
    private Object objectInfo;
    /**
     * Holds the image view and the label on top of each other; whichever is brought to front, with
     * the label hidden or shown, decides what the user sees.
     */
    private final StackPane innerBox = new StackPane();
    private final ImageView fx_ivImageViewer = new ImageView();

    /**
     * Sets width bounds only; the image view's fit size is set separately by
     * ClientSingleton.setAvatarImage or setImageView.
     */
    public AvatarPane setSize(int size) {
        this.size = size;
        setMinWidth(size);
        setMaxWidth(size);
        this.labelAvatar.setMinHeight(size);
        this.labelAvatar.setMinWidth(size);
        this.labelAvatar.setMaxHeight(size);
        this.labelAvatar.setMaxWidth(size);
        this.innerBox.setMaxWidth(size);
        this.innerBox.setMinWidth(size);
        return this;
    }

    public AvatarPane setObjectInfo(Object objectInfo) {
        this.objectInfo = objectInfo;
        return this;
    }

    public AvatarPane setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /**
     * objectInfo must be set first; with no object the current colour is kept.
     */
    public AvatarPane setDefaultBackgroundColor() {
        if(objectInfo != null)
            backgroundColor = getAvatarBackground(objectInfo);
        return this;
    }

    public AvatarPane setFontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public AvatarPane setReload(boolean reload) {
        this.reload = reload;
        return this;
    }
    
    /**
     * Unlike the private constructor, this one does not call build, so callers chain setters and
     * then call build themselves.
     */
    public AvatarPane() {
        this.innerBox.setAlignment(Pos.CENTER_LEFT);
        this.setAlignment(Pos.CENTER);
        this.getChildren().add(innerBox);
        this.labelAvatar.setAlignment(Pos.CENTER);
        this.fx_ivImageViewer.setSmooth(true);
        this.fx_ivImageViewer.setPreserveRatio(true);
        this.fx_ivImageViewer.setPickOnBounds(true);
        // Starts transparent until a colour is given.
        this.setBackgroundColor("rgba(0,0,0,0)");
        this.innerBox.getChildren().addAll(fx_ivImageViewer,labelAvatar);
    }

    public static AvatarPane getInstance(){
        return new AvatarPane();
    }

    public static AvatarPane getInstance(Object object, int width, String backgroundColor) {
        return new AvatarPane(object, width, backgroundColor);
    }

    /**
     * The background comes from the object's hash, so the same object text always gets the same
     * colour.
     */
    public static AvatarPane getInstance(Object object, int width, int fontSize, boolean reload) {
        String color = getAvatarBackground(object);
        return new AvatarPane(object, width, color, fontSize, reload);
    }

    // Derives a stable background color from the hash of the object's text
    private static String getAvatarBackground(Object object) {
        // With no object, the theme's subject text fill is used as the colour.
        if(object == null){
            return ClientSingleton.getInstance().getStyleValue(Constants.SUBJECT_TEXT_FILL);
        }
        // For example, a hash of 1234567 gives "1234567", and its first six digits produce
        // rgba(112,134,156, 0.5); a hash of 42 is padded to "421111" and gives rgba(142,111,111,
        // 0.5).
        StringBuilder s = new StringBuilder(String.valueOf(Math.abs(object.toString().hashCode())));
        while (s.length()<6)
            s.append("1");
        StringBuilder hash = new StringBuilder(s.toString());
        // Each channel is "1" followed by two digits, so it stays between 100 and 199, which keeps
        // the colour light, at half opacity.
        return "rgba(1"+hash.charAt(0)+hash.charAt(1)+",1"+hash.charAt(2)+hash.charAt(3)+",1"+hash.charAt(4)+hash.charAt(5)+", 0.5)";
    }

    public static AvatarPane getInstance(Object object, int width, String backgroundColor, int fontSize, boolean reload) {
        return new AvatarPane(object, width, backgroundColor, fontSize, reload);
    }

    private AvatarPane(Object object, int size, String backgroundColor) {
        this(object,size,backgroundColor,15,false);
    }

    private AvatarPane(Object object, int size, String backgroundColor, int fontSize, boolean reload) {

        this.innerBox.setAlignment(Pos.CENTER_LEFT);
        this.setAlignment(Pos.CENTER);
        this.getChildren().add(innerBox);
        this.labelAvatar.setAlignment(Pos.CENTER);
        this.fx_ivImageViewer.setSmooth(true);
        this.fx_ivImageViewer.setPreserveRatio(true);
        this.fx_ivImageViewer.setPickOnBounds(true);
        this.setBackgroundColor("-fx-background-color:rgb(0,0,0,0");
        this.innerBox.getChildren().addAll(fx_ivImageViewer,labelAvatar);
        this.objectInfo = object;
        // setSize must run before the radius is computed so the label bounds match the radius.
        this.setSize(size);
        this.backgroundColor = backgroundColor;
        this.fontSize = fontSize;
        this.reload = reload;
        int radius = size/2;

        String stRadius = " " + radius + " " + radius + " " + radius + " " + radius + ";";
        String color = Theme.getInstance().isDarkTheme() ? "white" : "#252b40";
        // This style is applied at once; setLabelView later reapplies it on the UI thread with the
        // current field values.
        this.labelAvatar.setStyle("-fx-text-fill: "+color+";-fx-font-size:" +
                fontSize + ";" +
                "-fx-border-radius:" + stRadius +
                "-fx-background-radius:" + stRadius +
                "-fx-background-color:" + backgroundColor +";");
        // For a non-null object this replaces the passed colour with the hash colour, and the
        // label uses that colour from setLabelView onwards.
        this.setDefaultBackgroundColor();
        this.build();
    }

    public AvatarPane build() {

        // paneId must be set before any load request, because notifications are matched against
        // it.
        if (objectInfo instanceof ContactInfo) {
            paneId = ClientSingleton.getInstance().getUserID((ContactInfo) objectInfo);
        } else if (objectInfo instanceof SessionInfo) {
            paneId = ((SessionInfo) objectInfo).getSessionId();
        }

        // The initials are always shown first; an image, when found, is brought in front of them
        // later.
        setLabelView();

        if(hasAvatar()) {
            if(reload) {
                // The reload path shows the file on disk and caches it, without a cache lookup
                // first.
                setPreloadImage(reload, false);
            }else{
                String avatarId = getAvatarId();
                // A cache hit fills the image view directly; clipping and hiding the label are
                // queued on the UI thread.
                if(avatarId != null && ClientSingleton.getInstance().setAvatarImage(fx_ivImageViewer, avatarId, size, size)){
                    ClientSingleton.getInstance().runLater(this::onSetImageView);
                } else {
                    loadAvatar();
                }
            }
        }

        return this;
    }

    /**
     * withSave stores a decoded image in the shared cache; withLoad asks the connector for a fresh
     * avatar and subscribes to the load events.
     */
    private void setPreloadImage(boolean withSave, boolean withLoad) {

        try {
            ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
            if (withLoad) {
                // The shared set keeps several panes for the same id from sending duplicate
                // requests; observer registration below still happens for every pane.
                if (!ImageUtil.loadAvatar.contains(paneId)) {
                    ImageUtil.loadAvatar.add(paneId);
                    if (objectInfo instanceof ContactInfo) {
                        clientConnector.loadAvatar((ContactInfo) objectInfo);
                    } else {
                        clientConnector.loadAvatar((SessionInfo) objectInfo);
                    }
                }

                ClientSingleton.getInstance().addObserver(this, new String[]{
                        IntentConstants.CONTACT_IMAGE_LOAD,
                        IntentConstants.SESSION_IMAGE_LOAD
                });
            }
            // Whatever avatar file is already on disk is shown while the load is pending. An
            // exception here falls back to the initials label.
            setPreloadAvatar(withSave);

        } catch (Exception ex) {
            ClientSingleton.toLog(getClass().getSimpleName(),
                    "Error: setPreloadImage objectInfo " + objectInfo + " error : " + ex.getMessage());
            setLabelView();
        }
    }

    /**
     * Reads from the cache first and falls back to the file on disk, caching what is decoded.
     */
    private void setAvatarImage(String id) {
        boolean isSetAvatarImage = ClientSingleton.getInstance().setAvatarImage(fx_ivImageViewer, id, size, size);
        if (isSetAvatarImage) {
            ClientSingleton.getInstance().runLater(this::onSetImageView);
        } else {
            setPreloadImage(true, false);
        }
    }

    /**
     * From build this is only reached with reload false, so the disk image is also cached.
     */
    private void loadAvatar() {
        setPreloadImage(!reload, true);
    }

    private void onSetImageView(){
        if(fx_ivImageViewer == null){
            return;
        }
        // Arc sizes equal to the fit size make the clip a circle for a square image, or an ellipse
        // otherwise.
        Rectangle clip = new Rectangle(fx_ivImageViewer.getFitWidth(), fx_ivImageViewer.getFitHeight());
        int ARC_WIDTH = (int) fx_ivImageViewer.getFitWidth();
        clip.setArcWidth(ARC_WIDTH);
        int ARC_HEIGHT = (int) fx_ivImageViewer.getFitHeight();
        clip.setArcHeight(ARC_HEIGHT);
        fx_ivImageViewer.setClip(clip);
        fx_ivImageViewer.toFront();
        this.labelAvatar.setVisible(false);
    }

    /**
     * The colour is hashed from the given name rather than from objectInfo.
     */
    public void setLabelView(String name, int width, int fontSize){
        this.setSize(width);
        this.fontSize = fontSize;
        setMinWidth(size);
        setMaxWidth(size);
        this.backgroundColor = getAvatarBackground(name);
        this.setLabelView(name);
    }

    public void setLabelView(){
        this.setLabelView(null);
    }

    public void setLabelView(String name){

        // Panes that should show no text set fontSize to -1.
        if(fontSize == -1){
            return;
        }

        // Queued on the UI thread, so the label changes after this method returns and after any
        // earlier queued image update.
        ClientSingleton.getInstance().runLater(() -> {
            // A null name falls back to objectInfo's text, or "U" when there is no object.
            final String chars = name == null ? getContactChars() : getContactChars(name);
            labelAvatar.setText(chars);
            String stRadius = " " + size/2 + " " + size/2 + " " + size/2 + " " + size/2 + ";";
            String color = Theme.getInstance().isDarkTheme() ? "white" : "#252b40";
            labelAvatar.setStyle("-fx-text-fill: "+color+";-fx-font-size:" +
                    fontSize + ";" +
                    "-fx-border-radius:" + stRadius +
                    "-fx-background-radius:" + stRadius +
                    "-fx-background-color:" + backgroundColor +";");
            if(!labelAvatar.isVisible()) {
                labelAvatar.setVisible(true);
            }
            labelAvatar.toFront();
        });
    }

    /**
     * A session without its own avatar counts as having one when it has exactly one party and that
     * contact has one.
     */
    private boolean hasAvatar() {
        if(objectInfo instanceof ContactInfo){
            return ((ContactInfo)objectInfo).hasAvatar();
        } else if (objectInfo instanceof SessionInfo){
            SessionInfo sessionInfo = (SessionInfo)objectInfo;
            if(sessionInfo.hasAvatar()){
                return true;
            } else if(sessionInfo.getParties().size() == 1){
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                return contactInfo.hasAvatar();
            }
        }
        return false;
    }

    /**
     * Mirrors hasAvatar: a contact gives its own user id, while the single party of a session
     * gives the id from ClientSingleton.getUserID; null means no avatar is known.
     */
    public String getAvatarId() {
        String avatarId = null;
        if (objectInfo instanceof ContactInfo) {
            if (((ContactInfo) objectInfo).hasAvatar()) {
                avatarId = ((ContactInfo) objectInfo).getUserID();
            }
        } else if (objectInfo instanceof SessionInfo) {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                avatarId = sessionInfo.getSessionId();
            } else if (sessionInfo.getParties().size() == 1) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                avatarId = ClientSingleton.getInstance().getUserID(contactInfo);
            }
        }
        return avatarId;
    }

    public String getSessionId() {
        if (objectInfo instanceof SessionInfo) {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            return sessionInfo.getSessionId();
        }
        return null;
    }

    /**
     * Any object that is not a ContactInfo is cast to SessionInfo.
     */
    private void removeAvatar(Object objectInfo) throws Exception {
        if (objectInfo instanceof ContactInfo) {
            ClientSingleton.getInstance().removeAvatar(((ContactInfo) objectInfo).getUserID());
        } else {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                ClientSingleton.getInstance().removeAvatar(sessionInfo.getSessionId());
            } else if (sessionInfo.getParties().size() == 1) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                if (contactInfo.hasAvatar()) {
                    ClientSingleton.getInstance().removeAvatar(ClientSingleton.getInstance().getUserID(contactInfo));
                }
            }
        }
    }

    private String getContactChars() {
        return getContactChars(objectInfo == null ? null : objectInfo.toString());
    }

    /**
     * Takes the first letter or digit of each of the first two space-separated words, falling back
     * to the word's first character, and uppercases it. "john smith" gives "JS", "#dev team" gives
     * "DT", "Alice" gives "A" and an empty string gives "".
     */
    private String getContactChars(String name) {

        StringBuilder ret = new StringBuilder();
        if (name != null) {
            StringTokenizer tokenizer = new StringTokenizer(name," ");
            // i counts words, so at most two initials are produced.
            for (int i = 1; tokenizer.hasMoreTokens() && i <= 2; i++) {
                try {
                    String word = tokenizer.nextToken();
                    char c = 0;
                    for (int index = 0; index < word.length(); index++) {
                        char c1 = word.charAt(index);
                        if (Character.isAlphabetic(c1) || Character.isDigit(c1)) {
                            c = c1;
                            break;
                        }
                    }
                    if (c == 0) {
                        c = word.charAt(0);
                    }
                    ret.append(String.valueOf(c).toUpperCase());
                } catch (Exception ex) {
                }
            }
        }else{
            ret = new StringBuilder("U");
        }
        return ret.toString();
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data) {
        // Contact events are identified by a "contactInfo" entry and session events by a
        // SESSION_IMAGE_LOAD entry in the data map, not by the action string.
        if (data.containsKey("contactInfo")) {
                ContactInfo contactInfo = (ContactInfo) data.get("contactInfo");
                // Only the notification for this pane's own id is handled; others are ignored.
                if (ClientSingleton.getInstance().getUserID(contactInfo).equals(paneId)) {
                    ImageUtil.loadAvatar.remove(paneId);
                    String avatarId = getAvatarId();
                    if (avatarId != null) {
                        // The stale cache entry is evicted first, so setAvatarImage misses the
                        // cache and decodes the new file from disk.
                        ClientSingleton.getInstance().removeAvatar(avatarId);
                        setAvatarImage(avatarId);
                        // The pane stops listening only when an avatar id exists; otherwise it
                        // stays registered.
                        ClientSingleton.getInstance().removeObserver(this, new String[]{
                                IntentConstants.CONTACT_IMAGE_LOAD,
                                IntentConstants.SESSION_IMAGE_LOAD
                        });
                    }
                }
        } else if(data.containsKey(IntentConstants.SESSION_IMAGE_LOAD)){
            // Only event 3 is handled for sessions; other values are ignored.
            int event = (int) data.get("event");
            if (event == 3) {
                SessionInfo sessionInfo = (SessionInfo) data.get("sessionInfo");
                if (sessionInfo.getSessionId().equals(paneId)) {
                        ImageUtil.loadAvatar.remove(paneId);
                        String avatarId = getAvatarId();
                        if (avatarId != null) {
                            ClientSingleton.getInstance().removeAvatar(avatarId);
                            setAvatarImage(avatarId);
                            ClientSingleton.getInstance().removeObserver(this, new String[]{
                                    IntentConstants.CONTACT_IMAGE_LOAD,
                                    IntentConstants.SESSION_IMAGE_LOAD
                            });
                        }
                    }
                }
            }
    }

    /**
     * Hovering shows a hand cursor and a drop shadow; the click handler is supplied by the caller.
     */
    public void setMouseListeners(EventHandler<MouseEvent> mouseEvent) {

        innerBox.setOnMouseExited(event -> {
            ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
            setSelection(false);
        });

        innerBox.setOnMouseEntered(event -> {
            ((Node) event.getSource()).setCursor(Cursor.HAND);
            setSelection(true);
        });

        innerBox.setOnMouseClicked(mouseEvent);
    }

    /**
     * Rebuilds the full style each time, so turning the selection off removes the shadow; the
     * radius here is size rather than size/2.
     */
    private void setSelection(boolean mode) {
        final String baseStyle = "-fx-background-color: " + backgroundColor +
                ";-fx-background-insets: 0 0 0 0;-fx-border-insets: 2 2 2 2;" +
                "-fx-border-radius: " + size + " " + size + " " + size + " " + size + ";" +
                "-fx-background-radius: " + size + " " + size + " " + size + " " + size + ";";
        this.innerBox.setStyle(baseStyle +
                (mode ? "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.16), 4, 0, 0, 0);" : ""));
    }

    /**
     * Unsubscribes from load events so the observer registry no longer calls this pane. After
     * this, hasAvatar and getAvatarId see no object and the pane's children are gone.
     */
    @Override
    public void onRelease() {
        ClientSingleton.getInstance().removeObserver(this, new String[]{
                IntentConstants.CONTACT_IMAGE_LOAD,
                IntentConstants.SESSION_IMAGE_LOAD
        });
        objectInfo = null;
        getChildren().clear();
    }

    /**
     * Forces a redraw from disk by evicting the cached image first.
     */
    public void updateAvatar() {
        String avatarId = getAvatarId();
        if (avatarId != null) {
            ClientSingleton.getInstance().removeAvatar(avatarId);
            setAvatarImage(avatarId);
        }
    }

    /**
     * The fit size follows the image's own pixel size.
     */
    public void setImageView(Image writableImage){
        fx_ivImageViewer.setFitWidth(writableImage.getWidth());
        fx_ivImageViewer.setFitHeight(writableImage.getHeight());
        fx_ivImageViewer.setImage(writableImage);
        onSetImageView();
    }

    /**
     * Fits the image into a size-by-size square, with the aspect ratio kept by the viewer.
     */
    public void setImageView(int size, Image writableImage){
        fx_ivImageViewer.setFitWidth(size);
        fx_ivImageViewer.setFitHeight(size);
        fx_ivImageViewer.setImage(writableImage);
        onSetImageView();
    }

    /**
     * When the file is missing or absent, nothing changes and the initials stay visible.
     */
    private synchronized void setPreloadAvatar(boolean withSave) throws RuntimeException {

        ClientConnector clientConnector = ClientSingleton.getInstance().getClientConnector().get();
        File file = null;
        if (objectInfo instanceof ContactInfo) {
            ContactInfo contactInfo = (ContactInfo) objectInfo;
            file = clientConnector.getAvatar(contactInfo);
            ClientSingleton.getInstance().getUserID(contactInfo);

        } else {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;

            file = clientConnector.getAvatar(sessionInfo);
            String id = sessionInfo.getSessionId();
            if (file == null && sessionInfo.getParties().size() == 1) {
                // A session without its own avatar file falls back to its only party.
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                file = clientConnector.getAvatar(contactInfo);
                id = ClientSingleton.getInstance().getUserID(contactInfo);
            }
        }

        // A file that does not exist yet leaves the label in place; a later load notification
        // brings the image.
        if (file != null && file.exists()) {
            setAvatarImage(file, withSave);
        }
    }

    private synchronized void setAvatarImage(File file, boolean withSave) {

        if(file == null){
            return;
        }
        if(withSave) {
            // With withSave, a cached image is preferred over decoding the file.
            if (ClientSingleton.getInstance().setAvatarImage(fx_ivImageViewer, getAvatarId(), size, size)) {
                onSetImageView();
                return;
            }
        }

        // Loads in the background at size-by-size, keeping the ratio and smoothing, so the result
        // arrives through the progress listener below.
        Image image = new Image(file.toURI().toString(), size,size,true,true,true);
        image.progressProperty().addListener((observable, oldValue, newValue) -> {
            // Runs once loading finishes, whether it succeeded or failed.
            if(newValue.doubleValue() >= 1){
                if(image.isError()) {
                    ClientSingleton.toLog(this.getClass().getSimpleName(),
                            "Error in image: " + objectInfo + " " + file.getAbsolutePath() + " deleted: " + file.delete());
                }else {
                    if(withSave) {
                        setImageView(size, image);
                    }else{
                        setImageView(image);
                    }
                    if(withSave) {
                        // The image is cached under the current avatar id, so later panes for the
                        // same id skip decoding.
                        ClientSingleton.getInstance().putAvatarImage(getAvatarId(), new ImageResource(image,image.getWidth(),image.getHeight()));
                    }
                }
            }
        });
    }


}
