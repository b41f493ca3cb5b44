/*
 * Groups five no-argument callbacks, matching the five Runnable hooks the protector class accepts.
 */
package com.security;

public interface WindowSecurityCallback {
    void onFocusLost();
    void onFocusGained();
    void onCaptureProcessDetected();
    void onOverlapDetected();
    void onVirtualizationDetected();
}
