// Stand-in for the phone media engine's com.smile.telephony.video.VideoCapability (maker's, not served): an H.264
// SDP capability set (fmtp parameters) stored in the "Video capabilities" property.
package com.smile.telephony.video;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class VideoCapability implements Serializable {

    private final int codec;

    private final Map<String, String> parameters = new LinkedHashMap<>();

    public VideoCapability(int codec) {
        this.codec = codec;
    }

    /**
     * Default H.264 set: codec 3 is the constrained baseline profile (profile-level-id 428014), any other the
     * baseline profile at level 3.1 (42e01f).
     */
    public static VideoCapability getDefaultCapabilities(int codec) {
        VideoCapability cap = new VideoCapability(codec);
        cap.setParameter("profile-level-id", codec == 3 ? "428014" : "42e01f");
        cap.setParameter("packetization-mode", "1");
        return cap;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    @Override
    public String toString() {
        return "codec=" + codec + " " + parameters;
    }
}
