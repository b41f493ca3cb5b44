package net.calrora.client.utils;

/**Simple action without parameters.
 */
public interface MyAction {
    /**
     * Callback with no arguments and no result, usable as a lambda target.
     */
    void execute();
}
