/*
 * Lets the header menu helper show or hide a progress bar and reach the cell's listener.
 */
package net.calrora.client.views.chat.holders.viewerholders.utils.header;

import net.calrora.client.views.chat.interfaces.IChatListCell;

public interface IHeaderViewHolder {
    void showProgressBar();

    void hideProgressBar();

    IChatListCell getChatListCellListener();
}
