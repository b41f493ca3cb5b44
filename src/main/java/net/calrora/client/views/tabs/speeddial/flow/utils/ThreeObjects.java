package net.calrora.client.views.tabs.speeddial.flow.utils;

/**
 * Three values kept together: a link with its start and end in a text, or one speed-dial row of
 * three contacts.
 */
public class ThreeObjects<A, B, C> {

    private final A first;
    private final B second;
    private final C third;

    public ThreeObjects(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }
}
