/*
 * Enumerates six scrolling modes, from dragging and fling to first initialisation.
 */
package net.calrora.client.utils.viewers.mylistview.interfaces;

public enum ScrollingState
{
    LIST_DRAGGED,
    
    NOT_SCROLLING,
    
    SCROLLBAR_SCROLLING,
    
    FLING_SCROLLING,
    
    ADD_CHILD_TO_SCROLL,
    
    FIRST_INIT

}
