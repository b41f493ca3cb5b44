/*
 * Adapts ContactInfo items to a Flowless cell whose node is a ContactHeaderCellView for
 * ContactInfoHeader items and a ContactCellView for every other item. Each node's preferred width
 * is bound to the tab controller's width minus 10. A contact node is also styled as selected when
 * it matches the item selected in the new-messages notifier. The cell reports itself as not
 * reusable, and dispose() unbinds and releases whichever node it holds.
 */
package net.calrora.client.views.tabs.contacts.flow;

import java.util.Objects;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.tabs.contacts.flow.util.ContactInfoHeader;
import net.calrora.client.views.tabs.utils.BaseCell;
import net.calrora.client.views.tabs.utils.IContactsTabActions;
import net.calrora.client.views.tabs.utils.INewMessagesNotification;

import org.fxmisc.flowless.Cell;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class ContactInfoCell implements Cell<ContactInfo, Node> {
    private Pane contactCell;
    private final INewMessagesNotification iNewMessagesNotification;
    private final IContactsTabActions iContactsTabActions;
    private final BaseCell.ITEM_MODE item_mode;

    public ContactInfoCell(BaseCell.ITEM_MODE item_mode, ContactInfo contactInfo, IContactsTabActions iContactsTabActions, INewMessagesNotification iNewMessagesNotification) {
        this.iContactsTabActions = iContactsTabActions;
        this.iNewMessagesNotification = iNewMessagesNotification;
        this.item_mode = item_mode;
        initCell(contactInfo);
    }

    private void initCell(ContactInfo contactInfo) {
        // A header always gets a freshly built view, with the old node disposed first. The cast
        // requires iContactsTabActions to be a TabContactsWithGroupController, or a
        // ClassCastException is thrown.
        if (contactInfo instanceof ContactInfoHeader) {
            dispose();
            ContactInfoHeader contactInfoHeader = (ContactInfoHeader) contactInfo;
            contactCell = new ContactHeaderCellView(iContactsTabActions, contactInfoHeader);
            ClientSingleton.getInstance().setFocusNotTraversable(contactCell);
            contactCell.prefWidthProperty().bind(((TabContactsWithGroupController)iContactsTabActions).widthProperty().subtract(10));
        } else createContactInfoCell(contactInfo);
    }

    private void createContactInfoCell(ContactInfo contactInfo) {
        // An existing contact view is rebound in place. A null node or a header view is disposed
        // and replaced with a new contact view.
        if (contactCell instanceof ContactCellView) ((ContactCellView)contactCell).bind(contactInfo);
        else {
            dispose();
            contactCell = new ContactCellView(item_mode, iContactsTabActions, contactInfo, iNewMessagesNotification);
            ClientSingleton.getInstance().setFocusNotTraversable(contactCell);
            contactCell.prefWidthProperty().bind(((TabContactsWithGroupController)iContactsTabActions).widthProperty().subtract(10));
        }
        // The selected id resolves to a session when possible. For a one-party session, the cell
        // is selected when that party matches this contact. For sessions of two or more parties,
        // nothing is selected. With no session, the contact's user id is compared directly with
        // the selected id.
        if (iNewMessagesNotification!=null){
            iNewMessagesNotification.getSelectedItemId().ifPresent(selectedId->{

                Optional<SessionInfo> sessionInfoOP = ClientSingleton.getInstance().getSessionInfo(selectedId);
                if (sessionInfoOP.isPresent()){
                    SessionInfo selectedItem = sessionInfoOP.get();
                    if (selectedItem.getParties().size()==1) {
                        ((ContactCellView) contactCell).setSelectedCellStyle(ClientSingleton.getInstance().isEqualsContacts(selectedItem, contactInfo));
                    }else {
                        ((ContactCellView)contactCell).setSelectedCellStyle(false);
                    }
                }else {
                    ((ContactCellView)contactCell).setSelectedCellStyle(Objects.equals(ClientSingleton.getInstance().getUserID(contactInfo), selectedId));
                }
            });
        }
    }

    @Override
    public Pane getNode() {
        return contactCell;
    }

    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    public void updateItem(ContactInfo contactInfo) {
        initCell(contactInfo);
    }

    /**
     * Width is unbound before the node is released, and the field is nulled so a second call does
     * nothing. Node types other than the two views go to releaseViewResources.
     */
    @Override
    public void dispose() {
        if (contactCell != null) {
            contactCell.prefWidthProperty().unbind();
            if (contactCell instanceof  ContactCellView) ((ContactCellView) contactCell).dispose();
            else if (contactCell instanceof  ContactHeaderCellView) ((ContactHeaderCellView) contactCell).dispose();
            else ClientSingleton.getInstance().releaseViewResources(contactCell);
            contactCell = null;
        }
    }
}
