/*
 * Declares the methods a video call screen controller implements to open or close chat, profile,
 * call activity, history and pane views.
 */
package net.calrora.client.views.calls.videocall.videoscreen;

import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public interface IVCScreenController {

    public void openChatView();

    public void closeChatView();

    public void openProfile(SessionInfo session);

    public void openCallActivity(LineInfo model);

    public void openCallHistory(LineInfo model);

    public void closePaneView();

}
