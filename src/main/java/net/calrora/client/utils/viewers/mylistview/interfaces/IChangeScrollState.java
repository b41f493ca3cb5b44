/*
 * Lets a caller report which ScrollingState a list is in.
 */
package net.calrora.client.utils.viewers.mylistview.interfaces;

public interface IChangeScrollState
{
    void setCurrentScrollingState(ScrollingState currentScrollingState);
}
