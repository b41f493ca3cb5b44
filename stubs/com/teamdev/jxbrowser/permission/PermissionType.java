/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.permission;

public enum PermissionType {
    AUDIO_CAPTURE,
    VIDEO_CAPTURE
}
