/*
 * Callback contract with a single no-argument reloadCell method.
 */
package net.calrora.client.views.chat.cell;

public interface IReloadCell {
    void reloadCell();
}
