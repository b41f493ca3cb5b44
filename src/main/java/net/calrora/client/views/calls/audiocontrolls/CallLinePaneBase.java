/*
 * Serves as the common HBox base for call-line panes, holding the pane and visibility listeners
 * passed at construction plus a settable LineInfo. Every hook method here has an empty body, so
 * calling one on this class does nothing unless a subclass overrides it.
 */
package net.calrora.client.views.calls.audiocontrolls;

import javafx.scene.layout.HBox;

import net.calrora.client.utils.viewers.buttoncombobox.MenuImageButton;
import net.calrora.client.views.chat.utils.ICallPanesVisibility;
import net.calrora.client.views.mainview.ringtonemode.IRingtoneMuteState;

import smile.cti.client.LineInfo;

public class CallLinePaneBase extends HBox {
    protected final ILineInfoPaneListener iLineInfoPaneListener;
    protected final ICallPanesVisibility iCallPanesVisibility;
    /**
     * Null until setLineInfo is called, since the constructor does not set it.
     */
    private LineInfo lineInfo;

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    public void setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
    }

    public CallLinePaneBase(ILineInfoPaneListener iLineInfoPaneListener, ICallPanesVisibility iCallPanesVisibility) {
        this.iLineInfoPaneListener = iLineInfoPaneListener;
        this.iCallPanesVisibility = iCallPanesVisibility;
    }

    /**
     * Empty default; subclasses that show a menu must override this together with addMenu.
     */
    protected void removeMenu() {

    }

    protected void addMenu(MenuImageButton menuImageButton) {

    }

    protected void setCallInfo() {

    }

    protected void setCallPanesVisible() {

    }

    protected void setRecording(LineInfo lineInfo, boolean recording) {

    }

    protected void setTranscribeState(LineInfo lineInfo, boolean auto) {

    }

    protected void setHoldState(boolean isHold) {

    }

    protected void addRingtoneMuteStateListener(IRingtoneMuteState iRingtoneMuteState) {

    }

    protected void setRingtoneMuteState() {

    }

    public void onMute() {

    }
}
