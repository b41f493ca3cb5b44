/*
 * Lets header utilities toggle a cell's progress bar and reach its chat-list listener.
 */
package net.calrora.client.views.chat.holders.utils;

import net.calrora.client.views.chat.interfaces.IChatListCell;

public interface IHeaderViewHolder {
    void showProgressBar();
    void hideProgressBar();
    IChatListCell getChatListCellListener();
}
