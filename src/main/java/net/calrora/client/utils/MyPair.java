package net.calrora.client.utils;

/**
 * A pair of values. It can also carry the exception raised while the second value was produced,
 * e.g. a failed contact-list load.
 */
public class MyPair<A, B> {

    private final A first;
    private final B second;
    private Exception lastException;

    public MyPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setLastException(Exception lastException) {
        this.lastException = lastException;
    }

    public Exception getLastException() {
        return lastException;
    }

    public boolean hasLastException() {
        return lastException != null;
    }
}
