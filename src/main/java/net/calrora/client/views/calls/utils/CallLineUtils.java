/*
 * Static helpers that build the call panel's image buttons and work out the text and icons a call
 * line shows. Each button factory takes a supplier instead of a LineInfo, so a click acts on
 * whichever line the supplier returns at that moment. Every handler except the hang-up one
 * consumes its event after acting. Hold, mute and hang-up go to AudioCaller; video, transfer,
 * recording, transcription and participants go to the ClientSingleton instance. The on... methods
 * refresh an existing button's icon and tooltip from the current line or connector state, and
 * getNumber and getName pick a display label with localized fallbacks.
 */
package net.calrora.client.views.calls.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.CallViewButton;
import net.calrora.client.views.calls.callconference.CallConferenceController;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class CallLineUtils {
    /**
     * Hold button that starts with the hold-off icon; its click behaviour is the same as the other
     * hold factories.
     */
    public static CallViewButton getHoldCallImageButton(Supplier<LineInfo> lineInfoSupplier) {
        return getHoldCallImageButton(lineInfoSupplier, "call_notification/callpanel_hold_off.png");
    }

    /**
     * Same hold button, but it starts with the hold-on icon; onHoldCall or onHoldCallSmallIcons
     * can swap the icon later.
     */
    public static CallViewButton getHoldOnCallImageButton(Supplier<LineInfo> lineInfoSupplier) {
        return getHoldCallImageButton(lineInfoSupplier, "call_notification/callpanel_hold_on.png");
    }

    public static CallViewButton getHoldCallImageButton(Supplier<LineInfo> lineInfoSupplier, String icon) {
        CallViewButton holdCallImageButton = new CallViewButton(icon, event -> {
            ClientSingleton.toLog("CallLineUtils", "HoldCallButton was pressed");
            // A null line makes the click a no-op apart from logging and consuming the event.
            if (lineInfoSupplier.get() != null) {
                LineInfo lineInfo = lineInfoSupplier.get();
                // With exactly two working lines and the pressed line not in state 4, the line
                // returned by getLineOnHold is made active instead of holding this one, and only
                // setActiveLine(heldLine) runs. Any other line count, a pressed line in state 4,
                // or no line found by getLineOnHold falls through to the plain toggle.
                if (AudioCaller.getWorkingLinesCount() == 2 && lineInfo.getState() != 4) {
                    LineInfo heldLine = AudioCaller.getLineOnHold(lineInfo);
                    if (heldLine != null) {
                        AudioCaller.setActiveLine(heldLine);
                    } else {
                        onHoldAction(lineInfo);
                    }
                } else {
                    onHoldAction(lineInfo);
                }
            }
            event.consume();
        });
        holdCallImageButton.setTooltip("tooltip_hold");
        return holdCallImageButton;
    }

    /**
     * Toggles one line: state 4 makes it the active line, and any other state puts it on hold.
     */
    private static void onHoldAction(final LineInfo lineInfo) {
        if (lineInfo.getState() == 4) {
            AudioCaller.setActiveLine(lineInfo);
        } else {
            AudioCaller.setHoldLine(lineInfo);
        }
    }

    /**
     * The mute handler calls AudioCaller.setMute with no line argument and does not change the
     * icon itself; onMute refreshes it.
     */
    public static CallViewButton getMuteCallImageButton() {
        CallViewButton muteCallImageButton = new CallViewButton("call_notification/callpanel_mute_off.png", event -> {
            ClientSingleton.toLog("CallLineUtils", "MuteCallButton was pressed");
            AudioCaller.setMute();
            event.consume();
        });
        muteCallImageButton.setTooltip("tooltip_mute");
        return muteCallImageButton;
    }

    /**
     * Delegates with a null path, which selects the default hang-up icon below.
     */
    public static CallViewButton getHangupCallImageButton(Supplier<LineInfo> lineInfoSupplier) {
        return getHangupCallImageButton(null, lineInfoSupplier);
    }

    public static CallViewButton getHangupCallImageButton(String imagePath, Supplier<LineInfo> lineInfoSupplier) {
        // A null path picks the white-label hang-up icon when WhiteLabels.isCustomHangupButton()
        // is true, and the standard call panel icon otherwise.
        if (imagePath == null) {
            imagePath = WhiteLabels.isCustomHangupButton() ? "hangup_button/callpanel_hangup.png" : "call_notification/callpanel_hangup.png";
        }
        CallViewButton hangupCallImageButton = new CallViewButton();
        // The handler refers to the button itself, and a lambda cannot use a local variable inside
        // that variable's own initializer, so the button is created empty and initialised
        // afterwards.
        hangupCallImageButton.init(false, imagePath, event -> {
            ClientSingleton.toLog("CallLineUtils", "HangupCallButton was pressed: hangupCallImageButton.canPress()=" + hangupCallImageButton.canPress());
            // The drop only happens while canPress() is true, and this handler does not consume
            // the event.
            if (hangupCallImageButton.canPress()) {
                AudioCaller.dropCall(lineInfoSupplier.get());
            }
        });
        hangupCallImageButton.setTooltip("tooltip_hang_up");
        hangupCallImageButton.setEnableDelay();
        return hangupCallImageButton;
    }

    /**
     * Video is not started here: the handler posts a START_VIDEO notification whose data map holds
     * the supplier's current line under the key lineInfo, and that value is not checked for null.
     */
    public static CallViewButton getVideoCallImageButton(Supplier<LineInfo> lineInfoSupplier) {
        CallViewButton callViewButton = new CallViewButton("notification/call/callpanel_video_off.png", event -> {
            ClientSingleton.toLog("VideoCallImageButton", "VideoCallButton was pressed");
            Map<String, Object> data = new HashMap<>();
            data.put("lineInfo", lineInfoSupplier.get());
            ClientSingleton.getInstance().doNotify(Constants.START_VIDEO, data);
            event.consume();
        });
        callViewButton.setTooltip("tooltip_video");
        return callViewButton;
    }

    /**
     * A non-null line is handed to ClientSingleton.transferCallTo with the fixed flags false and
     * true.
     */
    public static CallViewButton getTransferCallImageButton(Supplier<LineInfo> lineInfoSupplier) {
        CallViewButton transferButton = new CallViewButton("notification/call/callpanel_transfer.png", event -> {
            ClientSingleton.toLog("TransferButton", "TransferCallButton was pressed, lineInfo = " + lineInfoSupplier.get());
            if (lineInfoSupplier.get() != null) {
                ClientSingleton.getInstance().transferCallTo(lineInfoSupplier.get(), false, true);
            }
            event.consume();
        });
        transferButton.setTooltip("tooltip_transfer");
        return transferButton;
    }

    /**
     * Returns null when the client has no connector, so callers must handle a missing button.
     */
    public static CallViewButton getRecordCallImageButton(Supplier<LineInfo> lineInfoSupplier) {
        CallViewButton recordCallImageButton = null;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {
            // The starting icon mirrors the line's recording flag at build time, and onRecordCall
            // can refresh it later.
            boolean isSelected = lineInfoSupplier.get().isRecording();
            recordCallImageButton = new CallViewButton(isSelected ? "call_notification/callpanel_record_on.png" : "call_notification/callpanel_record_off.png",
                    event -> {
                        ClientSingleton.toLog("TransferButton", "RecordCallButton was pressed: lineInfoSupplier.get()=" + lineInfoSupplier.get());
                        if (lineInfoSupplier.get() != null) {
                            // The new state is the inverse of the line's current flag and is
                            // passed without the line; for example, a recording line sends
                            // setRecordingState(false).
                            ClientSingleton.getInstance().setRecordingState(!lineInfoSupplier.get().isRecording());
                        }
                        event.consume();
                    });
            recordCallImageButton.setTooltip("tooltip_recording");
        }
        return recordCallImageButton;
    }

    /**
     * Like the record button, this returns null when no connector is present.
     */
    public static CallViewButton getTranscriptionImageButton(Supplier<LineInfo> lineInfoSupplier) {
        CallViewButton transcriptionCallImageButton = null;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        if (optionalClientConnector.isPresent()) {

            transcriptionCallImageButton = new CallViewButton("call_notification/ai_icon.png",
                    event -> {
                        ClientSingleton.toLog("CallLineUtils", "TranscriptionImageButton was pressed: lineInfoSupplier.get()=" + lineInfoSupplier.get());
                        LineInfo lineInfo = lineInfoSupplier.get();
                        if (lineInfo != null) {
                            boolean isTranscribe = lineInfo.isTranscribing();
                            // Toggles the same way as recording: a transcribing line sends false,
                            // and any other line sends true.
                            ClientSingleton.getInstance().setTranscriptionState(!isTranscribe);
                        }
                        event.consume();
                    });
            // Sizing and rounding come before setTranscribeState, which builds its style from
            // whatever border radius the button holds at that point.
            transcriptionCallImageButton.setSize(32,32);
            transcriptionCallImageButton.setIsRounded(true);
            setTranscribeState(transcriptionCallImageButton, lineInfoSupplier.get().isTranscribing());
            transcriptionCallImageButton.setTooltip("settings_calls_transcription");
        }
        return transcriptionCallImageButton;
    }

    /**
     * Replaces the button's whole inline style and uses the button's current radius for all four
     * corners; for example, radius 16 gives -fx-background-radius: 16 16 16 16.
     */
    public static void setTranscribeState(CallViewButton callViewButton, boolean isTranscribe) {
        int radius = callViewButton.getBorderRadiusProperty().getValue();
        String style;
        if (isTranscribe) {
            // Active state: border and background share the themed button background colour, and
            // insets and border width are zero, so the button looks filled.
            final String color = ClientSingleton.getInstance().getStyleValue(Constants.BUTTON_BACKGROUND_STYLE);
            style = "-fx-background-insets: 0 0 0 0 ;-fx-border-width:0;\n" +
                    "-fx-border-color: " + color + ";" +
                    "-fx-background-color: " + color + ";" +
                    "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + ";\n" +
                    "-fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + ";\n"
            ;
        } else {
            // Inactive state: a half-pixel grey border with half-pixel insets, with the fill
            // chosen by theme below.
            style = "-fx-background-insets: 0.5 0.5 0.5 0.5;-fx-border-width:0.5;\n" +
                    "-fx-border-color: #a5a8b8;" +
                    "-fx-border-radius: " + radius + " " + radius + " " + radius + " " + radius + ";\n" +
                    "-fx-background-radius: " + radius + " " + radius + " " + radius + " " + radius + ";\n"
            ;
            // The dark theme fills with the second base colour, and the light theme leaves the
            // background transparent.
            if (Theme.getInstance().isDarkTheme()) {
                String color = ClientSingleton.getInstance().getStyleValue(Constants.SECOND_BASE_COLOR);
                style += "-fx-background-color: " + color + ";";
            } else {
                style += "-fx-background-color: transparent";
            }
        }

        callViewButton.setStyle(style);
    }

    /**
     * Adds a participant to the supplied line, passing null as the first argument and false for
     * both flags.
     */
    public static CallViewButton getAppParticipated(Supplier<LineInfo> lineInfoSupplier) {
        CallViewButton addCall = new CallViewButton("notification/call/callpanel_add_user.png", event -> {
            ClientSingleton.getInstance().addParticipantToCall(null, lineInfoSupplier.get(), false, false);
            event.consume();
        });
        addCall.setTooltip("tooltip_add_call");
        return addCall;
    }

    /**
     * Shows the conference controller's pop-up for the supplied line.
     */
    public static CallViewButton getConferenceControl(Supplier<LineInfo> lineInfoSupplier) {
        CallViewButton conferenceControlButton = new CallViewButton("notification/call/callpanel_conf_remove.png", event -> {
            CallConferenceController.getInstance().showPopUP(lineInfoSupplier.get());
            event.consume();
        });
        conferenceControlButton.setTooltip("tooltip_conference_control");
        return conferenceControlButton;
    }

    /**
     * Writes the computed number into the label, or takes the label out of the pane when the
     * number is empty. The contains check stops the label being added twice, which JavaFX rejects
     * as a duplicate child.
     */
    public static void getNumber(LineInfo lineInfo, Label label, Pane pane, boolean isMultiline) {
        String number = getNumber(lineInfo, isMultiline);
        if (number.isEmpty()) {
            pane.getChildren().remove(label);
        } else {
            label.setText(number);
            if (!pane.getChildren().contains(label)) {
                pane.getChildren().add(label);
            }
        }
    }

    public static String getNumber(LineInfo lineInfo) {
        return getNumber(lineInfo, false);
    }

    /**
     * Builds the number text in two stages: a raw value from the line, then a localized fallback
     * when that value is empty. For example, party number 1234 whose first contact has user ID
     * 1234 becomes empty, and a line in state 2 then yields the call_incoming string.
     */
    public static String getNumber(LineInfo lineInfo, boolean isMultiline) {
        String number = "";
        // For a conference line only a group session supplies text, through its toString(); any
        // other session gives an empty string.
        if (isConference(lineInfo)) {
            if (lineInfo.getSessionInfo() != null &&  lineInfo.getSessionInfo().isGroup()) {
                number = lineInfo.getSessionInfo().toString();
            } else {
                number = "";
            }
        } else {
            number = lineInfo.getPartyNumber();
            ClientSingleton.toLog("CallLineUtils", "getNumber lineInfo.getPartyNumber() = " + lineInfo.getPartyNumber());
            // A null party number counts as empty.
            if (number == null) {
                number = "";
            } else {
                if (lineInfo.getContacts() != null && !lineInfo.getContacts().isEmpty()) {
                    // Only the first contact from the collection's iterator is compared, and if
                    // its user ID equals the number, the number is blanked.
                    ContactInfo contactInfo = lineInfo.getContacts().iterator().next();

                    if (contactInfo != null) {
                        if (ClientSingleton.getInstance().getUserID(contactInfo).equals(number)) {
                            number = "";
                        }
                    }
                }
            }
        }

        // States 2, 1 and 15 get a localized label, and any other state keeps the empty string,
        // which the pane overload turns into removing the label.
        if (number.isEmpty()) {
            if (lineInfo.getState() == 2) {
                number = ClientSingleton.getInstance().getString("call_incoming");
            } else if (lineInfo.getState() == 1 || lineInfo.getState() == 15) {
                number = ClientSingleton.getInstance().getString("call_outgoing");
            }
        }
        return number;
    }

    /**
     * With no caller name, state 15 shows the localized transferring text; otherwise the trimmed
     * party name is used, swapped for the local user's info when it equals the connector's user
     * ID. When a caller name exists, the untrimmed party name is returned.
     */
    public static String getName(LineInfo lineInfo) {
        String name = lineInfo.getCallerName();
        if (name == null) {
            if (lineInfo.getState() == 15) {
                name = ClientSingleton.getInstance().getString("call_line_transferring");
            } else {
                name = lineInfo.getPartyName().trim();
                if (name.equals(ClientSingleton.getInstance().getClientConnector().get().getUserId())) {
                    name = ClientSingleton.getInstance().getUserInfo().toString();
                }
            }
        } else {
            name = lineInfo.getPartyName();
        }
        return name;
    }

    /**
     * A line counts as a conference when it reports itself as one or is in state 5.
     */
    public static boolean isConference(LineInfo lineInfo) {
        return lineInfo.isConference() || lineInfo.getState() == 5;
    }

    // -------------- icons on hold
    public static void onHoldCall(CallViewButton holdCallButton, LineInfo lineInfo) {
        // A null line leaves the icon as it is; otherwise state 4 selects the hold-on icon and any
        // other state selects hold-off.
        if (lineInfo == null) {
            return;
        }

        holdCallButton.setImageView(lineInfo.getState() == 4
                        ? "call_notification/callpanel_hold_on.png"
                        : "call_notification/callpanel_hold_off.png");
    }

    /**
     * Same rule as onHoldCall, but with the smaller call screen icons.
     */
    public static void onHoldCallSmallIcons(CallViewButton holdCallButton, LineInfo lineInfo) {
        if (lineInfo == null) {
            return;
        }

        holdCallButton.setImageView(lineInfo.getState() == 4
                ? "line/callscreen_hold_on.png"
                : "line/callscreen_hold_off.png");
    }

    /**
     * Icon and tooltip follow the recording flag, and while recording the tooltip offers to
     * disable it. A null line changes nothing.
     */
    public static void onRecordCall(CallViewButton recordCallButton, LineInfo lineInfo) {
        if (lineInfo == null || lineInfo.hashCode() != lineInfo.hashCode()) {
            return;
        }
        recordCallButton.setImageView(lineInfo.isRecording() ?
                "call_notification/callpanel_record_on.png" :
                "call_notification/callpanel_record_off.png");
        recordCallButton.setTooltip(lineInfo.isRecording() ? "tooltip_disable_recording" : "tooltip_recording");
    }

    public static void onMute(CallViewButton muteCallButton) {
        // Updates happen only when a connector is present, so without one the button keeps its
        // current icon and tooltip.
        ClientSingleton.getInstance().getClientConnector().ifPresent(clientConnector -> {
            muteCallButton.setImageView(clientConnector.getMute()
                    ? "call_notification/callpanel_mute_on.png"
                    : "call_notification/callpanel_mute_off.png");
            muteCallButton.setTooltip(clientConnector.getMute() ? "tooltip_unmute" : "tooltip_mute");
        });
    }
}
