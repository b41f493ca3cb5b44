/*
 * Builds and owns one JavaFX Pane per list item for a Flowless cell. initCell chooses by the
 * item's runtime type: CallSessionHeader and CallDateHandler items always get a fresh header or
 * date view, and every other item is cast to CallHandler, which either rebinds an existing
 * CallCellView or builds a new one. Each built view's preferred width follows the controller width
 * minus 10. dispose must run before a view is replaced so that binding and the view's resources
 * are released.
 */
package net.calrora.client.views.tabs.calls.flow;

import java.util.Objects;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.calls.flow.utils.CallDateHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallHandler;
import net.calrora.client.views.tabs.calls.flow.utils.CallSessionHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.ICallsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import org.fxmisc.flowless.Cell;

import smile.cti.client.SessionInfo;

public class CallCell implements Cell<SessionInfo, Node>{

    private Pane sessionCell;
    private final INewMessagesNotification iNewMessagesNotification;
    private final ICallsTabActions iCallsTabActions;
    
    public CallCell(SessionInfo sessionInfo, ICallsTabActions iCallsTabActions, INewMessagesNotification iNewMessageNotification) {
        this.iCallsTabActions = iCallsTabActions;
        this.iNewMessagesNotification = iNewMessageNotification;
        initCell(sessionInfo);
    }

    private void initCell(SessionInfo sessionInfo) {
        try {
            if(sessionInfo instanceof CallSessionHeader || sessionInfo instanceof CallDateHandler) {
                // Header and date rows are never rebound in place, so any previous view is
                // released before the new one is built.
                dispose();
                if(sessionInfo instanceof CallSessionHeader) {
                    CallSessionHeader callSessionHeader = (CallSessionHeader) sessionInfo;
                    sessionCell = new CallHeaderCellView(iCallsTabActions, callSessionHeader);
                } else {
                    CallDateHandler dateHandler  = (CallDateHandler) sessionInfo;
                    sessionCell = new CallDateCellView(iCallsTabActions, dateHandler);
                }
                ClientSingleton.getInstance().setFocusNotTraversable(sessionCell);
                // The actions object must be a TabCallsController; any other type throws
                // ClassCastException, which the catch below only prints, leaving the new view
                // unbound.
                sessionCell.prefWidthProperty().bind(((TabCallsController)iCallsTabActions).widthProperty().subtract(10));

            }else { 
                createCallCell((CallHandler)sessionInfo);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }    
    }
    
    private void createCallCell(CallHandler sessionInfo) {
        // An existing call view is rebound to the new handler so its node stays in place; a header
        // or date view is disposed and replaced.
        if(sessionCell instanceof CallCellView) {
                ((CallCellView)sessionCell).bindCallHandler(sessionInfo);
        }else {
            dispose();
            // If construction fails the method returns at once and skips the selection styling,
            // which keeps the CallCellView cast below valid.
            try {
                sessionCell = new CallCellView(BaseCell.ITEM_MODE.CALL_ITEM, iCallsTabActions, sessionInfo, iNewMessagesNotification);
                ClientSingleton.getInstance().setFocusNotTraversable(sessionCell);
                sessionCell.prefWidthProperty().bind(((TabCallsController)iCallsTabActions).widthProperty().subtract(10));

            }catch (Exception ex) { return; }
        }
        
        if(iNewMessagesNotification !=null) {
            // When an item is selected, only the cell whose session id equals it gets the selected
            // style; every other call cell is restyled as unselected.
            iNewMessagesNotification.getSelectedItemId().ifPresent(sessionInfoId -> {
                CallCellView aCell = (CallCellView) sessionCell;
                try {
                    aCell.setSelectedCellStyle(Objects.equals(sessionInfoId, aCell.getSessionInfo().getSessionId()));
                }catch (Exception ex1) {ex1.printStackTrace();}
            });
        }
    }
   
        

    @Override
    public Pane getNode() {
        // Before a view exists, or after dispose or a failed build, Flowless gets an empty Pane
        // rather than null.
        if (sessionCell == null) {
            return new Pane();
        }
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

    @Override
    public void dispose() {
        if(sessionCell != null) {
            // Call and date views release their own bindings; any other view, such as a header, is
            // handed to ClientSingleton, and the width unbinding then applies to all of them.
            if(sessionCell instanceof CallCellView) {
                ((CallCellView)sessionCell).dispose();
            }else if(sessionCell instanceof CallDateCellView) {
                ((CallDateCellView)sessionCell).dispose();
            }else {
                ClientSingleton.getInstance().releaseViewResources(sessionCell);
            }
            sessionCell.prefWidthProperty().unbind();
            sessionCell = null;
        }        
    }
}
