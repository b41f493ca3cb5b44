/*
 * Renders one call session as a two-line row: the first line holds the call arrow, the session
 * name, an optional blocked icon and the last call time, and the second line holds the call title
 * and the last call duration. The constructor builds the fixed nodes once and fills them from a
 * CallHandler; bindCallHandler and bind(CallHandler) refill the same nodes when the item changes
 * or is refreshed. With search text active, the name and title become highlighted TextFlows and
 * the arrow moves to the second line. Multi-selection mode adds a radio button, and setTitlesStyle
 * recolors the texts for the selected state.
 */
package net.calrora.client.views.tabs.calls.flow;

import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.connector.utils.JsonMessageParser;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.MyAction;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;
import net.calrora.client.views.tabs.utils.IRemovebleCellInterface;

import org.json.smile.JSONException;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class CallCellView extends BaseCell {

    private ImageView ivArrowImage;
    private final Label fx_lbCallDateTime;
    private final HBox fx_hbSessionName = new HBox();

    private Node fx_lbSessionName;
    private final ImageView fx_ivBlockedTitle = new ImageView();
    private CallHandler callHandler;
    private final HBox secondLine = new HBox();
    private final VBox vbItemContent = new VBox();
    private final Label lastCallDuration = new Label();
    private final HBox lastCallDurationBox = new HBox(); 
    private final IRemovebleCellInterface iCallCellInterface;
    /**
     * Keeps the duration column 40 wide only while it shows text, so an empty duration takes no
     * space; dispose removes this listener.
     */
    private final ChangeListener<? super String> lastCallDurationTextListener = (observable, oldValue, newValue) -> {
                        setCallDateWidth(newValue != null && !newValue.isEmpty());
    };

    public CallCellView(BaseCell.ITEM_MODE item_mode, IRemovebleCellInterface iCellSelection, CallHandler callHandler, INewMessagesNotification iNewMessagesNotification) {
        super(item_mode, iCellSelection, callHandler.getSessionInfo(), iNewMessagesNotification);
        super.setContainerPadding(new Insets(5, 5, 5, 0));
        vbItemContent.setPadding(new Insets(5, 0, 5, 10));
        HBox.setHgrow(vbItemContent, Priority.ALWAYS);
        fx_hbSessionName.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(fx_hbSessionName, Priority.ALWAYS);
        addToContainerView(vbItemContent);
        vbItemContent.getChildren().add(fx_hbSessionName);
        ivArrowImage = new ImageView();
        ivArrowImage.setFitWidth(13.0);
        ivArrowImage.setFitHeight(10.0);
        ivArrowImage.setPickOnBounds(true);
        ivArrowImage.setPreserveRatio(true);
        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        fx_lbCallDateTime = new Label();
        fx_lbCallDateTime.setStyle("-fx-font-size: 12" + Theme.getFontResolution() + ";" +
                "-fx-line-height: 1.19;" +
                "-fx-text-fill: "+regularColor+";" +
                "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");
        vBox.setMinWidth(60);
        vBox.getChildren().add(fx_lbCallDateTime);
        fx_hbSessionName.getChildren().add(vBox);
        fx_hbSessionName.setStyle("fx-background-color:red");
        // Hovering hides the time label to free the right side of the row; leaving puts it back,
        // and the contains check stops it being added twice.
        super.setOnMouseEnteredAction(() -> vBox.getChildren().remove(fx_lbCallDateTime));
        super.setOnMouseExitedAction(() -> {
            if (!vBox.getChildren().contains(fx_lbCallDateTime)) {
                vBox.getChildren().add(fx_lbCallDateTime);
            }
        });
        setMinWidth(205.0);
        HBox.setHgrow(this, Priority.ALWAYS);
        VBox.setMargin(this, new Insets(3, 0, 3, 0));
        fx_ivBlockedTitle.setPickOnBounds(true);
        fx_ivBlockedTitle.setPreserveRatio(true);
        HBox.setMargin(fx_ivBlockedTitle, new Insets(0.0, 10, 0.0, 10));
        ClientSingleton.getInstance().setCachedImage(fx_ivBlockedTitle, "chat/blocked_red.png");
        fx_ivBlockedTitle.setFitWidth(12.0);
        fx_ivBlockedTitle.setFitHeight(12.0);
        
        HBox.setMargin(lastCallDuration, new Insets(0, 0, 0, 5));
        lastCallDuration.prefHeightProperty().bind(fx_hbSessionName.heightProperty());
        lastCallDuration.textProperty().addListener(lastCallDurationTextListener);
        lastCallDuration.setStyle("-fx-font-size:12" + Theme.getFontResolution() + ";-fx-line-height: 1.19;-fx-text-fill:"+Constants.colorForSmallFont+";"
                + "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";");
        lastCallDurationBox.setAlignment(Pos.TOP_RIGHT);
        HBox.setHgrow(lastCallDurationBox, Priority.ALWAYS);
        lastCallDurationBox.getChildren().add(lastCallDuration);
        secondLine.prefWidthProperty().bind(this.prefWidthProperty());
        secondLine.setAlignment(Pos.CENTER_LEFT);
        vbItemContent.getChildren().add(secondLine);
        secondLine.getChildren().add(lastCallDurationBox);
        this.iCallCellInterface = iCellSelection;
        
        this.callHandler = callHandler;
        // Order matters here. The first line starts as just the time box; setName inserts the name
        // at index 0, giving name and time box. Without search, makeCallDetail then inserts the
        // arrow at index 0, and setBlockedState puts the blocked icon at index 2, giving arrow,
        // name, icon, time box.
        fx_lbCallDateTime.setText(getTimeString());
        setArrowImage();
        setName();
        makeCallDetail();
        addLastCallDuration();
        if(this.iCallCellInterface != null && this.iCallCellInterface.isMultiSelectionMode()) {
            addMyRadioButton(getMyRadioButtonAction(callHandler));
            setRadioButtonVisibility(true);
            setTitlesStyle(iCallCellInterface.isMultiSelectionMode() && this.iCallCellInterface.isSelectedForDelete(getCellObjectId()));
        }else { 
           resetMultiSelectionMode();
        }    
        // Session status 8 shows the blocked icon; any other status removes it.
        setBlockedState(callHandler.getSessionInfo().getStatus() == 8);
    
        
    }

    /**
     * Refills this view for another handler without rebuilding it. Unlike the constructor it calls
     * updateCallTitle instead of makeCallDetail, so the second line keeps its nodes and only a
     * Label title gets new text.
     */
    public void bindCallHandler(CallHandler callHandler) {
        super.setInfoCell(callHandler.getSessionInfo());
        this.callHandler = callHandler;
        fx_lbCallDateTime.setText(getTimeString());
        setArrowImage();
        setName();
        updateCallTitle();
        addLastCallDuration();
        if (iCallCellInterface != null && iCallCellInterface.isMultiSelectionMode()) {
            addMyRadioButton(getMyRadioButtonAction(callHandler));
            setRadioButtonVisibility(true);
            setTitlesStyle(iCallCellInterface.isMultiSelectionMode() && iCallCellInterface.isSelectedForDelete(getCellObjectId()));
        } else {
            resetMultiSelectionMode();
            setRadioButtonVisibility(false);
        }
        setBlockedState(callHandler.getSessionInfo().getStatus() == 8);
        layoutChildren();
    }

    /**
     * Ignores its argument and uses the current handler. The updateNewMessages call then reaches
     * bind(CallHandler), since that overload is the more specific one for a CallHandler.
     */
    @Override
    public void bind(SessionInfo sessionInfo) {
        setBlockedState(callHandler.getSessionInfo().getStatus() == 8);
        updateNewMessages();
    }

    private void resetMultiSelectionMode() {
        setTitlesStyle(false);
        // Highlighted search names keep their colors, and only a plain name is reset.
        // iNewMessagesNotification is dereferenced here, so this view needs a non-null notifier.
        if (iNewMessagesNotification.getInputTextFromSearch().isEmpty()) {
            setSessionNameLabelColor(Color.web(regularColor));
        }
    }

    private void setSessionNameLabelColor(Color color) {
        // The name node is either a Label or a TextFlow of Text pieces, and each piece is
        // recolored on its own.
        if (fx_lbSessionName instanceof TextFlow) {
            for (Node node : ((TextFlow) fx_lbSessionName).getChildren()) {
                ((Text) node).setFill(color);
            }
        } else {
            ((Label) fx_lbSessionName).setTextFill(color);
        }
    }

    private MyAction getMyRadioButtonAction(CallHandler callHandler) {
        return () -> {
            // The radio button has not flipped yet when this runs, so the new state is the inverse
            // of the current one. Deselecting a call also clears its date group title if that
            // whole date was marked for deletion.
            boolean isSelect = !getMyRadioButton().isSelected();
            this.iCallCellInterface.selectCallCell(isSelect, getCellId());
            if (!isSelect && iCallCellInterface.isSelectedDateForDelete(callHandler.getDateSessionId())) {
                iCallCellInterface.unselectDateCellTitle(callHandler.getDateSessionId());
            }
            setTitlesStyle(isSelect);
        };
    }

    public void setTitlesStyle(boolean mode) {
        Optional<String> optional = ClientSingleton.getInstance().getStyle(Constants.TAB_CELL_TEXT_FILL);
        // Selected rows use #c2c5d2; otherwise the theme's cell text fill is used, or #646a7e when
        // the theme has none.
        String sc = mode ? "#c2c5d2" : optional.orElse("#646a7e");
        Color currentColor = Color.web(sc);
        fx_lbCallDateTime.setTextFill(currentColor);
        // During search outside multi-selection, the name and title keep their highlight colors. A
        // TextFlow title sits at index 1 of the second line only in the search layout, after the
        // arrow.
        if (this.iNewMessagesNotification.getInputTextFromSearch().isEmpty() || isMultiSelectionMode()) {
            setSessionNameLabelColor(currentColor);
            if (secondLine != null && secondLine.getChildren().size() > 1) {
                Node child = secondLine.getChildren().get(1);
                if (child instanceof TextFlow) {
                    TextFlow textFlow = (TextFlow) child;
                    for (Node node : textFlow.getChildren()) {
                        ((Text)node).setFill(currentColor);
                    }
                }
            }
        }
        if(lastCallDuration != null) {
            lastCallDuration.setTextFill(currentColor);
        }
        setRadioButtonBorder(sc, mode);
    }

    private void addLastCallDuration() {
           // Status 12 leaves the duration text as it was. The duration is multiplied by 1000 as a
           // long, for example 75 becomes 75000L, so it cannot overflow int. A zero or negative
           // duration clears the text, and the listener then collapses the column to width 0.
           if (callHandler.getLastCall() != null && callHandler.getLastCall().getStatus() != 12) {
            int duration = callHandler.getLastCall().getCallDuration();
            if (duration > 0) {
                lastCallDuration.setText("(" + ClientSingleton.getInstance().getTimeDuration(duration * 1000L)+")");
            } else {
                lastCallDuration.setText("");
            }
        }
    }

    private void setCallDateWidth(boolean mode) {
        int width = mode ? 40 : 0;
        lastCallDuration.setMinWidth(width);
        lastCallDuration.setMaxWidth(width);
        lastCallDuration.setPrefWidth(width);
    }

    @Override
    public void setName() {
        // A single Text piece with no search is updated in place; a multi-piece highlight, or a
        // single piece once search is active, is released and rebuilt. A Label name only gets new
        // text, even while search is active.
        if (fx_lbSessionName != null) {
            if (fx_lbSessionName instanceof TextFlow) {
                TextFlow textFlow = (TextFlow)fx_lbSessionName;
                if (textFlow.getChildren().size() == 1 && iNewMessagesNotification.getInputTextFromSearch().isEmpty()) {
                    ((Text) textFlow.getChildren().get(0)).setText(callHandler.toString());
                } else {
                    ClientSingleton.getInstance().releaseViewResources(textFlow);
                    fx_hbSessionName.getChildren().remove(textFlow);
                    addSessionTextFlow();
                }
            } else {
                ((Label)fx_lbSessionName).setText(callHandler.toString());
            }
        } else {
            addSessionTextFlow();
        }
    }

    private void addSessionTextFlow() {
        if (iNewMessagesNotification.getInputTextFromSearch().isEmpty()) {
            fx_lbSessionName = new Label(callHandler.toString());
                setCellTextStyle((Label) fx_lbSessionName, false);
            ((Label) fx_lbSessionName).setPadding(new Insets(0.0, 0.0, 0.0, 5.0));
        } else {
            // Removes the old name node from the container before it is replaced; on the first
            // build fx_lbSessionName is still null here.
            removeFromContainerView(fx_lbSessionName);
            fx_lbSessionName = ClientSingleton.getInstance().addStyledTextArea(callHandler.toString(), 
                    iNewMessagesNotification.getInputTextFromSearch(), regularColor, 14);
            ((TextFlow) fx_lbSessionName).setPadding(new Insets(0.0, 0.0, 0.0, 5.0));
            HBox.setHgrow(fx_hbSessionName, Priority.ALWAYS);
        }
        // The name always goes to the front of the first line; makeCallDetail may later insert the
        // arrow ahead of it.
        fx_hbSessionName.getChildren().add(0, fx_lbSessionName);
    }

    private void setBlockedState(boolean visible) {
        if (!visible) {
            fx_hbSessionName.getChildren().remove(fx_ivBlockedTitle);
        } else if (!fx_hbSessionName.getChildren().contains(fx_ivBlockedTitle)) {
            // Index 2 puts the icon after the arrow and name when both come before the time box.
            // With only two children, as in the search layout, the icon is appended after the time
            // box.
            if (fx_hbSessionName.getChildren().size() > 2) {
                fx_hbSessionName.getChildren().add(2, fx_ivBlockedTitle);
            } else {
                fx_hbSessionName.getChildren().add(fx_ivBlockedTitle);
            }
        }
    }

    private void setArrowImage() {
        if (ivArrowImage != null) {
            ClientSingleton.getInstance().setArrowPngName(ivArrowImage, callHandler.getLastCall());
        }

    }

    private String getTimeString() {
        // Any failure, such as a missing last call, gives an empty time label instead of an
        // exception.
        try {
            return ClientSingleton.getInstance().getTimeLabel(callHandler.getLastCall().getTime());
        }catch (Exception e) {
            return "";
        }
    }

    public String getDateSessionId() {
        return callHandler.getDateSessionId();
    }

    @Override
    public void updateNewMessages() {
        // Resolves to bind(CallHandler), which refreshes duration, arrow, time and name before the
        // selection state is set again; in multi-selection mode the radio button action is added
        // again on each refresh.
        bind(callHandler);
        if (this.iCallCellInterface.isMultiSelectionMode())
            addMyRadioButton(getMyRadioButtonAction(callHandler));
        setRadioButtonVisibility(this.iCallCellInterface.isMultiSelectionMode());
        if (!this.iCallCellInterface.isMultiSelectionMode())
            resetMultiSelectionMode();
        updateCallTitle();
    }

    @Override
    public SessionInfo getSessionInfo() {
        return this.callHandler.getSessionInfo();
    }

    @Override
    public String getCellObjectId() {
        return this.callHandler.getSessionInfo().getSessionId();
    }

    public void setSelectCallCell() {
        setTitlesStyle(iCallCellInterface.isMultiSelectionMode() && iCallCellInterface.isSelectedForDelete(getCellObjectId()));
    }
    
    public void bind(CallHandler callHandler) {
        this.callHandler = callHandler;
        if (callHandler.getLastCall() != null && callHandler.getLastCall().getStatus() != 12) {
            try {
                // Here the duration comes from parsing the last call's content, not from
                // getCallDuration as in addLastCallDuration. A JSONException is printed and leaves
                // the previous duration text.
                Pair<String, Integer> pair = JsonMessageParser.getMessageString(callHandler.getLastCall().getContent(), callHandler.getLastCall().getStatus(), false);
                int duration = pair.getValue();
                if (duration > 0) {
                    lastCallDuration.setText("("+ClientSingleton.getInstance().getTimeDuration(duration * 1000L)+")");
                } else {
                    lastCallDuration.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setArrowImage();
        fx_lbCallDateTime.setText(getTimeString());
        setName();
    }

    @Override
    public void dispose() {
        // Clearing and nulling the arrow makes setArrowImage do nothing afterwards. The height
        // binding, text listener and width binding set up in the constructor are released.
        super.dispose();
        if(ivArrowImage != null) {
            ivArrowImage.setImage(null);
            ivArrowImage = null;
        }      

        if (lastCallDuration != null) {
            lastCallDuration.prefHeightProperty().unbind();
            lastCallDuration.textProperty().removeListener(lastCallDurationTextListener);
        }
        
        if(secondLine != null) {
            secondLine.prefWidthProperty().unbind();
        }    
    }
    
    private void updateCallDetails() {
        getSecondLine().getChildren().clear();
        makeCallDetail();
    }

    private void updateCallTitle() {
        // Only the plain layout has a Label at index 0 of the second line; in the search layout
        // the arrow is first, so the title is left alone. The text is replaced only when it
        // differs.
        if(!getSecondLine().getChildren().isEmpty()) {
            Node node = getSecondLine().getChildren().get(0);
            if(node instanceof Label) {
                Label label = (Label)node;
                String detail = getCallTitle();
                if(detail != null && !label.getText().equals(detail)) {
                    label.setText(detail);
                }
            }
        }
    }

    private void makeCallDetail() {
        String inputText = iNewMessagesNotification.getInputTextFromSearch();
        // With search, the second line holds the arrow, the highlighted title and the duration
        // box. Otherwise the arrow goes to the front of the first line, and the second line holds
        // a plain title Label and the duration box. A JavaFX node has one parent, so adding the
        // arrow to one line takes it out of the other.
        removeIconContainer();
        if(!inputText.isEmpty()) {
                TextFlow textFlow = ClientSingleton.getInstance().addStyledTextArea(getCallTitle(), inputText,Constants.colorForSmallFont, 12);
                textFlow.setPadding(new Insets(5.0,0.0,0.0,0.0));
                HBox.setMargin(textFlow,  new Insets(0.0,0.0,0.0,5.0));
                getSecondLine().getChildren().setAll(ivArrowImage,textFlow, lastCallDurationBox);
        }else {
            fx_hbSessionName.getChildren().add(0, ivArrowImage);
            Label label = new Label(getCallTitle());
            String style = "-fx-text-fill:" + Constants.colorForSmallFont + ";" +
                    "-fx-font-family: \"" + Constants.DEFAULT_FONT_FAMILY + "\";" +
                    "-fx-font-size: 12" + Theme.getFontResolution() + ";";
            label.setStyle(style);
            getSecondLine().getChildren().setAll(label, lastCallDurationBox);
        }
    }

    private HBox getSecondLine() {
        return this.secondLine;
    }

    private String getCallTitle() {
        try {
            MessageInfo lastCall = callHandler.getLastCall();
            // The title starts from the session text and last call; a subject line and a cause
            // line may each follow after a newline.
            String text =  ClientSingleton.getInstance().getCallTitle(callHandler.getSessionInfo().toString(), lastCall);
            String subject = lastCall.getActivity().getSubject() == null ? "" : lastCall.getActivity().getSubject();
            if(subject != null && !subject.isEmpty()) {
                // A subject that looks like a JSON object with a number field is replaced by its
                // parsed text, or by an empty string if parsing fails. The subject prefix is still
                // appended in that case.
                if(subject.startsWith("{") && subject.contains("\"number\":")) {
                    Pair<String, Integer> pair = null;
                    try {
                        pair = JsonMessageParser.getMessageString(subject, -1, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(pair != null) {
                        subject = pair.getKey();
                    }else {
                        subject = "";
                    }
                }
                text += "\n" + ClientSingleton.getInstance().getString("call_subject") + " " + subject;
            }
            int cause = lastCall.getCallCauseCode();
            if(cause != 0) {
                // Cause 26 always shows the AnsweredElsewhere text. Any other cause is hidden when
                // the status is 12, or when the status is not 6 and the call lasted 0.
                String cs = cause == 26 ? ClientSingleton.getInstance().getString("AnsweredElsewhere") :
                        JsonMessageParser.getCauseDescription(lastCall.getCallCauseCode(), lastCall.getStatus());
                if(cause != 26 && (lastCall.getStatus() == 12 ||
                        (lastCall.getStatus() != 6 && lastCall.getCallDuration() == 0))) {
                    cs = "";
                }
                if(!cs.isEmpty()) {
                    text += "\n" + cs;
                }
            }
            return text;
        }catch (Exception ignored) {}
        return "";
    }
}
