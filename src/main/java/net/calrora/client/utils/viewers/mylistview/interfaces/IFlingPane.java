/*
 * Declares a vertical translation correction plus hiding and showing a button.
 */
package net.calrora.client.utils.viewers.mylistview.interfaces;

public interface IFlingPane
{
    void correctionTranslateY(double translateY);
    
    void hideButton();
    
    void showButton();
}
