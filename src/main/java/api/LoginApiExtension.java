package api;

import javafx.scene.Node;

/**
 * Implementations supply a JavaFX node through getContent.
 */
public interface LoginApiExtension {

    Node getContent();
}
