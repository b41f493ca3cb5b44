package net.calrora.client.utils;

/**
 * Lambda interface with one parameter.
 * For e.g.:
 * {@code
 * MyActionWithParameter<String> myAction = (String input) -> { System.out.println(input); };
 * myAction.execute("Hello World!");
 * }
 *
 * @param <T> the datatype of the parameter. No {@code void} type permitted.
 */
public interface MyActionWithParameter<T> {
    /**
     * Receives the single argument; how a null value is handled is left to each implementation.
     */
    void execute(T parameter);
}
