/*
 * Header row above the calls list with a clickable title and an arrow button that switch between
 * showing all calls and only missed calls. The starting state is read from ClientSingleton's
 * boolean property CALL_COLLAPSE, defaulting to false, and setCollapse writes the state back to
 * that property. A click on the title or on the arrow's box flips the flag in the shared
 * CallSessionHeader, relabels the title, asks ICallsTabActions to refresh the list and turns the
 * arrow through makeClick. bind swaps in another header object when the row is reused.
 */
package net.calrora.client.views.tabs.calls.flow;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.views.tabs.calls.flow.utils.CallSessionHeader;
import net.calrora.client.views.tabs.utils.ICallsTabActions;

public class CallHeaderCellView extends HBox {

    private Label fx_lbTitle;
    private ArrowImageButton fx_ivArrow;
    private final ICallsTabActions iCallsTabActions;
    private CallSessionHeader callSessionHeader;

    public CallHeaderCellView(ICallsTabActions iCallsTabActions, CallSessionHeader callSessionHeader) {
        this.iCallsTabActions = iCallsTabActions;
        this.callSessionHeader = callSessionHeader;
        setStyle("-fx-background-color: transparent;");
        setPadding(new Insets(0,0,0,12));

        // Must run before setCollapse, which adds handlers to fx_lbTitle and sets its text; in the
        // other order fx_lbTitle would still be null there.
        initComponents();

        final Optional<Boolean> isCollapsed = ClientSingleton.getInstance()
            .getBooleanProperty(CallSessionHeader.CALL_COLLAPSE);
        setCollapse(isCollapsed.orElse(false));
        setAlignment(Pos.CENTER_LEFT);
    }

    @Override
    public double computeMinWidth(double height) {
        return 280;
    }

    @Override
    public double computePrefWidth(double height) {
        return 280;
    }

    @Override
    public double computePrefHeight(double height) {
        return 32;
    }

    /**
     * The arrow box and its handlers are built only on the first call, while fx_ivArrow is null;
     * later calls only store the value in CALL_COLLAPSE. The arrow starts in the inverse of
     * isCollapse.
     */
    public void setCollapse(final boolean isCollapse) {
        if (fx_ivArrow == null) {
            final HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER);
            hBox.setPrefWidth(32);
            hBox.setMinWidth(32);
            fx_ivArrow = new ArrowImageButton(!isCollapse);
            fx_ivArrow.setSize(14, 14);
            fx_ivArrow.setBackgroundColor("transparent");
            fx_ivArrow.setReleaseFocusAfterClick(true);
            hBox.getChildren().add(fx_ivArrow);
            getChildren().add(hBox);

            ClientSingleton.getInstance().setMouseCursor(hBox);
            ClientSingleton.getInstance().setMouseCursor(fx_lbTitle);

            // The arrow's own handler only calls makeClick; the list toggle is run by the box and
            // title handlers below.
            fx_ivArrow.addMouseEventHandler(event -> fx_ivArrow.makeClick());

            updateArrowTitle(isCollapse);

            hBox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                collapse();
                fx_ivArrow.makeClick();
            });

            fx_lbTitle.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                collapse();
                fx_ivArrow.makeClick();
            });
        }

        ClientSingleton.getInstance()
            .setProperty(CallSessionHeader.CALL_COLLAPSE, isCollapse);
    }

    /**
     * The flag is read from the bound CallSessionHeader, not from the stored property; for
     * example, false becomes true, the title changes to the call_show_missed string, and the list
     * is refreshed.
     */
    private void collapse() {
        final boolean isCollapse = !callSessionHeader.isCollapse();
        callSessionHeader.setCollapse(isCollapse);
        updateArrowTitle(isCollapse);

        iCallsTabActions.refreshCallList();
    }

    /**
     * false shows the call_show_all string and true shows the call_show_missed string, both looked
     * up through ClientSingleton.
     */
    private void updateArrowTitle(final boolean isCollapse) {
        String title = "";
        if (!isCollapse)
            title = ClientSingleton.getInstance().getString("call_show_all");
        else
            title = ClientSingleton.getInstance().getString("call_show_missed");

        fx_lbTitle.setText(title);
    }

    private void initComponents() {
        prefHeight(32); 
        minHeight(32);

        fx_lbTitle = new Label();
        fx_lbTitle.prefHeight(40);
        Theme.getInstance().applyTo(Constants.SUBJECT_TEXT_FILL, fx_lbTitle);
        // The font size is built as "-fx-font-size:14" followed by the suffix from
        // Theme.getFontResolution().
        fx_lbTitle.setStyle("-fx-font-size:" + 14 + Theme.getFontResolution());

        getChildren().add(fx_lbTitle);

        // Leaves 5 pixels below this row when it sits inside a VBox.
        VBox.setMargin(this, new Insets(0,0,5,0));
    }

    /**
     * Only the header object is replaced; the arrow and the title text keep their current state.
     */
    public void bind(CallSessionHeader callSessionHeader) {
        this.callSessionHeader = callSessionHeader;
    }
}
