/*
 * Base pane for message text. A subclass sets isComment, then addTextArea builds a styled TextFlow
 * through ClientSingleton and anchors it 10 px from every edge. After a short delay on the GUI
 * thread, the pane's height is pinned to the measured height of the text.
 */
package net.calrora.client.views.chat.holders.viewerholders;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.TextFlow;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.theme.Theme;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

public class TextBase extends AnchorPane {

    protected boolean isComment;

    protected void addTextArea(String content, String inputText) {
        String color = Theme.getInstance().getCommentTextFill(isComment);
        TextFlow detailTextFlow = ClientSingleton.getInstance().addStyledTextArea(content, inputText, color, 15);

        detailTextFlow.setMinWidth(350);

        AnchorPane.setTopAnchor(detailTextFlow, 10D);
        AnchorPane.setBottomAnchor(detailTextFlow, 10D);
        AnchorPane.setRightAnchor(detailTextFlow, 10D);
        AnchorPane.setLeftAnchor(detailTextFlow, 10D);
        this.getChildren().add(detailTextFlow);

        setTextHeight(detailTextFlow);
    }

    /**
     * The 20 ms delay lets the text nodes be laid out before they are measured. The height is the
     * content height, at least 25, plus 20 for the two 10 px anchors; content of 40 gives 60, and
     * empty content gives 45. Min, pref and max are all set so the height is fixed.
     */
    private void setTextHeight(TextFlow textFlow) {
        TimerExecutor.getInstance().setMyAction(() -> {
            double height = 0D;
            height = Math.max(computePrefHeight(textFlow.getChildren()), 25D) + 20D;
            setPrefHeight(height);
            setMinHeight(height);
            setMaxHeight(height);
        }).startWithDelayInGUIThread(20L);
    }

    /**
     * Measures from the highest top to the lowest bottom of the managed children. Each child's
     * height is clamped to its min and max. minY starts at 0, so space above 0 counts but space
     * below it does not shrink the result.
     */
    protected double computePrefHeight(ObservableList<Node> children) {
        double minY = 0, maxY = 0;
        for (int i = 0, max = children.size(); i < max; i++) {
            Node node = children.get(i);
            if (node.isManaged()) {
                double y = node.getLayoutBounds().getMinY() + node.getLayoutY();
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y + boundedSize(node.prefHeight(-1), node.minHeight(-1), node.maxHeight(-1)));
            }
        }
        return maxY - minY;
    }

    /**
     * Clamps value to the range from min to max, and min wins if max is smaller. For value 50, min
     * 10 and max 5: max(10, 5) = 10, then min(50, 10) = 10.
     */
    double boundedSize(double value, double min, double max) {
        return Math.min(Math.max(value, min), Math.max(min, max));
    }

}
