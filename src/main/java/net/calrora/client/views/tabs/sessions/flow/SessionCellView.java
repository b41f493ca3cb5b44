package net.calrora.client.views.tabs.sessions.flow;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.statespane.StatesPane;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICellSelection;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Two-line row for one chat session. The name row holds the party's state, the name, a mute icon
 * and the time of the last message; the second line holds the last message and the unread count.
 */
public class SessionCellView extends BaseCell {

    private SessionInfo sessionInfo;
    private final VBox vbItemContent = new VBox();
    private final HBox fx_hbSessionName = new HBox();
    private final HBox secondLine = new HBox();
    private final StatesPane statesPane = StatesPane.getInstance(StatesPane.VIEW_MODE.HANDLER_MODE);
    private final ImageView fx_ivMute = new ImageView();
    private final Label fx_lbTime = new Label();
    private final Label fx_lbLastMessage = new Label();
    private final Label fx_lbNewMessageCount = new Label();
    private Node fx_lbSessionName;

    public SessionCellView(BaseCell.ITEM_MODE item_mode, ICellSelection iCellSelection, SessionInfo sessionInfo, INewMessagesNotification iNewMessagesNotification) {
        super(item_mode, iCellSelection, sessionInfo, iNewMessagesNotification);
        this.sessionInfo = sessionInfo;
        super.setContainerPadding(new Insets(5, 5, 5, 0));
        removeIconContainer();
        vbItemContent.setPadding(new Insets(5, 0, 5, 10));
        HBox.setHgrow(vbItemContent, Priority.ALWAYS);
        addToContainerView(vbItemContent);

        fx_hbSessionName.setAlignment(Pos.CENTER_LEFT);
        fx_hbSessionName.getChildren().add(statesPane);
        HBox.setMargin(fx_ivMute, new Insets(0.0, 0.0, 0.0, 5.0));
        fx_ivMute.setPreserveRatio(true);
        fx_ivMute.setFitWidth(12.0);
        fx_ivMute.setFitHeight(12.0);
        ClientSingleton.getInstance().setCachedImage(fx_ivMute, "group/not_disturb.png");
        fx_lbTime.setStyle("-fx-font-size: 12" + Theme.getFontResolution() + ";" +
                "-fx-text-fill: " + regularColor + ";" +
                "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");
        fx_lbTime.setMinWidth(60);
        HBox timeBox = new HBox(fx_lbTime);
        timeBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(timeBox, Priority.ALWAYS);
        fx_hbSessionName.getChildren().add(timeBox);

        fx_lbLastMessage.setStyle("-fx-font-size: 12" + Theme.getFontResolution() + ";" +
                "-fx-text-fill: " + Constants.colorForSmallFont + ";" +
                "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");
        HBox.setHgrow(fx_lbLastMessage, Priority.ALWAYS);
        fx_lbLastMessage.setMaxWidth(Double.MAX_VALUE);
        fx_lbNewMessageCount.setMinWidth(18);
        fx_lbNewMessageCount.setAlignment(Pos.CENTER);
        fx_lbNewMessageCount.setStyle("-fx-background-color: #f7bd40; -fx-text-fill: white; -fx-font-size: 10;" +
                "-fx-border-radius: 9 9 9 9; -fx-background-radius: 9 9 9 9; ");
        secondLine.setAlignment(Pos.CENTER_LEFT);
        secondLine.getChildren().add(fx_lbLastMessage);
        vbItemContent.getChildren().addAll(fx_hbSessionName, secondLine);

        setMinWidth(205.0);
        HBox.setHgrow(this, Priority.ALWAYS);
        VBox.setMargin(this, new Insets(3, 0, 3, 0));
        bind(sessionInfo);
    }

    /**
     * Points the view at the given session (a reused view may get another one) and refreshes
     * every part of the row.
     */
    @Override
    public void bind(SessionInfo sessionInfo) {
        super.setInfoCell(sessionInfo);
        this.sessionInfo = sessionInfo;
        setName();
        setState();
        setMute();
        updateNewMessages();
    }

    @Override
    public void setName() {
        String name = sessionInfo.toString();
        String inputText = iNewMessagesNotification.getInputTextFromSearch();
        if (fx_lbSessionName instanceof Label && inputText.isEmpty()) {
            ((Label) fx_lbSessionName).setText(name);
            return;
        }
        if (fx_lbSessionName != null) {
            fx_hbSessionName.getChildren().remove(fx_lbSessionName);
            if (fx_lbSessionName instanceof TextFlow) {
                ClientSingleton.getInstance().releaseViewResources((TextFlow) fx_lbSessionName);
            }
        }
        if (inputText.isEmpty()) {
            Label label = new Label(name);
            setCellTextStyle(label, false);
            fx_lbSessionName = label;
        } else {
            fx_lbSessionName = ClientSingleton.getInstance().addStyledTextArea(name, inputText, regularColor, 14);
        }
        HBox.setMargin(fx_lbSessionName, new Insets(0.0, 0.0, 0.0, 5.0));
        // The name follows the state pane.
        fx_hbSessionName.getChildren().add(1, fx_lbSessionName);
    }

    /**
     * Shows the presence state of the other party of a private session; groups show none.
     */
    public void setState() {
        if (!sessionInfo.isGroup() && !sessionInfo.getParties().isEmpty()
                && ClientSingleton.getInstance().isContactInfoApproved(sessionInfo.getParties().get(0))) {
            statesPane.setPaneVisibility(true);
            statesPane.setState(sessionInfo.getParties().get(0).getState());
        } else {
            statesPane.setPaneVisibility(false);
        }
    }

    /**
     * Shows the mute icon after the name while notifications of the session are off.
     */
    public void setMute() {
        if (ClientSingleton.getInstance().isSessionMuted(sessionInfo)) {
            if (!fx_hbSessionName.getChildren().contains(fx_ivMute)) {
                fx_hbSessionName.getChildren().add(fx_hbSessionName.getChildren().indexOf(fx_lbSessionName) + 1, fx_ivMute);
            }
        } else {
            fx_hbSessionName.getChildren().remove(fx_ivMute);
        }
    }

    /**
     * Refreshes the last message, its time and the unread count.
     */
    @Override
    public void updateNewMessages() {
        MessageInfo lastMessage = sessionInfo.getLastChatMessage();
        String text = "";
        String time = "";
        if (lastMessage != null) {
            try {
                text = MessageInfoCellLabels.setContentLabel(lastMessage);
                time = ClientSingleton.getInstance().getTimeLabel(lastMessage.getTime());
            } catch (Exception e) {
                ClientSingleton.toLog(getClass().getSimpleName(), "updateNewMessages " + e.getMessage());
            }
        }
        // Only the first line of the message is shown.
        fx_lbLastMessage.setText(text == null ? "" : text.split("\n", 2)[0]);
        fx_lbTime.setText(time);
        long count = ClientSingleton.getInstance().getNewMessagesCount(sessionInfo);
        if (count > 0) {
            fx_lbNewMessageCount.setText(String.valueOf(count));
            if (!secondLine.getChildren().contains(fx_lbNewMessageCount)) {
                secondLine.getChildren().add(fx_lbNewMessageCount);
            }
        } else {
            secondLine.getChildren().remove(fx_lbNewMessageCount);
        }
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public String getCellObjectId() {
        return sessionInfo.getSessionId();
    }

    @Override
    public void dispose() {
        super.dispose();
        fx_ivMute.setImage(null);
    }
}
