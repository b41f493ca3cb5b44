/*
 * Single-method callback, taking no arguments, for reacting to scrolling.
 */
package net.calrora.client.utils.viewers.mylistview.internal;

public interface IOnScrollAction
{
    void scrolling();
}
