/*
 * Callback that an implementer uses to run its action on release.
 */
package net.calrora.client.utils.viewers;

public interface IActionOnRelease {
    void onRelease();
}
