/*
 * Declares how ringtone muting is set, either overall or for one line, and how it is read.
 */
package net.calrora.client.views.mainview.ringtonemode;

import smile.cti.client.LineInfo;

public interface IRingtoneMuteState {
    void setRingtoneMuteState(boolean state2Set);
    void setRingtoneMuteState(LineInfo lineInfo2Set,boolean state2Set);
    boolean isRingtoneMuted();
}
