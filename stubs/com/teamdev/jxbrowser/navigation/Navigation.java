/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.event.Subscription;

import java.time.Duration;
import java.util.function.Consumer;

public interface Navigation {

    void loadUrlAndWait(String url, Duration timeout);

    <E> Subscription on(Class<E> eventType, Consumer<E> observer);
}
