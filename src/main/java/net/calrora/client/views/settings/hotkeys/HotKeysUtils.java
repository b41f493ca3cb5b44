/*
 * Lets the user rebind fourteen application actions to keyboard shortcuts and applies those
 * bindings. A single instance loads a serialized map of bindings from the user's home folder when
 * it is first created. Settings rows built by addHotKayPane capture key presses into a shared bit
 * set and, on key release, turn them into a stored modifier/key map plus a display title.
 * saveHotKeys writes the whole map back and asks the main view model to reinitialise hot keys,
 * while addHotKey turns a stored binding, or a built-in default, into a JavaFX scene accelerator.
 * receiveKeyCodCombination tests an incoming modifier-and-key event against every stored binding.
 */
package net.calrora.client.views.settings.hotkeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.ClientSingletonUtil;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.ClientUtil;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.scheduledwork.TimerExecutor;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.label.MyLabel;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.views.group.createeditgroup.GroupCreatorEditor;
import net.calrora.client.views.profiles.createcontact.CreateContactProfileController;

import smile.cti.client.LineInfo;

public class HotKeysUtils {
    /**
     * Equals the number of action constants below and the number of indexes, 0 to 13, that
     * getHotKeyActionByIndex maps to an action.
     */
    public static int ACTIONS_COUNT = 14;

    /**
     * Action keys. Each string is a key of the hotKeys map and therefore of the saved file, so
     * changing a value leaves a binding saved under the old value unreachable. They also select
     * the localized titles and default accelerators through the switch statements below.
     */
    public static final String SWITCH_VIEW_MODE = "Switch_view_mode";
    public static final String OPEN_KEYPAD = "Open_keypad";
    public static final String SHOW_CONVERSATION_PROFILE = "Show_conversation_profile";
    public static final String CREATE_NEW_CHAT = "Create_a_new_chat";
    public static final String CREATE_NEW_GROUP = "Create_a_new_group";
    public static final String CREATE_NEW_CONTACT = "Create_a_new_contact";
    public static final String OPEN_SEARCH_PANE = "Open_search_pane";
    public static final String OPEN_SEARCH_PANE_IN_CHAT = "Open_search_pane_in_chat";
    public static final String ANSWER_CALL = "Answer_call";
    public static final String HANG_UP = "Hang_up";
    public static final String TOGGLE_MUTE = "Toggle_mute";
    public static final String OPEN_TRANSFER_PO_UP = "Open_transfer_pop_up";
    public static final String TOGGLE_HOLD = "Toggle_Hold";
    public static final String OPEN_ADD_TO_CALL_POP_UP = "Open_add_to_call_pop_up";

    private static HotKeysUtils hotKeysUtils;
    /**
     * Keys of the per-action hotKey map: ctrl, alt and shift hold the modifier KeyCodes, and keys
     * holds the single main key. Like the action strings they are written into the saved file, so
     * renaming one hides existing saved bindings.
     */
    private final String CONTROL_TAG = "ctrl";
    private final String ALT_TAG = "alt";
    private final String SHIFT_TAG = "shift";
    private final String KEYS_TAG = "keys";
    /**
     * title and hotKey are the two keys of each action's entry in hotKeys. title is the display
     * text built by addKeys; hotKey is the modifier/key map built by addKey.
     */
    private final String TITLE_TAG = "title";
    private final String HOT_KEY_TAG = "hotKey";
    /**
     * Maps each action name to its entry; this whole structure is what saveHotKeys serializes.
     * loadHotKey replaces it with the deserialized map when a file exists.
     */
    private Map<String, HashMap<String, Object>> hotKeys = new HashMap<>();
    /**
     * Filled in the constructor with one Runnable for each of the fourteen action constants. The
     * main view model actions among them are wrapped in ClientSingleton.runLater.
     */
    private final Map<String, Runnable> runnableAction = new HashMap<>();
    /**
     * Five of the call-related action keys, as an immutable list set once in the constructor.
     */
    private final List<String> callActions;
    /**
     * Keys currently held while capturing a shortcut, one bit per KeyCode ordinal. The key-pressed
     * filter of every row built by addHotKayPane sets it, updateKeyboardStatus and addKeys read
     * it, and each key release clears it. A capture therefore lasts from the first press to the
     * first release.
     */
    private final BitSet keyboardBitSet = new BitSet();

    /**
     * Private, so the one instance comes from getInstance. The saved bindings are loaded before
     * anything else, so hotKeys already holds them by the time any other member reads it.
     */
    private HotKeysUtils() {
        loadHotKey();

        callActions = List.of(ANSWER_CALL, HANG_UP, TOGGLE_MUTE, OPEN_TRANSFER_PO_UP, TOGGLE_HOLD);

        // The main view model actions are posted through runLater rather than called directly,
        // while the chat, group and contact actions below run on the calling thread.
        runnableAction.put(SWITCH_VIEW_MODE, (Runnable) () -> ClientSingleton.getInstance().runLater(
                () -> ClientSingleton.getInstance().getMainViewModel().action(SWITCH_VIEW_MODE)));
        runnableAction.put(OPEN_KEYPAD, (Runnable) () -> ClientSingleton.getInstance().runLater(
                () -> ClientSingleton.getInstance().getMainViewModel().action(OPEN_KEYPAD)));
        runnableAction.put(SHOW_CONVERSATION_PROFILE, (Runnable) () -> ClientSingleton.getInstance().runLater(
                () -> ClientSingleton.getInstance().getMainViewModel().action(SHOW_CONVERSATION_PROFILE)));
        runnableAction.put(CREATE_NEW_CHAT, (Runnable) () -> ClientSingleton.getInstance().createChat());
        runnableAction.put(CREATE_NEW_GROUP, (Runnable) () -> {
            GroupCreatorEditor groupCreatorEditor = new GroupCreatorEditor();
            groupCreatorEditor.show();
        });
        runnableAction.put(CREATE_NEW_CONTACT, (Runnable) () -> {
            CreateContactProfileController createContactProfileController = new CreateContactProfileController();
            createContactProfileController.show();
        });
        runnableAction.put(OPEN_SEARCH_PANE, (Runnable) () -> ClientSingleton.getInstance().runLater(
                () -> ClientSingleton.getInstance().getMainViewModel().action(OPEN_SEARCH_PANE)));
        runnableAction.put(OPEN_SEARCH_PANE_IN_CHAT, (Runnable) () -> ClientSingleton.getInstance().runLater(
                () -> ClientSingleton.getInstance().getMainViewModel().action(OPEN_SEARCH_PANE_IN_CHAT)));
        // Answers only when an active line exists and its state is 2; any other state does
        // nothing.
        runnableAction.put(ANSWER_CALL, (Runnable) () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null && lineInfo.getState() == 2) {
                AudioCaller.answerCall(lineInfo, false);
            }
        });
        runnableAction.put(HANG_UP, (Runnable) () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                AudioCaller.dropCall(lineInfo);
            }
        });
        runnableAction.put(TOGGLE_MUTE, (Runnable) AudioCaller::setMute);
        runnableAction.put(OPEN_TRANSFER_PO_UP, (Runnable) () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                ClientSingleton.getInstance().transferCallTo(lineInfo, true, true);
            }
        });
        // The hold/resume switch runs through TimerExecutor instead of directly in the key
        // handler.
        runnableAction.put(TOGGLE_HOLD, (Runnable) () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                TimerExecutor.getInstance().start(() -> {
                    // state 4 is a held line: resume it, otherwise put it on hold
                    if (lineInfo.getState() == 4) {
                        AudioCaller.setActiveLine(lineInfo);
                    } else {
                        AudioCaller.setHoldLine(lineInfo);
                    }
                });
            }
        });
        runnableAction.put(OPEN_ADD_TO_CALL_POP_UP, (Runnable) () -> {
            LineInfo lineInfo = AudioCaller.getActiveLine();
            if (lineInfo != null) {
                ClientSingleton.getInstance().addParticipantToCall(lineInfo, true, true);
            }
        });
    }

    /**
     * Creates the instance lazily on the first call, which is also when the bindings file is read;
     * later calls return that same instance.
     */
    public static HotKeysUtils getInstance() {
        if (hotKeysUtils == null) {
            hotKeysUtils = new HotKeysUtils();
        }
        return hotKeysUtils;
    }


    /**
     * Builds the settings row for the action at index (0 to 13, see getHotKeyActionByIndex). The
     * row has a title cell in column 1, a cell in column 2 that shows either the current shortcut
     * label or a read-only capture field, and an edit button in column 3. The three nodes are
     * inserted at child positions 0, 1 and 2, so each new row goes in front of those already
     * added. The grid places them by the row and column constraints set here.
     */
    public void addHotKayPane(Pane fx_gpHotKeys, int index) {

        HBox titleBox = new HBox();
        GridPane.setRowIndex(titleBox, index);
        GridPane.setColumnIndex(titleBox, 1);
        GridPane.setMargin(titleBox, new Insets(0, 0, 0, 10));
        titleBox.setMinHeight(40);
        titleBox.setMinWidth(250);
        titleBox.setMaxWidth(250);
        MyLabel titleLabel = new MyLabel();
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        titleLabel.setMinHeight(40);
        titleLabel.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        // Localized action name, for example the text of setting_hotkeys_answer_call for index 8.
        titleLabel.setText(getHotKeyTitle(getHotKeyActionByIndex(index)));
        titleBox.getChildren().add(titleLabel);

        HBox keysBox = new HBox();
        GridPane.setRowIndex(keysBox, index);
        GridPane.setColumnIndex(keysBox, 2);
        GridPane.setHgrow(keysBox, Priority.ALWAYS);
        GridPane.setMargin(keysBox, new Insets(0, 0, 0, 10));
        keysBox.setMinHeight(40);

        MyLabel keysLabel = new MyLabel();
        // The label's id carries the action key, which the key-released handler reads back to know
        // which binding to update.
        keysLabel.setId(getHotKeyActionByIndex(index));
        HBox.setHgrow(keysLabel, Priority.ALWAYS);
        keysLabel.setMinHeight(40);
        keysLabel.setPadding(new Insets(5, 0, 5, 0));

        keysLabel.setLabelFontColor(ClientSingleton.getInstance().getStyleValue(Constants.TAB_CELL_TEXT_FILL));
        // Off Mac this shows the user's saved title when one exists; otherwise it shows the
        // localized default text.
        keysLabel.setText(getHotKeyActionTitle(getHotKeyActionByIndex(index)));

        keysBox.getChildren().add(keysLabel);

        TextFieldWithSearch textFieldWithSearch = new TextFieldWithSearch();
        textFieldWithSearch.setPromptText("add_hotkey");
        // Not editable, so typed characters do not enter the field; its text is set only by
        // updateKeyboardStatus from the captured keys.
        textFieldWithSearch.setIsEditable(false);
        textFieldWithSearch.setTextFontSize(11);
        textFieldWithSearch.setBackgroundColor("transparent");
        textFieldWithSearch.setTextFontColor(ClientSingleton.getInstance().getStyleValue(Constants.CALLS_PANES_AND_SEARCH_TEXT_FILL));
        textFieldWithSearch.setTextMarginLeft(0);
        textFieldWithSearch.setPadding(new Insets(5, 0, 5, 0));

        // Each press adds that key to the shared bit set and redraws the preview, so holding Ctrl
        // and then pressing K shows CTRL+K.
        textFieldWithSearch.addKeyEventFilter(KeyEvent.KEY_PRESSED, event -> {
            keyboardBitSet.set(event.getCode().ordinal(), true);
            updateKeyboardStatus(textFieldWithSearch);
        });
        ImageButton imageButton = new ImageButton();
        // The first release ends the capture. The row returns to showing the label, addKeys stores
        // whatever keys were held at that moment, the label shows the new title, and the bit set
        // is cleared for the next capture. Releasing Ctrl before pressing any other key therefore
        // stores Ctrl alone.
        textFieldWithSearch.addKeyEventFilter(KeyEvent.KEY_RELEASED, event -> {
            imageButton.setSelectedImage();
            if (!keysBox.getChildren().contains(keysLabel)) {
                textFieldWithSearch.setText("");
                keysBox.getChildren().clear();
                keysBox.getChildren().add(keysLabel);
            }
            String action = keysLabel.getId();
            addKeys(action);
            // getTitle reads the title that addKeys has just written.
            keysLabel.setText(getTitle(action));
            keyboardBitSet.clear();
        });
        HBox.setHgrow(textFieldWithSearch, Priority.ALWAYS);
        // Both labels follow the capture field's text height, so the cells of a row stay the same
        // height.
        titleLabel.prefHeightProperty().bind(textFieldWithSearch.textHeightProperty());
        keysLabel.prefHeightProperty().bind(textFieldWithSearch.textHeightProperty());


        GridPane.setRowIndex(imageButton, index);
        GridPane.setColumnIndex(imageButton, 3);
        imageButton.setButtonWidth(20);
        imageButton.setButtonHeight(20);
        imageButton.setIsRounded(true);
        // Two click images; getSelectedImage in the click handler tells which one is current.
        imageButton.setClickImages(new String[]{"settings/mes_edit.png", "call_notification/close.png"});
        imageButton.setMouseCursor(true);
        // Image index 0 switches the cell back to the label and drops any preview text. Any other
        // index swaps in the capture field and focuses it, so the next key presses are captured.
        imageButton.setOnMouseClickedEvent(event -> {
            if (imageButton.getSelectedImage() == 0) {
                if (!keysBox.getChildren().contains(keysLabel)) {
                    textFieldWithSearch.setText("");
                    keysBox.getChildren().clear();
                    keysBox.getChildren().add(keysLabel);
                }
            } else {
                if (!keysBox.getChildren().contains(textFieldWithSearch)) {
                    keysBox.getChildren().clear();
                    keysBox.getChildren().add(textFieldWithSearch);
                    textFieldWithSearch.setFocusInTextField();
                }
            }
        });

        fx_gpHotKeys.getChildren().add(0, titleBox);
        fx_gpHotKeys.getChildren().add(1, keysBox);
        // On Mac no edit button is added, so the row only displays the shortcut, in line with
        // saveHotKeys writing nothing on Mac.
        if (ClientUtil.getOS() != ClientUtil.OS.MAC) {
            fx_gpHotKeys.getChildren().add(2, imageButton);
        }

    }

    /**
     * Turns the keys held in keyboardBitSet into a stored binding and a title. Keys are visited in
     * KeyCode declaration order, not press order. Each key met before the first main key is stored
     * through addKey, and the first main key sets isKeyCodePresent. Example with Ctrl and K held:
     * CONTROL comes first, is stored under ctrl and gives the title CTRL; then K is stored under
     * keys and the title becomes CTRL+K. CONTROL, ALT, SHIFT, UP and DOWN are shown by their
     * display names instead of the enum name.
     */
    private void addKeys(String action) {
        // a new binding replaces the old one, modifiers included
        hotKeys.computeIfAbsent(action, k -> new HashMap<>()).remove(HOT_KEY_TAG);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        boolean isKeyCodePresent = false;
        for (KeyCode keyCode : KeyCode.values()) {
            if (keyboardBitSet.get(keyCode.ordinal())) {
                if (!isKeyCodePresent) {
                    addKey(action, keyCode);
                } else if (!List.of("CONTROL", "UP", "DOWN", "ALT", "SHIFT").contains(keyCode.toString())) {
                    // a further main key is left out of the title, with no "+" before it
                    continue;
                }
                if (count > 0) {
                    sb.append("+");
                }
                if ("CONTROL".equals(keyCode.toString())) {
                    sb.append("CTRL");
                } else if ("UP".equals(keyCode.toString())) {
                    sb.append("ARROW UP");
                } else if ("DOWN".equals(keyCode.toString())) {
                    sb.append("ARROW DOWN");
                } else if ("ALT".equals(keyCode.toString())) {
                    sb.append("ALT");
                } else if ("SHIFT".equals(keyCode.toString())) {
                    sb.append("SHIFT");
                } else if (!isKeyCodePresent) {
                    sb.append(keyCode);
                    isKeyCodePresent = true;
                }
                count++;
            }
        }
        // The title is written even when nothing was stored, so an empty bit set gives an empty
        // title and no binding.
        HashMap<String, Object> keysMapWithTitles = hotKeys.computeIfAbsent(action, k -> new HashMap<>());
        keysMapWithTitles.put(TITLE_TAG, sb.toString());
    }

    /**
     * Files one key into the action's hotKey map, creating the entry and the map when they are
     * absent. CONTROL, ALT and SHIFT go to their own tags. Every other key, arrows included, goes
     * under keys, so a later main key overwrites an earlier one.
     */
    private void addKey(String action, KeyCode keyCode) {
        HashMap<String, Object> keysMapWithTitles = hotKeys.computeIfAbsent(action, k -> new HashMap<>());
        // The entry's values are typed Object, so the hotKey map needs an unchecked cast back to a
        // String-to-KeyCode map.
        HashMap<String, KeyCode> keysMap = (HashMap<String, KeyCode>) keysMapWithTitles.computeIfAbsent(HOT_KEY_TAG, k -> new HashMap<>());

        if ("CONTROL".equals(keyCode.toString())) {
            keysMap.put(CONTROL_TAG, keyCode);
        } else if ("ALT".equals(keyCode.toString())) {
            keysMap.put(ALT_TAG, keyCode);
        } else if ("SHIFT".equals(keyCode.toString())) {
            keysMap.put(SHIFT_TAG, keyCode);
        } else {
            keysMap.put(KEYS_TAG, keyCode);
        }
    }

    /**
     * Does nothing on Mac. Elsewhere, a TimerExecutor task creates the bindings file if needed and
     * serializes the whole hotKeys map over it with Java object serialization. It then calls
     * initHotKeys on the main view model and logs the map. A failed create or write is only
     * printed, and initHotKeys still runs afterwards.
     */
    public void saveHotKeys() {
        boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        if (isMac) {
            return;
        }
        TimerExecutor.getInstance().start(() -> {
            File file = new File(getFileName());
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try (FileOutputStream fos = new FileOutputStream(file);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(hotKeys);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClientSingleton.getInstance().getMainViewModel().initHotKeys();
            ClientSingleton.toLog(getClass().getSimpleName(), "save hotKeys = " + hotKeys);
        });
    }

    /**
     * Called only from the constructor. With no file the map stays empty. If reading or the cast
     * fails, the error is printed and the empty map set at declaration is kept.
     */
    private void loadHotKey() {
        File file = new File(getFileName());
        if (!file.exists()) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            hotKeys = (HashMap<String, HashMap<String, Object>>) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "load hotKeys = " + hotKeys);
    }

    /**
     * Both loadHotKey and saveHotKeys use this path, so they read and write the same file.
     */
    private static String getFileName() {
        // This resolves to <user home>/.<package name in lower case>/.hotkeys, beside the program's other files.
        return ClientSingletonUtil.getUserHomeDir() + File.separator + "." + ClientSingleton.getInstance().getPackageName().toLowerCase() + File.separator + ".hotkeys";
    }

    /**
     * Builds the JavaFX combination for a stored binding. It returns null when the action has no
     * entry, its hotKey map is empty, no main key is stored, or the main key has no modifier;
     * addHotKey then uses its default. A lookup also leaves an empty hotKey map in an existing
     * entry that had none. Example: stored ctrl and K give KeyCodeCombination(K, CONTROL_DOWN).
     */
    private KeyCombination getKeyCombination(String action) {
        HashMap<String, Object> keysMapWithTitles = hotKeys.get(action);
        if (keysMapWithTitles == null) {
            return null;
        }
        HashMap<String, KeyCode> keysMap = (HashMap<String, KeyCode>) keysMapWithTitles.computeIfAbsent(HOT_KEY_TAG, k -> new HashMap<>());

        if (keysMap.isEmpty()) {
            return null;
        }
        KeyCombination.Modifier shiftModifier = keysMap.get(SHIFT_TAG) != null ? KeyCombination.SHIFT_DOWN : null;
        KeyCombination.Modifier altModifier = keysMap.get(ALT_TAG) != null ? KeyCombination.ALT_DOWN : null;
        KeyCombination.Modifier controlModifier = keysMap.get(CONTROL_TAG) != null ? KeyCombination.CONTROL_DOWN : null;
        KeyCode keyCode = keysMap.get(KEYS_TAG);

        // Only the modifiers that are present are passed, so each branch picks one of the seven
        // non-empty subsets of Shift, Ctrl and Alt.
        if (keyCode != null) {
            if (shiftModifier == null && controlModifier == null && altModifier == null) {
                return null;
            } else if (shiftModifier != null && controlModifier != null && altModifier != null) {
                return new KeyCodeCombination(keyCode, shiftModifier, controlModifier, altModifier);
            } else if (shiftModifier != null && controlModifier != null) {
                return new KeyCodeCombination(keyCode, shiftModifier, controlModifier);
            } else if (shiftModifier != null && altModifier != null) {
                return new KeyCodeCombination(keyCode, shiftModifier, altModifier);
            } else if (shiftModifier == null && controlModifier != null && altModifier != null) {
                return new KeyCodeCombination(keyCode, controlModifier, altModifier);
            } else if (shiftModifier != null) {
                return new KeyCodeCombination(keyCode, shiftModifier);
            } else if (controlModifier != null) {
                return new KeyCodeCombination(keyCode, controlModifier);
            } else {
                return new KeyCodeCombination(keyCode, altModifier);
            }
        }
        return null;
    }

    /**
     * Returns the stored title, or null when none was captured. It also creates an empty entry for
     * an action seen for the first time.
     */
    private String getTitle(String action) {
        HashMap<String, Object> keysMapWithTitles = hotKeys.computeIfAbsent(action, k -> new HashMap<>());
        return (String) keysMapWithTitles.get(TITLE_TAG);
    }

    /**
     * Reports whether a key event, given as three modifier flags and a key code, equals any stored
     * binding; it does not run the action. The key is the first KeyCode in declaration order whose
     * getCode equals vkCode, and an unknown code gives false. The received modifiers and key are
     * put into a bit set by ordinal and compared with the bits of each stored binding. Example:
     * with ctrl and K saved, a received control flag with K's code gives both sets CONTROL and K,
     * so the result is true. If the shift flag is also set, the sets differ and that binding does
     * not match.
     */
    public boolean receiveKeyCodCombination(boolean isShiftKey, boolean isControlKey, boolean isAltKey, int vkCode) throws Exception {
        KeyCode key = null;
        for (KeyCode keyCode : KeyCode.values()) {
            if (keyCode.getCode() == vkCode) {
                key = keyCode;
                break;
            }
        }
        if (key == null) {
            return false;
        }
        BitSet receivedKeysBitSet = new BitSet();
        if (isShiftKey) {
            receivedKeysBitSet.set(KeyCode.SHIFT.ordinal(), true);
        }
        if (isControlKey) {
            receivedKeysBitSet.set(KeyCode.CONTROL.ordinal(), true);
        }
        if (isAltKey) {
            receivedKeysBitSet.set(KeyCode.ALT.ordinal(), true);
        }
        receivedKeysBitSet.set(key.ordinal(), true);

        // The HashMap's iteration order does not matter, since only a yes/no answer is returned.
        Set<String> actions = hotKeys.keySet();
        for (String action : actions) {
            HashMap<String, Object> keysMapWithTitles = hotKeys.get(action);
            // Entries without a stored key map, such as one holding only a title, get an empty map
            // here and are skipped.
            HashMap<String, KeyCode> keysMap = (HashMap<String, KeyCode>) keysMapWithTitles.computeIfAbsent(HOT_KEY_TAG, k -> new HashMap<>());
            if (keysMap.isEmpty()) {
                continue;
            }
            BitSet bitSet = new BitSet();
            Collection<KeyCode> keys = keysMap.values();
            for (KeyCode keyCode : keys) {
                bitSet.set(keyCode.ordinal(), true);
            }
            // BitSet.toString lists the set indexes in ascending order, so equal strings mean
            // exactly the same keys. Extra or missing modifiers fail the match.
            if (receivedKeysBitSet.toString().equals(bitSet.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a settings row index to its action key in the order of the constants; any index outside
     * 0 to 13 gives an empty string.
     */
    private String getHotKeyActionByIndex(int index) {
        String action = "";
        switch (index) {
            case 0:
                action = SWITCH_VIEW_MODE;
                break;
            case 1:
                action = OPEN_KEYPAD;
                break;
            case 2:
                action = SHOW_CONVERSATION_PROFILE;
                break;
            case 3:
                action = CREATE_NEW_CHAT;
                break;
            case 4:
                action = CREATE_NEW_GROUP;
                break;
            case 5:
                action = CREATE_NEW_CONTACT;
                break;
            case 6:
                action = OPEN_SEARCH_PANE;
                break;
            case 7:
                action = OPEN_SEARCH_PANE_IN_CHAT;
                break;
            case 8:
                action = ANSWER_CALL;
                break;
            case 9:
                action = HANG_UP;
                break;
            case 10:
                action = TOGGLE_MUTE;
                break;
            case 11:
                action = OPEN_TRANSFER_PO_UP;
                break;
            case 12:
                action = TOGGLE_HOLD;
                break;
            case 13:
                action = OPEN_ADD_TO_CALL_POP_UP;
                break;
        }
        return action;
    }

    /**
     * Localized display name for an action, looked up by resource key; an unknown action gives an
     * empty string.
     */
    private String getHotKeyTitle(String action) {
        String title = "";
        switch (action) {
            case SWITCH_VIEW_MODE:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_switch_view_mode");
                break;
            case OPEN_KEYPAD:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_show_numpad");
                break;
            case SHOW_CONVERSATION_PROFILE:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_show_profile");
                break;
            case CREATE_NEW_CHAT:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_create_chat");
                break;
            case CREATE_NEW_GROUP:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_create_group");
                break;
            case CREATE_NEW_CONTACT:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_create_contact");
                break;
            case OPEN_SEARCH_PANE:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_open_search_pane");
                break;
            case OPEN_SEARCH_PANE_IN_CHAT:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_open_search_pane_in_chat");
                break;
            case ANSWER_CALL:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_answer_call");
                break;
            case HANG_UP:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_drop_call");
                break;
            case TOGGLE_MUTE:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_toggle_mute");
                break;
            case OPEN_TRANSFER_PO_UP:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_open_transfer");
                break;
            case TOGGLE_HOLD:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_hold");
                break;
            case OPEN_ADD_TO_CALL_POP_UP:
                title = ClientSingleton.getInstance().getString("setting_hotkeys_add_to_call");
                break;
        }
        return title;
    }

    /**
     * Text for the shortcut cell. Off Mac, a title captured by the user wins. On Mac, or when no
     * title exists, the localized default text is chosen with a _mac or _win resource key. Off
     * Mac, getTitle also creates an empty entry for the action if none exists. An unknown action
     * gives an empty string.
     */
    private String getHotKeyActionTitle(String action) {
        boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        String title = "";
        if (!isMac) {
            String actionTitle = getTitle(action);
            if (actionTitle != null) {
                return actionTitle;
            }
        }
        switch (action) {
            case SWITCH_VIEW_MODE:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_switch_view_mode_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_switch_view_mode_win");
                break;
            case OPEN_KEYPAD:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_show_numpad_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_show_numpad_win");
                break;
            case SHOW_CONVERSATION_PROFILE:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_show_profile_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_show_profile_win");
                break;
            case CREATE_NEW_CHAT:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_create_chat_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_create_chat_win");
                break;
            case CREATE_NEW_GROUP:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_create_group_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_create_group_win");
                break;
            case CREATE_NEW_CONTACT:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_create_contact_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_create_contact_win");
                break;
            case OPEN_SEARCH_PANE:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_open_search_pane_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_open_search_pane_win");
                break;
            case OPEN_SEARCH_PANE_IN_CHAT:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_open_search_pane_mac_in_chat")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_open_search_pane_win_in_chat");
                break;
            case ANSWER_CALL:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_answer_call_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_answer_call_win");
                break;
            case HANG_UP:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_drop_call_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_drop_call_win");
                break;
            case TOGGLE_MUTE:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_toggle_mute_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_toggle_mute_win");
                break;
            case OPEN_TRANSFER_PO_UP:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_open_transfer_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_open_transfer_win");
                break;
            case TOGGLE_HOLD:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_hold_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_hold_win");
                break;
            case OPEN_ADD_TO_CALL_POP_UP:
                title = isMac ?
                        ClientSingleton.getInstance().getString("setting_hotkeys_add_to_call_mac")
                        : ClientSingleton.getInstance().getString("setting_hotkeys_add_to_call_win");
                break;
        }
        return title;
    }

    /**
     * Live preview for the capture field while keys are held. It uses the same visiting order and
     * display names as the title in addKeys but stores nothing. Example: Shift, Ctrl and K held
     * give SHIFT+CTRL+K, since SHIFT is declared before CONTROL.
     */
    private void updateKeyboardStatus(TextFieldWithSearch textFieldWithSearch) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        boolean isKeyCodePresent = false;
        for (KeyCode keyCode : KeyCode.values()) {
            if (keyboardBitSet.get(keyCode.ordinal())) {
                if (count > 0) {
                    sb.append("+");
                }
                if ("CONTROL".equals(keyCode.toString())) {
                    sb.append("CTRL");
                } else if ("UP".equals(keyCode.toString())) {
                    sb.append("ARROW UP");
                } else if ("DOWN".equals(keyCode.toString())) {
                    sb.append("ARROW DOWN");
                } else if ("ALT".equals(keyCode.toString())) {
                    sb.append("ALT");
                } else if ("SHIFT".equals(keyCode.toString())) {
                    sb.append("SHIFT");
                } else if (!isKeyCodePresent) {
                    sb.append(keyCode);
                    isKeyCodePresent = true;
                }
                count++;
            }
        }
        textFieldWithSearch.setText(sb.toString());
    }

    /**
     * Registers an action on the stage's scene with the built-in handler, since no runnable is
     * given.
     */
    public void addHotKey(Stage parentWindow, String action) {
        addHotKey(parentWindow.getScene(), action, null);
    }

    /**
     * Registers one accelerator on the scene. It uses the stored combination from
     * getKeyCombination when there is one, otherwise a default built on currentModifier. For the
     * eight view actions, a non-null runnable replaces the built-in handler; the six call actions
     * from ANSWER_CALL on always use the handler written here. Putting a combination that is
     * already a key of the accelerator map replaces the handler registered for it, and an unknown
     * action registers nothing.
     */
    public void addHotKey(Scene parentScene, String action, Runnable runnable) {
        boolean isMac = ClientUtil.getOS() == ClientUtil.OS.MAC;
        // SHORTCUT_DOWN is the JavaFX platform shortcut modifier, the Command key on Mac, so a
        // default reads Cmd+L there and Ctrl+L elsewhere.
        KeyCombination.Modifier currentModifier = isMac ? KeyCombination.SHORTCUT_DOWN : KeyCombination.CONTROL_DOWN;
        KeyCombination keyCombination = getKeyCombination(action);

        switch (action) {
            case SWITCH_VIEW_MODE:
                KeyCombination switchMode = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.L, currentModifier);
                parentScene.getAccelerators().put(switchMode,
                        runnable != null ? runnable : (Runnable) () -> ClientSingleton.getInstance().getMainViewModel().action(SWITCH_VIEW_MODE));
                break;
            case OPEN_KEYPAD:
                KeyCombination switchNumpad = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.K, currentModifier);
                parentScene.getAccelerators().put(switchNumpad,
                        runnable != null ? runnable : (Runnable) () -> ClientSingleton.getInstance().getMainViewModel().action(OPEN_KEYPAD));
                break;
            case SHOW_CONVERSATION_PROFILE:
                KeyCombination showProfile = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.I, currentModifier);
                parentScene.getAccelerators().put(showProfile,
                        runnable != null ? runnable : (Runnable) () -> ClientSingleton.getInstance().getMainViewModel().action(SHOW_CONVERSATION_PROFILE));
                break;
            case CREATE_NEW_CHAT:
                KeyCombination createNewChat = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.N, currentModifier);
                parentScene.getAccelerators().put(createNewChat,
                        runnable != null ? runnable : (Runnable) () -> ClientSingleton.getInstance().createChat());
                break;
            case CREATE_NEW_GROUP:
                KeyCombination createNewGroup = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.G, currentModifier);
                parentScene.getAccelerators().put(createNewGroup, runnable != null ? runnable : (Runnable) () -> {
                    GroupCreatorEditor groupCreatorEditor = new GroupCreatorEditor();
                    groupCreatorEditor.show();
                });
                break;
            case CREATE_NEW_CONTACT:
                KeyCombination createNewContact = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.O, currentModifier);
                parentScene.getAccelerators().put(createNewContact, runnable != null ? runnable : (Runnable) () -> {
                    CreateContactProfileController createContactProfileController = new CreateContactProfileController();
                    createContactProfileController.show();
                });
                break;
            case OPEN_SEARCH_PANE:
                KeyCombination switchSearch = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.F, currentModifier);
                parentScene.getAccelerators().put(switchSearch,
                        runnable != null ? runnable : (Runnable) () -> ClientSingleton.getInstance().getMainViewModel().action(OPEN_SEARCH_PANE));
                break;
            case OPEN_SEARCH_PANE_IN_CHAT:
                KeyCombination searchInChat = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.S, currentModifier);
                parentScene.getAccelerators().put(searchInChat,
                        runnable != null ? runnable : (Runnable) () -> ClientSingleton.getInstance().getMainViewModel().action(OPEN_SEARCH_PANE_IN_CHAT));
                break;
            case ANSWER_CALL:
                // The default answer and hang-up shortcuts are the modifier with the up or down
                // arrow.
                KeyCombination kcAnswerCall = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.UP, currentModifier);
                parentScene.getAccelerators().put(kcAnswerCall, (Runnable) () -> {
                    LineInfo lineInfo = AudioCaller.getActiveLine();
                    if (lineInfo != null && lineInfo.getState() == 2) {
                        AudioCaller.answerCall(lineInfo, false);
                    }
                });
                break;
            case HANG_UP:
                KeyCombination kcDropCall = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.DOWN, currentModifier);
                parentScene.getAccelerators().put(kcDropCall, (Runnable) () -> {
                    LineInfo lineInfo = AudioCaller.getActiveLine();
                    if (lineInfo != null) {
                        AudioCaller.dropCall(lineInfo);
                    }
                });
                break;
            case TOGGLE_MUTE:
                Runnable onMute = AudioCaller::setMute;
                // The remaining call defaults add Shift. For example, Shift+Ctrl+M toggles mute
                // off Mac when no binding is stored.
                KeyCombination muteHotKey = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.M, KeyCombination.SHIFT_DOWN, currentModifier);
                parentScene.getAccelerators().put(muteHotKey, onMute);
                break;
            case OPEN_TRANSFER_PO_UP:
                Runnable onTransfer = () -> {
                    LineInfo lineInfo = AudioCaller.getActiveLine();
                    if (lineInfo != null) {
                        ClientSingleton.getInstance().transferCallTo(lineInfo, true, true);
                    }
                };
                KeyCombination transferHotKey = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.T, KeyCombination.SHIFT_DOWN, currentModifier);
                parentScene.getAccelerators().put(transferHotKey, onTransfer);
                break;
            case TOGGLE_HOLD:
                Runnable onHold = () -> {
                    LineInfo lineInfo = AudioCaller.getActiveLine();
                    if (lineInfo != null) {
                        TimerExecutor.getInstance().start(() -> {
                            if (lineInfo.getState() == 4) {
                                AudioCaller.setActiveLine(lineInfo);
                            } else {
                                AudioCaller.setHoldLine(lineInfo);
                            }
                        });
                    }
                };
                KeyCombination holdHotKey = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.H, KeyCombination.SHIFT_DOWN, currentModifier);
                parentScene.getAccelerators().put(holdHotKey, onHold);
                break;
            case OPEN_ADD_TO_CALL_POP_UP:
                Runnable onAddToCall = () -> {
                    LineInfo lineInfo = AudioCaller.getActiveLine();
                    if (lineInfo != null) {
                        ClientSingleton.getInstance().addParticipantToCall(lineInfo, true, true);
                    }
                };
                KeyCombination addToCallHotKey = keyCombination != null ? keyCombination : new KeyCodeCombination(KeyCode.A, KeyCombination.SHIFT_DOWN, currentModifier);
                parentScene.getAccelerators().put(addToCallHotKey, onAddToCall);
                break;
        }
    }
}
