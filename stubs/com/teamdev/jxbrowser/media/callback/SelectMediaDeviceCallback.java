/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.media.callback;

import com.teamdev.jxbrowser.media.MediaDevice;

import java.util.List;

/** Chooses the capture device a page gets; the answer is made with {@link Response#select(MediaDevice)}, or {@link Response#cancel()} without one. */
public interface SelectMediaDeviceCallback {

    Response on(Params params);

    interface Params {

        List<MediaDevice> mediaDevices();
    }

    final class Response {

        private final MediaDevice device;

        private Response(MediaDevice device) {
            this.device = device;
        }

        public static Response select(MediaDevice device) {
            return new Response(device);
        }

        public static Response cancel() {
            return new Response(null);
        }
    }
}
