/*
 * Shows one date group of the calls list as a fixed-size row whose label reads the date title
 * followed by the calls count in parentheses, for example "title (3)". The title comes from
 * ClientSingleton's date marker for the handler's string form, and bind swaps in another handler
 * so one cell can be reused for a different date. When the owning IRemovebleCellInterface is in
 * multi-selection mode, a radio button is placed first in the row. Clicking it flips the
 * selection, reports it to the owner by session id and restyles the label. updateNode adds or
 * removes that button when the mode changes, and dispose detaches its click handler.
 */
package net.calrora.client.views.tabs.calls.flow;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.views.settings.MyRadioButton;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;
import net.calrora.client.views.tabs.utils.IRemovebleCellInterface;

public class CallDateCellView extends HBox {

    private final HBox hBox;
    private String title;
    private final Label fx_lbDateTitle = new Label();

    private CallDateHandler callDateHandler;
    private MyRadioButton myRadioButton;
    private boolean isMultiSelectionMode;
    private IRemovebleCellInterface iCallCellInterface;

    /**
     * Returned by computeMinWidth and computePrefWidth as well, so the row stays 225 wide whatever
     * its content.
     */
    private final double PREF_WIDTH = 225;
    /**
     * Background of a selected label; the constructor swaps in the darker value under the dark
     * theme before any selection is applied.
     */
    private String selectedColor = "#c2c5d2";

    public CallDateCellView(IRemovebleCellInterface iCallCellInterface, CallDateHandler callDateHandler) {
        this.callDateHandler = callDateHandler;
        this.iCallCellInterface = iCallCellInterface;
        
        setPrefWidth(PREF_WIDTH);
        setPrefHeight(22);
        setAlignment(Pos.CENTER);

        hBox = new HBox();
        hBox.setPadding(new Insets(5,0,5,0));
        hBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(hBox, Priority.ALWAYS);

        // The inner box follows this row's height, so its padding is laid out within the 22 pixel
        // row.
        hBox.prefHeightProperty().bind(heightProperty());

        HBox.setMargin(fx_lbDateTitle, new Insets(2,2,2,2));

        fx_lbDateTitle.setAlignment(Pos.CENTER);
        fx_lbDateTitle.setPrefWidth(120);
        fx_lbDateTitle.setPrefHeight(12);

        // Must be set before setCallsCount below, which concatenates title into the label; in the
        // other order the label would start as "null (n)".
        title = ClientSingleton.getInstance()
            .getDateMarker(callDateHandler.toString());
        setDefaultStyle();

        hBox.getChildren().add(fx_lbDateTitle);

        getChildren().add(hBox);

        setCallsCount(callDateHandler.getCallsCount());

        // Checked before the multi-selection block so that an initially selected cell already gets
        // the theme's selected color.
        if (Theme.getInstance().isDarkTheme()) {
            selectedColor = "#909091";
        }

        // A cell created while selection mode is on gets its button at once, and its state is
        // restored from the owner by session id.
        if (iCallCellInterface.isMultiSelectionMode()) {
            addMyRadioButton();
            setSelectedDateCell(iCallCellInterface
                .isSelectedDateForDelete(callDateHandler.getSessionId()));
        }
    }

    @Override
    public double computeMinWidth(double height) {
        return PREF_WIDTH;
    }

    @Override
    public double computePrefWidth(double height) {
        return PREF_WIDTH;
    }

    @Override
    public double computePrefHeight(double height) {
        return 22.0;
    }

    /**
     * Creates the button only once and reuses it later; the contains check stops a repeated
     * updateNode(true) from adding it twice, and index 0 puts it before the label box.
     */
    private void addMyRadioButton() {
        if (myRadioButton == null) {
            myRadioButton = new MyRadioButton();

            HBox.setMargin(myRadioButton, new Insets(0, 0, 0, 7));
            myRadioButton.setRadioRadius(13);
            myRadioButton.setDotRadius(7);
            myRadioButton.setSelected(false);
            // mouseEventEventHandler is an instance field initializer, so it is already assigned
            // when the constructor body reaches this call.
            myRadioButton.setOnMouseClicked(mouseEventEventHandler);
        }

        if (!getChildren().contains(myRadioButton)) {
            getChildren().add(0, myRadioButton);
        }
    }

    /**
     * Leaving selection mode removes the button and clears it, so a later return to selection mode
     * starts unselected.
     */
    public void updateNode(boolean isMultiSelectionMode) {
        if (isMultiSelectionMode) {
            addMyRadioButton();
            setDefaultStyle();
        } else {
            if (myRadioButton != null) {
                getChildren().remove(myRadioButton);
                myRadioButton.setSelected(false);
            }

            fx_lbDateTitle.getStyleClass().clear();
            setDefaultStyle();
        }
    }

    private void setDefaultStyle() {
        Theme.getInstance().applyTo(Constants.CHAT_DATE_LABEL_STYLE, fx_lbDateTitle);
    }

    /**
     * The selected color is passed as the third argument of applyTo; the border color change and
     * the button state apply only once a button exists.
     */
    public void setSelectedDateCell(boolean mode) {
        if (mode) {
            Theme.getInstance()
                .applyTo(Constants.CHAT_DATE_LABEL_STYLE, fx_lbDateTitle, selectedColor);

            if (myRadioButton != null) {
                myRadioButton.setBorderColor("#c2c5d2");
                myRadioButton.setSelected(true);
            }
        } else {
            setDefaultStyle();

            if (myRadioButton != null) {
                myRadioButton.setBorderColor("#646a7e");
                myRadioButton.setSelected(false);
            }
        }
    }

    /**
     * Also writes the count into the handler, so a later bind to the same handler shows the new
     * number.
     */
    public void setCallsCount(final int callsCount) {
        callDateHandler.setCallsCount(callsCount);
        fx_lbDateTitle.setText(title + " (" + callsCount + ")");
    }

    public String getSessionId() {
        return callDateHandler.getSessionId();
    }

    /**
     * Always false when no button has been created yet.
     */
    public boolean isSelected() {
        return myRadioButton != null && myRadioButton.isSelected();
    }

    /**
     * Rebinds the cell to another handler and refreshes the text; in multi-selection mode the
     * radio button state and the style are restored from the owner.
     */
    public void bind(CallDateHandler callDateHandler) {
        this.callDateHandler = callDateHandler;

        title = ClientSingleton.getInstance()
            .getDateMarker(callDateHandler.toString());

        // Unlike setCallsCount, this reads the count from the handler and does not write it back.
        fx_lbDateTitle.setText(title + " (" + callDateHandler.getCallsCount() + ")");

        if (iCallCellInterface.isMultiSelectionMode()) {
            setSelectedDateCell(iCallCellInterface
                .isSelectedDateForDelete(callDateHandler.getSessionId()));
        }
    }

    /**
     * Removing the click handler first stops clicks from reaching the owner while the view's
     * resources are released.
     */
    public void dispose() {
        if (myRadioButton != null) {
            myRadioButton.setOnMouseClicked(null);
        }

        ClientSingleton.getInstance().releaseViewResources(this);

    }

    /**
     * Ignored outside selection mode. The new state is the inverse of the current one: an
     * unselected button becomes true, the owner gets selectDateCell(true, sessionId), and the
     * label takes the selected color.
     */
    private final EventHandler<MouseEvent> mouseEventEventHandler = event -> {
        if (iCallCellInterface.isMultiSelectionMode()) {
            final boolean isSelected = !myRadioButton.isSelected();
            myRadioButton.setSelected(isSelected);
            iCallCellInterface.selectDateCell(isSelected,
                callDateHandler.getSessionId());
            setSelectedDateCell(isSelected);
        }
    };
}
