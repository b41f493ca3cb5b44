/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.Optional;
import java.util.function.Consumer;

public interface Browser {

    Engine engine();

    Navigation navigation();

    Optional<Frame> mainFrame();

    <E> Subscription on(Class<E> eventType, Consumer<E> observer);

    boolean isClosed();

    void close();
}
