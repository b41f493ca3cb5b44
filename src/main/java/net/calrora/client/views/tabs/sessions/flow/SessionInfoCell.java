/*
 * Wraps each SessionInfo item of the Flowless list in a cell node. A SessionInfoHeader item
 * becomes a SessionHeaderCellView, and any other item becomes a SessionCellView built in
 * session-item mode. The cell holds one node at a time: initCell disposes the old one before
 * creating another, and each node's preferred width is bound to the controller's width minus 10.
 * When something is selected, session rows are highlighted if their id matches the selection.
 */
package net.calrora.client.views.tabs.sessions.flow;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.sessions.flow.utils.SessionInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import org.fxmisc.flowless.Cell;

import smile.cti.client.SessionInfo;

public class SessionInfoCell implements Cell<SessionInfo, Node> {

    private final INewMessagesNotification iNewMessagesNotification;
    private final TabSessionsController tabSessionsController;
    /**
     * The current node; it is null after dispose and before the first initCell.
     */
    private Pane sessionCell;

    public SessionInfoCell(SessionInfo sessionInfo, TabSessionsController tabSessionsController, INewMessagesNotification iNewMessagesNotification) {
        this.tabSessionsController = tabSessionsController;
        this.iNewMessagesNotification = iNewMessagesNotification;
        initCell(sessionInfo);
    }

    /**
     * Header items always get a new view. The previous node is disposed first so that its width
     * binding and resources are released.
     */
    private void initCell(SessionInfo sessionInfo) {
        if (sessionInfo instanceof SessionInfoHeader) {
            dispose();
            SessionInfoHeader sessionInfoHeader = (SessionInfoHeader) sessionInfo;
            sessionCell = new SessionHeaderCellView(tabSessionsController, sessionInfoHeader);
            ClientSingleton.getInstance().setFocusNotTraversable(sessionCell);
            // Keeps the row 10 narrower than the list, e.g. a 400-wide controller gives a 390
            // preferred width.
            sessionCell.prefWidthProperty().bind(tabSessionsController.widthProperty().subtract(10));
        } else {
            createSessionCell(sessionInfo);
        }
    }

    /**
     * An existing session view is rebound to the new item instead of rebuilt. A header view or a
     * null node is replaced with a fresh SessionCellView.
     */
    private void createSessionCell(SessionInfo sessionInfo) {
        if (sessionCell instanceof SessionCellView) {
            ((SessionCellView) sessionCell).bind(sessionInfo);
        } else {
            dispose();
            sessionCell = new SessionCellView(BaseCell.ITEM_MODE.SESSION_ITEM, tabSessionsController, sessionInfo, iNewMessagesNotification);
            ClientSingleton.getInstance().setFocusNotTraversable(sessionCell);
            sessionCell.prefWidthProperty().bind(tabSessionsController.widthProperty().subtract(10));
        }
        // When a selected id exists, the row is highlighted only if its session id equals it;
        // Objects.equals tolerates null ids. With no selection the style is left as it is.
        iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId -> ((SessionCellView) sessionCell).setSelectedCellStyle(Objects.equals(sessionInfoId,((SessionCellView) sessionCell).getSessionInfo().getSessionId())));
    }

    @Override
    public Pane getNode() {
        return sessionCell;
    }

    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public void updateItem(SessionInfo sessionInfo) {
        initCell(sessionInfo);
    }

    /**
     * Unbinds the width before releasing the node and sets the field to null, so a second call
     * does nothing.
     */
    @Override
    public void dispose() {
        if (sessionCell != null) {
            sessionCell.prefWidthProperty().unbind();
            if (sessionCell instanceof SessionCellView) {
                ((SessionCellView) sessionCell).dispose();
            } else {
                ClientSingleton.getInstance().releaseViewResources(sessionCell);
            }
            sessionCell = null;
        }
    }
}
