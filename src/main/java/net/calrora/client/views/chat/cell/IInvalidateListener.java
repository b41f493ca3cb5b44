/*
 * Callback contract with one method that takes a width as a double.
 */
package net.calrora.client.views.chat.cell;

public interface IInvalidateListener {

    void invalidate(double width);
}
