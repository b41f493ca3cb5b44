/*
 * Shows one section header of the sessions list: a title, an arrow box and a small dot for new
 * messages. Clicking either toggles the section's collapsed state. The constructor reads the
 * stored collapse flag into the SessionInfoHeader before building the children, because the
 * arrow's first direction comes from that flag. A click goes through makeClick onto the UI queue,
 * and click then flips the flag, asks ISessionsTabActions to drop or restore the section's cells,
 * and turns the arrow. bind swaps in another header object and refreshes the title and the dot.
 */
package net.calrora.client.views.tabs.sessions.flow;

import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.constants.Constants;
import net.calrora.client.utils.viewers.buttons.imagebutton.ArrowImageButton;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;
import net.calrora.client.views.tabs.utils.ISessionsTabActions;

import smile.cti.client.SessionInfo;

/**
 * Header row for one section of the sessions list. Type 0 is the groups section and any other type
 * is the direct sessions section; the type picks the stored collapse key, and the id is the header's.
 */
public class SessionHeaderCellView extends HBox {

    private Label fx_lbTitle;
    private final ISessionsTabActions iSessionsTabActions;
    private final Label fx_lbNewMessageCount = new Label();
    private SessionInfoHeader sessionInfoHeader;
    private ArrowImageButton fx_ivArrow;
    /**
     * Last visibility sent to the dot, so setNewMessagesLabel only queues a UI change when the
     * header's flag really changes. It starts false, matching the dot being hidden in
     * initComponents.
     */
    private boolean newMessagesVisible;

    /**
     * Layout widths are fixed at 280 and the preferred height at 32, whatever size is passed in.
     */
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

    public SessionHeaderCellView(ISessionsTabActions iSessionsTabActions, SessionInfoHeader sessionInfoHeader) {
        this.iSessionsTabActions = iSessionsTabActions;
        this.sessionInfoHeader = sessionInfoHeader;
        setStyle("-fx-background-color: transparent;");
        // PINNED headers get no top padding and the other type gets 5; every header is indented 12
        // on the left.
        setPadding(new Insets(sessionInfoHeader.getType() == SessionInfoHeader.PINNED ? 0 : 5, 0, 5, 12));
        // A missing stored property counts as expanded (false). This must run before
        // initComponents, since the arrow is built from isCollapse.
        Optional<Boolean> isCollapsed = ClientSingleton.getInstance().getBooleanProperty(sessionInfoHeader.getType() == SessionInfoHeader.PINNED ? SessionInfoHeader.GROUP_COLLAPSED_TAG : SessionInfoHeader.DIRECT_SESSIONS_COLLAPSED_TAG);
        sessionInfoHeader.setCollapse(isCollapsed.orElse(false));
        initComponents();
        setTitle();
        setNewMessagesLabel();
    }

    public int getType() {
        return sessionInfoHeader.getType();
    }

    private void setTitle() {
        fx_lbTitle.setText(sessionInfoHeader.getTitle());
    }

    public String getTitle() {
        // Prefixes the view's hash code, so two headers with the same text still give different
        // strings.
        return hashCode() + " " + fx_lbTitle.getText();
    }

    @Override
    public String toString() {
        return getSessionId();
    }

    public String getSessionId() {
        return sessionInfoHeader.getSessionId();
    }

    public void setMemberViewers(List<SessionInfo> sessionInfos) {
        sessionInfoHeader.setMemberLists(sessionInfos);
        setNewMessagesLabel();
    }

    /**
     * Reads the header's flag and compares it with the cached value. Calling it again with an
     * unchanged flag schedules nothing.
     */
    public void setNewMessagesLabel() {
        boolean isVisible = sessionInfoHeader.isHasNewMessages();
        if (newMessagesVisible != isVisible) {
            newMessagesVisible = isVisible;
            ClientSingleton.getInstance().runLater(() -> fx_lbNewMessageCount.setVisible(isVisible));
        }
    }

    private void initComponents() {

        prefHeight(50);
        minHeight(50);
        maxHeight(50);
        setAlignment(Pos.CENTER_LEFT);

        fx_lbTitle = new Label();
        fx_lbTitle.prefHeight(40);

        Theme.getInstance().applyTo(Constants.TAB_CELL_TEXT_FILL, fx_lbTitle);
        getChildren().add(fx_lbTitle);

        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.setPrefWidth(30);
        hBox.setMinWidth(30);

        // The arrow starts in the opposite state to the collapse flag, so an expanded section
        // shows an open arrow.
        fx_ivArrow = new ArrowImageButton(!sessionInfoHeader.isCollapse());
        HBox.setMargin(fx_ivArrow, new Insets(0, 10, 0, 10));
        fx_ivArrow.setSize(14, 14);
        fx_ivArrow.setBackgroundColor("transparent");
        fx_ivArrow.addMouseEventHandler(mouseEvent -> fx_ivArrow.makeClick());

        // A fixed 6 by 6 label with radius 3 draws a round dot. It stays hidden until
        // setNewMessagesLabel shows it.
        fx_lbNewMessageCount.setMaxWidth(6);
        fx_lbNewMessageCount.setMaxHeight(6);
        fx_lbNewMessageCount.setMinWidth(6);
        fx_lbNewMessageCount.setMinHeight(6);
        fx_lbNewMessageCount.setStyle("-fx-background-color: #f7bd40;" +
                "-fx-border-radius: 3 3 3 3; -fx-background-radius: 3 3 3 3; ");
        fx_lbNewMessageCount.setVisible(false);

        hBox.getChildren().add(fx_ivArrow);
        hBox.getChildren().add(fx_lbNewMessageCount);
        getChildren().add(hBox);

        ClientSingleton.getInstance().setMouseCursor(hBox);
        ClientSingleton.getInstance().setMouseCursor(fx_lbTitle);

        // The arrow box and the title both route clicks through makeClick, so the toggle always
        // runs on the UI queue.
        hBox.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
            makeClick();
        });

        fx_lbTitle.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
            makeClick();
        });
    }

    /**
     * Inverts the flag and stores it on the header before notifying the tab actions. In
     * TabSessionsController both removeCells and addCells rebuild the whole list, so the new flag
     * has to be in place first.
     */
    private void collapse() {
        boolean isCollapse = !sessionInfoHeader.isCollapse();
        ClientSingleton.toLog(getClass().getSimpleName(), "collapse isCollapse=" + isCollapse);
        sessionInfoHeader.setCollapse(isCollapse);
        if (isCollapse) {
            iSessionsTabActions.removeCells(sessionInfoHeader);
        } else {
            iSessionsTabActions.addCells(sessionInfoHeader);
        }
    }

    public void makeClick() {
        ClientSingleton.getInstance().runLater(this::click);
    }

    /**
     * Runs immediately, without queuing; TabSessionsController.onMessageReceived calls it directly
     * to expand a collapsed section.
     */
    public void click() {
        collapse();
        fx_ivArrow.makeClick();
    }

    /**
     * Replaces only the header object. The padding and the stored collapse state read in the
     * constructor are not applied again.
     */
    public void bind(SessionInfoHeader sessionInfoHeader) {
        this.sessionInfoHeader = sessionInfoHeader;
        setTitle();
        setNewMessagesLabel();
    }
}
