/*
 * Lays out one call entry of a chat in three rows. The first holds a call label with an optional
 * duration, the second holds at most one of subject, cause, forwarding or transfer text, and the
 * third holds a clickable details text. Each row's preferred width is bound to this holder's
 * width, and the holder is sized to the width passed in. The constructor fills the rows from the
 * MessageInfo after handing it to CallViewerBase.bind. setSubject decides the second line and
 * adjusts height through addPrefHeight; it can run again without duplicating the row. Clicking the
 * details text posts OPEN_CALL_DETAILS with the message under the key "messageInfo".
 */
package net.calrora.client.views.chat.holders;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.WhiteLabels;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.chat.cell.ChatCellPane;
import net.calrora.client.views.chat.holders.base.CallViewerBase;
import net.calrora.client.views.chat.interfaces.IChatListCell;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import org.json.smile.JSONException;

import smile.cti.client.MessageInfo;

public class CallViewerHolder extends CallViewerBase {
    private final Label fx_bSubject = new Label();
    private final Label fx_lbCallLabel;
    private final HBox secondLine;
    private final MessageInfo messageInfo;
    private final HBox textLabelBox = new HBox();
    private final HBox callLabelBox = new HBox();

    public CallViewerHolder(MessageInfo messageInfo, IChatListCell iChatListCell, int width) {
        setAlignment(Pos.CENTER_LEFT);
        setPrefHeight(Region.USE_COMPUTED_SIZE);
        setPadding(new Insets(5, ChatCellPane.CONTENT_PADDING + 5, 5, ChatCellPane.CONTENT_PADDING + 5));
        setSpacing(5);

        callLabelBox.setAlignment(Pos.CENTER_LEFT);
        callLabelBox.prefWidthProperty().bind(widthProperty());
        fx_lbCallLabel = new Label();
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbCallLabel);
        callLabelBox.getChildren().add(fx_lbCallLabel);
        getChildren().add(callLabelBox);

        secondLine = new HBox();
        secondLine.prefWidthProperty().bind(widthProperty());
        secondLine.setAlignment(Pos.CENTER_LEFT);

        getChildren().add(secondLine);

        textLabelBox.setAlignment(Pos.CENTER_LEFT);
        textLabelBox.prefWidthProperty().bind(widthProperty());
        final Text text = new Text(ClientSingleton.getInstance().getString("chat_call_view_details"));

        VBox.setMargin(text, new Insets(10, 0, 10, 0));
        ClientSingleton.getInstance().setMouseCursor(text);
        // If styling fails, the error is printed and the text keeps its default style.
        try {
            ClientSingleton.getInstance().setStyledTextFont(text, true, WhiteLabels.getCustomBlueColor(), 12);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        text.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> showSubjects());

        textLabelBox.getChildren().add(text);

        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_bSubject);


        HBox.setHgrow(this, Priority.ALWAYS);
        // Height starts at 0; setSubject raises it by 24 through addPrefHeight when it fills the
        // second line.
        setPrefHeight(0);

        int cause = messageInfo.getCallCauseCode();
        // The details row is skipped when the cause code is 26 either as-is or in its low seven
        // bits: 26 and 154 (0x9A, which masks to 26) hide it, while 27 keeps it.
        if((cause != 26) && ((cause & 0x7f) != 26)) {
            getChildren().add(textLabelBox);
        }
        // Assigned before super.bind, addLastCallDuration and setSubject, because the latter two
        // read this field.
        this.messageInfo = messageInfo;
        super.bind(messageInfo, iChatListCell);

        boolean hasRecordFile = MessageInfoCellLabels.hasRecordFile(messageInfo);
        // A duration is appended only when there is no record file and getCallDuration returns a
        // value; its height then follows the call label row.
        if (!hasRecordFile) {
            Label callDuration = addLastCallDuration();
            if (callDuration != null) {
                callDuration.prefHeightProperty().bind(callLabelBox.heightProperty());
                callLabelBox.getChildren().add(callDuration);
            }
        }

        super.setPrefWidth(width);
        super.setMinWidth(width);
        final String label;
        // A caller number of exactly "Conference" with no called number labels the entry
        // "Conference". Otherwise the call_to_with_trunk string is followed by the called number,
        // which is replaced by a trunk label when status is 5.
        if(messageInfo.getCallCallerNumber()!= null
                && "Conference".equals(messageInfo.getCallCallerNumber())
                && messageInfo.getCallCalledNumber() == null) {
            label = messageInfo.getCallCallerNumber();
        } else {
            String to = messageInfo.getCallCalledNumber();
            if (messageInfo.getStatus() == 5)
                to = ClientSingleton.getInstance().getTrunkLabel(messageInfo, to);
            label = ClientSingleton.getInstance().getString("call_to_with_trunk")+ " " + to;
        }

        fx_lbCallLabel.setText(label);
        setSubject();
    }

    /**
     * Returns null when the base reports no duration, so the caller adds nothing; otherwise the
     * text is wrapped in parentheses with 5-pixel side margins.
     */
    private Label addLastCallDuration() {
        String callDuration = getCallDuration(messageInfo);
        if (callDuration == null)
            return null;

        final Label fx_lbDuration = new Label("(" + callDuration + ")");
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_lbDuration);
        HBox.setMargin(fx_lbDuration, new Insets(0, 5, 0, 5));

        return fx_lbDuration;
    }

    /**
     * Branches are tried in order: subject first, then cause, forwarding number and transfer
     * number. The first that applies fills fx_bSubject, and the contains checks keep repeated
     * calls from adding the label or its 24 pixels twice.
     */
    public void setSubject() {
        String subject = messageInfo.getActivity().getSubject() == null ? "" : messageInfo.getActivity().getSubject();
        if(subject != null && !subject.isEmpty()){
            // A subject that looks like a JSON object with a "number" key is replaced by the key
            // of the parsed pair. A parse error or a null pair leaves an empty subject, so only
            // the call_subject prefix shows.
            if (subject.startsWith("{") && subject.contains("\"number\":")) {
                Pair<String, Integer> pair = null;
                try {
                    pair = JsonMessageParser.getMessageString(subject, -1, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (pair != null)
                    subject = pair.getKey();
                else
                    subject = "";
            }
            fx_bSubject.setText(ClientSingleton.getInstance().getString("call_subject")+ " " +subject);
            if (!secondLine.getChildren().contains(fx_bSubject)) {
                secondLine.getChildren().add(fx_bSubject);
                addPrefHeight(24);
            }
        } else if(!"Conference".equals(messageInfo.getCallCallerNumber()) &&
                messageInfo.getCallCauseDescription() != null && !messageInfo.getCallCauseDescription().isEmpty()){
            fx_bSubject.setText(JsonMessageParser.getCauseDescription(messageInfo.getCallCauseCode(), messageInfo.getStatus()));
            if (!secondLine.getChildren().contains(fx_bSubject)) {
                secondLine.getChildren().add(fx_bSubject);
                addPrefHeight(24);
            }
        } else if(messageInfo.getCallForwardingNumber()!=null && !messageInfo.getCallForwardingNumber().isEmpty()) {
            fx_bSubject.setText(ClientSingleton.getInstance().getString("forwarded_to") +" " + messageInfo.getCallForwardingNumber());
            if (!secondLine.getChildren().contains(fx_bSubject)) {
                secondLine.getChildren().add(fx_bSubject);
                addPrefHeight(24);
            }
        }else if(messageInfo.getCallTransfereeNumber()!=null && !messageInfo.getCallTransfereeNumber().isEmpty()) {
            fx_bSubject.setText(ClientSingleton.getInstance().getString("transferred_to") +" " + messageInfo.getCallTransfereeNumber());
            if (!secondLine.getChildren().contains(fx_bSubject)) {
                secondLine.getChildren().add(fx_bSubject);
                addPrefHeight(24);
            }
        }else {
            // With nothing to show, the label is removed, the row's height is set to 0 and
            // addPrefHeight is called with 0.
            secondLine.getChildren().remove(fx_bSubject);
            secondLine.setPrefHeight(0);
            addPrefHeight(0);
        }
    }

    private void showSubjects() {

        Map<String, Object> data = new HashMap<>();
        data.put("messageInfo", messageInfo);
        ClientSingleton.getInstance().doNotify(Constants.OPEN_CALL_DETAILS, data);



    }

}
