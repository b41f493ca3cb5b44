/*
 * Builds a one-shot helper that dials the number typed in a search field through a trunk the user
 * picks from a menu. The constructor loads the trunk list once from the client connector, and if
 * no connector is present the list stays null. The fluent setters supply the field and an optional
 * index callback, and both must be set before makeCall. makeCall shows the menu on the UI thread
 * and records the choice in the "keySavedKeyboardTrunk" property, which also decides whether the
 * menu gets its bottom pane on the next call.
 */
package net.calrora.client.views.keypad;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.utils.MyActionWithParameter;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;
import net.calrora.client.utils.viewers.trunksmenu.MyTrunksMenu;

public class MakeCallWithTrunk {
    private TextFieldWithSearch textFieldWithSearch;
    private List<String> trunks;
    private MyActionWithParameter<Integer> addNumber;


    /**
     * Private, so instances come only from getInstance, which creates a new helper on each call.
     */
    private MakeCallWithTrunk() {
        ClientSingleton.getInstance().getClientConnector().
                ifPresent(clientConnector -> trunks = clientConnector.getTrunks(null));
    }

    public static MakeCallWithTrunk getInstance() {
        return new MakeCallWithTrunk();
    }

    public MakeCallWithTrunk setTextFieldWithSearch(TextFieldWithSearch textFieldWithSearch) {
        this.textFieldWithSearch = textFieldWithSearch;
        return this;
    }

    public MakeCallWithTrunk setAddNumber(MyActionWithParameter<Integer> addNumber) {
        this.addNumber = addNumber;
        return this;
    }

    public void makeCall() {
        ClientSingleton.getInstance().runLater(() -> {
            MyTrunksMenu myTrunksMenu = new MyTrunksMenu(ClientSingleton.getInstance().
                    getString("action_call_action"));
            // Cancelling clears the remembered trunk and removes the last child of the search
            // field, though the first child is always kept.
            myTrunksMenu.setOnCancelAction(() -> {
                ClientSingleton.getInstance().setProperty("keySavedKeyboardTrunk", "");
                if (textFieldWithSearch.getChildren().size() > 1) {
                    textFieldWithSearch.getChildren().remove(textFieldWithSearch.getChildren().size() - 1);
                }
            });
            Optional<String> optional = ClientSingleton.getInstance().getStringProperty("keySavedKeyboardTrunk");
            // The bottom pane is added only when a non-empty trunk was remembered from an earlier
            // pick.
            myTrunksMenu.addBottomPane(optional.isPresent() && !optional.get().isEmpty());

            myTrunksMenu.showAndWait("", trunks, trunk -> {
                if (ClientSingleton.IS_DEBUG_MODE()) {

                }
                // A choice containing ';' is remembered by the part after it; any other choice
                // clears the remembered trunk.
                if (trunk.contains(";")) {
                    String[] split = trunk.split(";");
                    AtomicInteger atomicInteger = new AtomicInteger(0);
                    // Looks up the 1-based position of that part in the trunk list and leaves 0
                    // when it is absent. For example, with trunks ["a","b"] the choice "x;b" gives
                    // 2.
                    IntStream.range(0, trunks.size()).forEach(number -> {
                        try {
                            if (split[1].equals(trunks.get(number))) {
                                atomicInteger.set(number + 1);
                            }
                        } catch (Exception ignored) {
                        }
                    });
                    if (addNumber != null) {
                        addNumber.execute(atomicInteger.get());
                    }

                    ClientSingleton.getInstance().setProperty("keySavedKeyboardTrunk", split[1]);

                    if (ClientSingleton.IS_DEBUG_MODE()) {
                        ClientSingleton.toLog(getClass().getSimpleName(),
                                "Constants.keySavedKeyboardTrunk) = " +
                                        ClientSingleton.getInstance().
                                                getStringProperty("keySavedKeyboardTrunk"));

                    }
                } else {
                    ClientSingleton.getInstance().setProperty("keySavedKeyboardTrunk", "");
                }
                if (!textFieldWithSearch.getText().isEmpty()) {
                    // The trunk passed is the text after the first ';', so "x;b" dials on "b".
                    // With no ';' the index is -1 and the whole string is used. Nothing is dialled
                    // while the field is empty.
                    AudioCaller.makeCall(textFieldWithSearch.getText(), trunk.substring(trunk.indexOf(';') + 1));
                }
            }, true);
        });
    }
}
