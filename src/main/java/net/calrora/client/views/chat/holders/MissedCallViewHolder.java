/*
 * Renders a call-history row with three parts: a "call to" caption with the trunk label, a status
 * text (missed, forwarded or transferred, plus an optional subject), and a round callback button.
 * The constructor builds the layout once, and bind fills it for one message and may be called
 * again for another. The callback handler is attached only on the first bind and reads
 * boundMessageInfo at click time, so later binds retarget it without stacking extra handlers.
 * onRelease blanks the caption and detaches all children from the row.
 */
package net.calrora.client.views.chat.holders;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.AudioCaller;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.IActionOnRelease;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import org.json.smile.JSONException;

import smile.cti.client.MessageInfo;

public class MissedCallViewHolder extends HBox implements IActionOnRelease {
    
    // == attributes ==
    private final Label fx_tfCallMessage;
    /**
     * Despite its name, this label shows the whole status text and, when present, the subject on a
     * second line.
     */
    private final Label fx_bSubject;

    private final ImageButton fx_ivCallBack;

    /**
     * Null until the first bind; bind also uses it as the marker that the callback handler is
     * already installed.
     */
    private MessageInfo boundMessageInfo;

    // == constructors ==
    public MissedCallViewHolder() {

        super();

        final VBox labelsVBox = new VBox();
        labelsVBox.setAlignment(Pos.CENTER_LEFT);
        // Letting the text column grow takes up the spare width and pushes the callback button to
        // the right edge.
        HBox.setHgrow(labelsVBox, Priority.ALWAYS);
        fx_tfCallMessage = new Label();
        labelsVBox.getChildren().add(fx_tfCallMessage);
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_tfCallMessage);

        fx_ivCallBack = new ImageButton();
        HBox.setMargin(fx_ivCallBack, new Insets(10, 10, 10, 0));
        fx_ivCallBack.setBackgroundColor("white");
        fx_ivCallBack.setSize(32, 32);
        fx_ivCallBack.setIsRounded(true);
        fx_ivCallBack.setImagePath("chat/messagecell/inmes_callback.png");

        HBox.setMargin(labelsVBox, new Insets(9, 5, 9, 16));

        this.getChildren().addAll(labelsVBox, fx_ivCallBack);

        final HBox subjectPanel = new HBox();
        subjectPanel.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(subjectPanel, new Insets(5, 0, 5, 0));
        labelsVBox.getChildren().add(subjectPanel);

        fx_bSubject = new Label();
        Theme.getInstance().applyTo(Constants.CHAT_MESSAGE_TEXT_FILL, fx_bSubject);
        subjectPanel.getChildren().add(fx_bSubject);

        // Default height for one line of status text; bind raises it to 96 when a subject line is
        // added.
        this.setPrefHeight(64);

        // These widths come from their content.
        labelsVBox.setPrefWidth(USE_COMPUTED_SIZE);
        subjectPanel.setPrefWidth(USE_COMPUTED_SIZE);
        fx_tfCallMessage.setPrefWidth(USE_COMPUTED_SIZE);
        HBox.setHgrow(this, Priority.ALWAYS);

    } // constructor()

    public void bind(MessageInfo messageInfo, int width) {

        this.setMinWidth(width);
        this.setPrefHeight(64);

        // A call counts as missed unless a forwarding or transfer number is present. Forwarding is
        // checked first, so with forwarding "101" and transferee "102" only "forwarded_to 101" is
        // shown.
        boolean isLostCall = true;
        String message = ClientSingleton.getInstance().getString("call_missed");

        if (messageInfo.getCallForwardingNumber() != null && !messageInfo.getCallForwardingNumber().isEmpty()) {
            message = ClientSingleton.getInstance().getString("forwarded_to") + " " + messageInfo.getCallForwardingNumber();
            isLostCall = false;
        } else if (messageInfo.getCallTransfereeNumber() != null && !messageInfo.getCallTransfereeNumber().isEmpty()) {
            message = ClientSingleton.getInstance().getString("transferred_to") + " " + messageInfo.getCallTransfereeNumber();
            isLostCall = false;
        }

        String desc = messageInfo.getActivity().getSubject() == null ? "" : messageInfo.getActivity().getSubject();
        if ((desc != null) && !desc.isEmpty()) {

            // A subject that starts with "{" and contains a "number" key is treated as JSON and
            // replaced by the parser's text. If parsing fails or yields null, the subject becomes
            // empty but the subject line is still appended.
            if (desc.startsWith("{") && desc.contains("\"number\":")) {
                Pair<String, Integer> messagePair = null;
                try {
                    messagePair = JsonMessageParser.getMessageString(desc, -1, false);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (messagePair != null) {
                    desc = messagePair.getKey();
                } else {
                    desc = "";
                }
            }

            // Taller row to fit the second line of text added below.
            this.setPrefHeight(96);

            message += "\n" + ClientSingleton.getInstance().getString("call_subject") + " " + desc;
        }
        
        fx_bSubject.setText(message);

        // The check must run before boundMessageInfo is overwritten. Otherwise the handler would
        // never be added, or would be added again on every bind.
        boolean handlerAdded = boundMessageInfo != null;
        boundMessageInfo = messageInfo;
        if (!handlerAdded) {
            fx_ivCallBack.addMouseEventHandler(event -> {
                // Reads the field rather than the bind parameter, so the call always goes to the
                // most recently bound message's session; if no session is found, nothing happens.
                ClientSingleton.getInstance().getSessionInfo(boundMessageInfo.getSessionId()).ifPresent(sessionInfo -> {
                    AudioCaller.makeCall(sessionInfo, false);
                });
            });
        }

        String calledNumber = messageInfo.getCallCalledNumber();
        
        // The raw called number is replaced by whatever getTrunkLabel returns for this message.
        calledNumber = ClientSingleton.getInstance().getTrunkLabel(messageInfo, calledNumber);

        fx_tfCallMessage.setText(ClientSingleton.getInstance().getString("call_to_with_trunk") + " " + calledNumber);

        // Background comes from the helper based on message and call state; a fixed text fill is
        // appended to the same inline style.
        String sCellStyle = MessageInfoCellLabels.getCellBackground(messageInfo, isLostCall);
        sCellStyle += "-fx-text-fill: #656a7c;";

        // Hidden for forwarded or transferred calls. An invisible node still takes layout space,
        // so the text column keeps the same width in both cases.
        fx_ivCallBack.setVisible(isLostCall);

        this.setStyle(sCellStyle);
    }

    @Override
    public void onRelease() {

        fx_tfCallMessage.setText("");

        // Removes the text column and the button from this row; bind only sets their content and
        // does not add them back.
        this.getChildren().clear();

    } // onRelease()

} // MissedCallViewHolder
