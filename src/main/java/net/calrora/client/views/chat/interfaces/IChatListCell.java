package net.calrora.client.views.chat.interfaces;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Implemented by the view hosting chat list cells; cells ask it about reply and view modes,
 * scrolling, players and relayout.
 */
public interface IChatListCell {
	
	void replayMessage(MessageInfo messageInfo);
	
	/**
	 * get the info if the reply mode is active and to change the behavior of the view
	 * @param messageInfo
	 * @param isReplyMode
	 */
	void getReplayMessage(MessageInfo messageInfo, boolean isReplyMode);
	
	boolean isReplyMode();
	boolean isSimpleViewMode();
	void showScrollButton();
	void hideScrollButton();
	SessionInfo getSessionInfo();
	
	void stopAllPlayers();
	
	String getInputText();

	void requestViewFlowLayout();
	
	int getCurrentFilterMode();
	
	void onCellHeightChanged();
}
