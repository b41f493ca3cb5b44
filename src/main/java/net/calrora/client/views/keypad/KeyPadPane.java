/*
 * Builds a phone keypad as a JavaFX box (a header with a close button, a dialing text field and
 * rows of image key buttons) and shows it in a popup window that is created on first use. Mouse
 * presses on keys and typed characters both land in the text field. Characters also reach an
 * RxJava subject whose stream forwards each one to the client connector, but only while a
 * connected or conference line exists. Without such a line, the dial key or Enter starts a call
 * through makeCall. The popup's owner and drag handling are fixed when the popup is first created,
 * so setWithMainOwner and setMovable only take effect if called before the first show or
 * isShowing.
 */
package net.calrora.client.views.keypad;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.popupstage.MyPopupWindow;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.CloseImageButton;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.chat.utils.IOnHidePane;

public class KeyPadPane {
    private final HBox top;
    /**
     * Remembered by the dial key when it places a call, so pressing dial again with an empty field
     * refills the field with this number.
     */
    private String lastDialedNumber = "";
    /**
     * Selects the layout: the dark theme builds four key rows and no dial row, and the light theme
     * adds a fifth row holding the dial key.
     */
    private boolean isDarkTheme = true;
    private TextFieldWithSearch textField;
    private MyPopupWindow myPopupWindow;
    private final VBox vBox = new VBox();
    private IOnHidePane iOnHidePane;
    /**
     * Set only while building row 0, which exists only in the light theme, so it stays null in the
     * dark theme and every use of it checks for null.
     */
    private KeyButton dialKey;
    private final boolean isHideWhenLostFocus;
    private boolean isMovable;
    private boolean isWithMainOwner;
    /**
     * Receives single characters from typing, key presses and sendDigit; initDTMFObserver
     * subscribes to it in the constructor, so it is never null afterwards.
     */
    private PublishSubject<String> dtmfObserver;
    private Disposable disposableDTMF;
    /**
     * Collects one inner subscription per character emitted through dtmfObserver; dispose()
     * releases them.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Every KeyButton registers itself here under its id in its constructor, so a later button
     * with the same id replaces the earlier entry.
     */
    private final Map<String, KeyButton> keys = new HashMap<>();
    /**
     * Used by makeCall only when no saved trunk is set; it runs without receiving the number.
     */
    private MyAction numpadAction;

    public void setNumpadAction(MyAction numpadAction) {
        this.numpadAction = numpadAction;
    }

    public MyPopupWindow getMyPopupWindow() {
        return myPopupWindow;
    }

    /**
     * Order matters: setSize clears the box, so the header and text field are inserted at indexes
     * 0 and 1 only after the key rows exist. The max height is 350 for the dark layout and 400 for
     * the light one, which has the extra dial row.
     */
    public KeyPadPane(boolean isDarkTheme, boolean isHideWhenLostFocus) {
        this.isDarkTheme = isDarkTheme;
        this.isHideWhenLostFocus = isHideWhenLostFocus;
        top = getTop();
        vBox.setPadding(new Insets(15, 15, 15, 15));
        vBox.setMaxHeight(this.isDarkTheme ? 350 : 400);
        vBox.setMinHeight(vBox.getMaxHeight());
        setSize(210);
        vBox.getChildren().add(0, top);
        vBox.getChildren().add(1, getTextField());
        initDTMFObserver();
    }

    /**
     * Rebuilds only the key rows: rows are added from i = 4 (keys 1, 2, 3) down to 1 (*, 0, #),
     * plus row 0 with the dial key in the light theme. Because every child is cleared first,
     * calling this after construction also removes the header and text field. Only a width of
     * exactly 300 adds 20 px side margins to the middle keys.
     */
    public void setSize(int value) {
        vBox.getChildren().clear();
        for (int i = 4; i >= (isDarkTheme ? 1 : 0); i--) {
            vBox.getChildren().add(getLine(i, value == 300f));
        }
        vBox.setMinWidth(value);
        vBox.setMaxWidth(value);
        vBox.setPrefWidth(value);
        vBox.setMinWidth(vBox.getMaxWidth());
    }

    public Pane getPane() {
        return vBox;
    }

    public void removeTopPane() {
        vBox.getChildren().remove(top);
    }

    public void setWithMainOwner(boolean withMainOwner) {
        isWithMainOwner = withMainOwner;
    }

    /**
     * Creates the popup if needed and registers it for focus-loss hiding before showing it. The
     * dark theme lets the popup pick its position near the given node; the light theme takes the
     * other show overload with true.
     */
    public void show(Node pane) {
        createPopUp();
        if (isHideWhenLostFocus) {
            addToOpenedPopupsList();
        }
        if (textField != null) {
            ClientSingleton.getInstance().runLater(() -> textField.setFocusInTextField());
        }
        if (isDarkTheme) {
            myPopupWindow.showAutoPosition(pane);
        } else {
            myPopupWindow.show(pane, !isDarkTheme);
        }
    }

    /**
     * Same steps as show(Node), except that the popup opens without an anchor node and focus is
     * requested after it is shown.
     */
    public void show() {
        createPopUp();
        if (isHideWhenLostFocus) {
            addToOpenedPopupsList();
        }
        myPopupWindow.show();
        if (textField != null) {
            ClientSingleton.getInstance().runLater(() -> textField.setFocusInTextField());
        }
    }

    /**
     * Does nothing until createPopUp has run, since the popup is null before that.
     */
    public void addToOpenedPopupsList() {
        if (myPopupWindow != null) {
            ClientSingleton.getInstance().addToOpenedPopupsList(myPopupWindow);
        }
    }

    public void removeFromOpenedPopupsList() {
        if (myPopupWindow != null) {
            ClientSingleton.getInstance().removeFromOpenedPopupsList(myPopupWindow);
        }
    }

    /**
     * Builds the popup at most once; later calls return at once, so the owner window and size
     * limits are taken from the state at the first call. The owner is the client's parent window
     * when setWithMainOwner(true) was called, and a fresh Stage otherwise.
     */
    private void createPopUp() {
        if (myPopupWindow != null) {
            return;
        }
        myPopupWindow = MyPopupWindow.getNewInstance(vBox, isWithMainOwner ? ClientSingleton.getInstance().getParentWindow() : new Stage())
                .setMaxWidth(vBox.getMaxWidth())
                .setMaxHeight(vBox.getMaxHeight());
        // Dragging is attached to the header box, so the window can be moved only by its top bar.
        if (isMovable) {
            myPopupWindow.initMotionListeners(top);
        }
    }

    /**
     * Has the side effect of creating the popup, which fixes the owner and movability settings,
     * just as show does.
     */
    public boolean isShowing() {
        if (myPopupWindow == null) {
            createPopUp();
        }
        return myPopupWindow.isShowing();
    }

    /**
     * Header row: an emblem image on the left, a spacer that grows to fill the row, and a close
     * button on the right.
     */
    private HBox getTop() {
        HBox hBox = new HBox();
        hBox.prefWidthProperty().bind(vBox.widthProperty().subtract(20));
        hBox.setAlignment(Pos.CENTER);
        ImageView ivAvatar = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(ivAvatar, "notify_emblem.png");
        hBox.getChildren().add(ivAvatar);
        HBox emptyBox = new HBox();
        HBox.setHgrow(emptyBox, Priority.ALWAYS);
        hBox.getChildren().add(emptyBox);
        CloseImageButton closeImageButton = new CloseImageButton();
        closeImageButton.setSize(15, 20);
        closeImageButton.setBackgroundColor("transparent");
        // Clicking close notifies the hide listener, empties the number and hides the popup. The
        // listener runs first, so it still sees the old text.
        closeImageButton.addMouseEventHandler((e) -> {
            if (iOnHidePane != null) {
                iOnHidePane.onHidePane();
            }
            textField.setText("");
            hide();
        });
        hBox.getChildren().add(closeImageButton);
        return hBox;
    }

    /**
     * Each call builds a new field and points textField at it, so every other method works on the
     * most recently built field.
     */
    public TextFieldWithSearch getTextField() {
        textField = new TextFieldWithSearch();
        textField.prefWidthProperty().bind(vBox.widthProperty().subtract(20));
        textField.setAlignment(Pos.CENTER);
        textField.setTextWidth(190);
        textField.setTextFontSize(18);
        textField.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        textField.setBackgroundColor(ClientSingleton.getInstance().getStyleValue(Constants.BASE_COLOR));
        // Every typed character is pushed to the digit stream; onLastDigitReceived later drops it
        // unless a line is connected.
        textField.setInputFilter((event) -> {
            sendDigitOnNext(event.getCharacter());
        });
        textField.setCornerRadius(15);
        textField.setIsClearWhenNotEditable(false);
        VBox.setMargin(textField, new Insets(15, 0, 10, 0));
        // Switches the dial key image only at the empty/non-empty boundary and never while a call
        // is connected. For example, "" to "5" selects dialpad_dial_on.png, "5" to "" selects
        // dialpad_dial_off.png, and "5" to "56" leaves the path at "keypad/.png", which is
        // skipped.
        textField.addListener((o, oldV, newV) -> {
            if (AudioCaller.hasConnectedOrConferenceLine() || dialKey == null) {
                return;
            }
            String path = "keypad/";
            if (oldV == null || oldV.isEmpty() && !newV.isEmpty()) {
                path += "dialpad_dial_on";
            } else if (!oldV.isEmpty() && newV.isEmpty()) {
                path += "dialpad_dial_off";
            }
            path += ".png";
            if (!"keypad/.png".equals(path)) {
                dialKey.setImagePath(path);
            }
        });

        final KeyCombination ctrlV = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);
        textField.setOnKeyPressedHandler((event) -> {
            // Both a literal Control+V and the platform shortcut (Command+V on macOS) route to
            // insertFromClipboard. With false and no connected line, that method inserts nothing
            // itself.
            if ((event.isControlDown() && event.getCode() == KeyCode.V) || ctrlV.match(event)) {
                insertFromClipboard(false);
            } else if (!AudioCaller.hasConnectedOrConferenceLine() && event.getCode() == KeyCode.ENTER) {
                String number = getText();
                if (null != number && !number.isEmpty()) {
                    makeCall(number);
                    textField.setIsEditable(false);
                    TimerExecutor.getInstance().setMyAction(() -> {
                        textField.setIsEditable(true);
                        textField.requestFocus();
                    }).startWithDelayInGUIThread(7000);
                    hide();
                }
            }
        });
        return textField;
    }

    /**
     * A non-empty saved keyboard trunk takes precedence. Without one, a configured numpadAction
     * replaces the default call entirely.
     */
    private void makeCall(String number) {
        Optional<String> optionalS = ClientSingleton.getInstance().getStringProperty("keySavedKeyboardTrunk");
        if (ClientSingleton.IS_DEBUG_MODE()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "makeCall number = "+number+" trunk = "+optionalS);
        }
        if (optionalS.isPresent() && !optionalS.get().isEmpty()) {
            AudioCaller.makeCall(number, optionalS.get());
        } else if (numpadAction != null) {
            numpadAction.execute();
        } else {
            AudioCaller.makeCall(number);
        }
    }

    /**
     * The insert is scheduled on the GUI thread, so it can run after the caller returns. The
     * long-press timer in KeyButton relies on it having run within 500 ms.
     */
    private void addDigit(String digit) {
        TimerExecutor.getInstance().startInGUI(() -> {
            textField.insertText(digit);
            textField.setFocusInTextField();
        });
    }

    /**
     * Lets outside code act like a key press: the digit appears in the field and is also emitted
     * for sending during a call.
     */
    public void sendDigit(String digit) {
        addDigit(digit);
        sendDigitOnNext(digit);
    }

    /**
     * Row i maps to keys: 4 gives 1, 2, 3; 3 gives 4, 5, 6; 2 gives 7, 8, 9; 1 gives *, 0, #; 0
     * gives a spacer, the dial key and a spacer. Each key's image is keypad/<name>.png, and its
     * pressed image is keypad/<name>p.png.
     */
    private HBox getLine(int i, boolean withMargin) {
        HBox line = new HBox();
        line.setAlignment(Pos.CENTER);
        line.prefWidthProperty().bind(vBox.widthProperty().subtract(20));
        String path = "keypad/";
        String id = "";
        switch (i) {
            case 0:
                path = "";
                break;
            case 1:
                path += "star";
                id = "*";
                break;
            case 2:
                path += "7";
                id = "7";
                break;
            case 3:
                path += "4";
                id = "4";
                break;
            case 4:
                path += "1";
                id = "1";
                break;
            default:
                break;
        }
        // An empty path means row 0, where a fixed-size EmptyButton keeps the dial key in the
        // middle column.
        line.getChildren().add(path.isEmpty() ? (new EmptyButton()) : (new KeyButton(path, path + "p", id)));

        path = "keypad/";
        switch (i) {
            case 0:
                path += isDarkTheme ? "dialpad_dial_on" : "dialpad_dial_off";
                id = "dial";
                break;
            case 1:
                path += "0";
                id = "0";
                break;
            case 2:
                path += "8";
                id = "8";
                break;
            case 3:
                path += "5";
                id = "5";
                break;
            case 4:
                path += "2";
                id = "2";
                break;
            default:
                break;
        }
        KeyButton keyButton = new KeyButton(path, path + "p", id);
        // The dial key is kept for later image and visibility changes and never gets the
        // wide-layout margin.
        if (id.equals("dial")) {
            dialKey = keyButton;
        } else if (withMargin) {
            HBox.setMargin(keyButton, new Insets(0, 20, 0, 20));
        }
        line.getChildren().add(keyButton);

        path = "keypad/";
        switch (i) {
            case 0:
                path = "";
                break;
            case 1:
                path += "#";
                id = "#";
                break;
            case 2:
                path += "9";
                id = "9";
                break;
            case 3:
                path += "6";
                id = "6";
                break;
            case 4:
                path += "3";
                id = "3";
                break;
            default:
                break;
        }
        line.getChildren().add(path.isEmpty() ? (new EmptyButton()) : (new KeyButton(path, path + "p", id)));
        return line;
    }

    public void hide() {
        if (myPopupWindow != null) {
            myPopupWindow.hide();
        }
    }

    public void setOnHideListener(IOnHidePane iOnHidePane) {
        this.iOnHidePane = iOnHidePane;
    }

    public void setMovable(boolean movable) {
        isMovable = movable;
    }

    public String getText() {
        return textField.getText();
    }

    /**
     * Empty or null input is dropped here, so onLastDigitReceived, which reads the last character,
     * never sees an empty string from this path.
     */
    private void sendDigitOnNext(String digit) {
        if (digit != null && !digit.isEmpty()) {
            dtmfObserver.onNext(digit);
        }
    }

    public void setTextPropertyListener(ChangeListener<String> changeListener) {
        textField.getTextProperty().addListener(changeListener);
    }

    public void setTextFormatter(TextFormatter<String> textFormatter) {
        textField.setTextFormatter(textFormatter);
    }

    /**
     * Has no effect in the dark theme, where no dial key exists.
     */
    public void setDialButtonMode(boolean isVisible) {
        if (dialKey != null) {
            dialKey.setVisible(isVisible);
        }
    }

    /**
     * Runs once from the constructor. Each emitted string passes through the transformer built by
     * ClientSingleton.debounceTime with 100 ms on the computation scheduler. Every value that
     * comes out is wrapped in its own Observable whose subscription is added to disposables.
     */
    private void initDTMFObserver() {
        dtmfObserver = PublishSubject.create();

        disposableDTMF = dtmfObserver
                .compose(
                        ClientSingleton.getInstance().<String>debounceTime(
                                100,
                                TimeUnit.MILLISECONDS,
                                Schedulers.computation(),
                                value -> { }))
                .subscribe(
                        text -> {
                            disposables.add(
                                    Observable
                                            .just(text)
                                            .doOnError(error -> error.printStackTrace())
                                            .flatMap(value -> {
                                                // Empty strings complete without calling
                                                // onLastDigitReceived, which would throw on
                                                // charAt(-1).
                                                if (value.isEmpty()) {
                                                    return Observable.empty();
                                                } else {
                                                    return Observable.just(value);
                                                }
                                            })
                                            .subscribe((Consumer<String>) KeyPadPane.this::onLastDigitReceived));
                        },
                        Throwable::printStackTrace,
                        () -> ClientSingleton.toLog(
                                getClass().getSimpleName(),
                                "Done  @ T=" + Schedulers.computation().now(TimeUnit.MILLISECONDS)
                        )
                );
    }

    /**
     * Only the last character is examined, so a string like "12" sends just '2'. It is sent only
     * if it is a digit, '#', '*' or '+' while a connected or conference line exists and a
     * connector is present. Send failures are logged and do not stop later digits.
     */
    public void onLastDigitReceived(String text) {
        char ch = text.charAt(text.length() - 1);
        if ((Character.isDigit(ch) || ch == '#' || ch == '*' || ch == '+') && AudioCaller.hasConnectedOrConferenceLine()) {
            ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "send digit : " + ch);
                    clientConnector.sendDigit(ch);
                } catch (Exception ex) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "send digit error : " + ch);
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * After dispose, RxJava's CompositeDisposable disposes anything added to it immediately, so
     * digits emitted later no longer reach onLastDigitReceived. The outer subscription held in
     * disposableDTMF is not part of this composite.
     */
    public void dispose() {
        disposables.dispose();
        disposables.clear();
    }

    /**
     * Reads the system clipboard, so it must run on the JavaFX thread.
     */
    public void insertFromClipboard(boolean isFromMenu) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClientSingleton.toLog(getClass().getSimpleName(), "sendDigits clipboard= " +
                clipboard + " hasConnectedOrConferenceLine()=" + AudioCaller.hasConnectedOrConferenceLine());
        if (clipboard != null && clipboard.getString() != null) {
            String text = clipboard.getString().trim();
            // During a call the field is cleared first, and it stays empty when the filtered text
            // is rejected.
            if (AudioCaller.hasConnectedOrConferenceLine()) {
                textField.setText("");
                // A string of only digits, including an empty one, is used as is. Otherwise only
                // digits, '#' and '*' are kept, so '+' is dropped. For example, "+1 (555) 123"
                // becomes "1555123".
                boolean isMatches = text.matches("\\d*");
                ClientSingleton.toLog(getClass().getSimpleName(), "sendDigits "+text+" isMatches = " + isMatches);
                if (!isMatches) {
                    char[] chars = text.toCharArray();
                    StringBuilder digits = new StringBuilder();
                    for (char chr : chars) {
                        if (Character.isDigit(chr) || chr == '#' || chr == '*') {
                            digits.append(chr);
                        }
                    }
                    text = digits.toString();
                    ClientSingleton.toLog(getClass().getSimpleName(), "sendDigits " + text);
                }
                // Empty results and results longer than 14 characters send nothing.
                if (text.isEmpty() || text.length() > 14) {
                    return;
                }
                textField.setText(text);
                final char[] charBuffer = text.toCharArray();
                // Characters are sent one by one off the GUI thread with a 250 ms pause between
                // them; the 7 characters of "1555123" take about 1.75 s. An interrupt only cuts
                // one pause short, and the loop still sends every remaining character.
                TimerExecutor.getInstance().start(() -> {
                    for (char c : charBuffer) {
                        onLastDigitReceived(String.valueOf(c));
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ignored) { }
                    }
                });
            } else if (isFromMenu) {
                // Without a call, only the menu path inserts the trimmed text, unfiltered, at the
                // caret.
                textField.insertText(text);
            }
        }
    }

    /**
     * Image key that shows ip normally and ipCl while pressed. On press it either dials, schedules
     * a long-press replacement, or inserts its id into the field.
     */
    class KeyButton extends ImageButton {
        private final String ip;
        private final String ipCl;
        /**
         * Press time while a long press is pending; -1 means none. The click (release) resets it,
         * which cancels the pending replacement.
         */
        private long longPressStart = -1;

        public KeyButton(String imagePath, String imagePathCl, String id) {
            KeyPadPane.this.keys.put(id, this);
            this.ip = imagePath + ".png";
            this.ipCl = imagePathCl + ".png";
            // Buttons whose path has no key name get no image and no mouse handling, but they
            // still get the shared shape and margin below.
            if (!"keypad/.png".equals(ip) && !"keypad/.png".equals(ipCl)) {
                super.setImagePath(ip, true);
                super.addMouseFilter(mouseEvent -> {
                    if (mouseEvent.getEventType().equals(MouseEvent.MOUSE_ENTERED)) {
                        ((Node) mouseEvent.getSource()).setCursor(Cursor.HAND);
                    } else if (mouseEvent.getEventType().equals(MouseEvent.MOUSE_EXITED)) {
                        ((Node) mouseEvent.getSource()).setCursor(Cursor.DEFAULT);
                    } else if (mouseEvent.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                        char ch = id.charAt(id.length() - 1);
                        longPressStart = -1;
                        // In the dark theme every key splashes; in the light theme the dial key's
                        // last character 'l' fails the test, so it does not.
                        if ((ch >= '0' && ch <= '9') || ch == '#' || ch == '*' || isDarkTheme || ch == '+') {
                            splashButton(true);
                        }
                    } else if (mouseEvent.getEventType().equals(MouseEvent.MOUSE_PRESSED)) {
                        // True for "0" and "*" (String.endsWith also accepts an empty id). If no
                        // click has reset longPressStart 500 ms later, changeChar runs on the GUI
                        // thread.
                        if ("0".equals(id) || "*".endsWith(id)) {
                            longPressStart = System.currentTimeMillis();
                            TimerExecutor.getInstance().setMyAction(() -> {
                                if (longPressStart != -1) {
                                    changeChar();
                                }
                            }).startWithDelayInGUIThread(500);
                        }
                        // Dialing happens on press, not release. A non-empty field is dialed and
                        // remembered for redial. An empty field is refilled with the last dialed
                        // number, so a second press dials it.
                        if ("dial".equals(id)) {
                            String number = textField.getText();
                            if (!number.isEmpty()) {
                                lastDialedNumber = number;
                                makeCall(number);
                                KeyPadPane.this.hide();
                            } else if (!lastDialedNumber.isEmpty()) {
                                textField.setText(lastDialedNumber);
                            }
                            if (ClientSingleton.IS_DEBUG_MODE()) {
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "DialKey lastDialedNumber = " + lastDialedNumber + " textField.getText() = " + textField.getText());
                            }
                        } else {
                            // The digit always goes into the field. It is also emitted for sending
                            // only during a call, unlike typed characters, which are always
                            // emitted.
                            addDigit(id);
                            char ch = id.charAt(id.length() - 1);
                            if ((ch >= '0' && ch <= '9') || ch == '#' || ch == '*' || isDarkTheme || ch == '+') {
                                splashButton(false);
                            }
                            if (AudioCaller.hasConnectedOrConferenceLine()) {
                                sendDigitOnNext(id);
                            }
                        }
                    }
                    // Consuming every mouse event keeps presses from reaching parent nodes.
                    mouseEvent.consume();
                });
            }
            super.setBorderRadius(27);
            super.setIsRounded(true);
            super.setMouseCursor(false);
            HBox.setHgrow(this, Priority.ALWAYS);
            HBox.setMargin(this, new Insets(5, 5, 5, 5));
        }

        // Long press: the char before the caret becomes '+' if it was '0', otherwise ','
        private void changeChar() {
            // For example, text "120" with the caret at 3 reads index 2, '0', and yields "12+".
            // With the caret at 0, index 0 is replaced instead. The old caret position is passed
            // back with the new text.
            int position = textField.getCaretPosition();
            StringBuilder stringBuilder = new StringBuilder(textField.getText());
            char lastChar = stringBuilder.charAt(Math.max(position - 1, 0));
            stringBuilder.setCharAt(Math.max(position - 1, 0), lastChar == '0' ? '+' : ',');
            textField.setText(stringBuilder.toString(), position);
        }

        /**
         * Swaps images on the FX thread: false shows the pressed image ipCl, true restores the
         * normal image ip.
         */
        private void splashButton(boolean isClicked) {
            ClientSingleton.getInstance().runLater(() -> super.setImagePath(!isClicked ? ipCl : ip));
        }
    }

    /**
     * Fixed 52 by 52 spacer with the same 5 px margin as the keys, so row 0 lines up with the
     * three-column rows above it. It does not register in keys.
     */
    class EmptyButton extends HBox {

        public EmptyButton() {
            setMinWidth(52);
            setMaxWidth(52);
            setMinHeight(52);
            setMaxHeight(52);
            HBox.setMargin(this, new Insets(5, 5, 5, 5));
        }
    }
}
