package net.calrora.client.views.chat.holders.viewerholders;

import net.calrora.client.views.chat.cell.IInvalidateListener;
import net.calrora.client.views.chat.holders.viewerholders.imageviewers.ImageViewer;

import smile.cti.client.MessageInfo;

/**
 * Image viewer for a video message: ImageViewer shows the preview and, for this kind, adds the
 * play icon over it.
 */
public class VideoImageHBoxViewerHolder extends ImageViewer {

    public VideoImageHBoxViewerHolder(IInvalidateListener iInvalidateListener, MessageInfo messageInfo) {
        super(iInvalidateListener, messageInfo);
    }
}
