/*
 * Stand-in for the commercial embedded browser component (package com.teamdev.jxbrowser), which is not
 * served on Maven Central. Plain stand-in: only the members the code calls.
 */
package com.teamdev.jxbrowser.view.javafx.internal;

import java.util.Optional;

import javafx.scene.Node;

/** Shows a browser's page; {@link #node()} is empty while it has no JavaFX node of its own. */
public interface RenderWidget<T extends Node> {

    Optional<T> node();
}
