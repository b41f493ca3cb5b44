/*
 * Declares three no-argument void callbacks for implementers: setCallPanesVisible,
 * setCallPanesUnVisible and switchToFilter.
 */
package net.calrora.client.views.chat.utils;

public interface ICallPanesVisibility {
    void setCallPanesVisible();
    void setCallPanesUnVisible();
    void switchToFilter();
}
