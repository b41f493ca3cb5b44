/*
 * Toggles a pane between expanded and collapsed on each click. When the pane has no children, the
 * row panes cached under its id are width-bound and added back. Otherwise its children are
 * unbound, cached under that id and removed. The cache itself is supplied through
 * IArrowClickedAction.
 */
package net.calrora.client.views.profiles.listener;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class ArrowClickedListener implements EventHandler<MouseEvent> {

    private final IArrowClickedAction iArrowClickedAction;
    private final Pane parentPane;

    public ArrowClickedListener(IArrowClickedAction iArrowClickedAction, Pane parentPane) {
        this.iArrowClickedAction = iArrowClickedAction;
        this.parentPane = parentPane;
    }

    @Override
    public void handle(MouseEvent mouseEvent) {
        try {
            if (parentPane.getChildren().isEmpty()) {
                List<Pane> details = iArrowClickedAction.getNodesListFromCache(parentPane.getId());
                if (details != null) {
                    for (Pane editDataPane : details) {
                        // Restored rows track the parent's width minus 10; the collapse branch
                        // unbinds them again while they sit in the cache.
                        editDataPane.maxWidthProperty().bind(parentPane.widthProperty().subtract(10));
                        parentPane.getChildren().add(editDataPane);
                    }
                }
                parentPane.applyCss();
                parentPane.layout();
            } else {
                List<Pane> details = new ArrayList<>();
                for (int i = 0; i <= parentPane.getChildren().size() - 1; i++) {
                    // Casts each child to Pane; a child of another type throws, and the catch
                    // below prints it.
                    Pane pane = ((Pane) parentPane.getChildren().get(i));
                    pane.maxWidthProperty().unbind();
                    details.add(pane);
                }

                // A copy of the list is cached, not the local list.
                iArrowClickedAction.addNodesListToCache(parentPane.getId(), new ArrayList<>(details));
                parentPane.getChildren().clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
