/*
 * A small horizontal pane holding one 10×10 arrow image that shows a call's direction or lost
 * state. It starts with the incoming-arrow image, and callers swap the image through the setters.
 * The boolean results tell the caller whether an image was actually applied.
 */
package net.calrora.client.utils.viewers.callStateArrow;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.calrora.client.utils.viewers.imageview.MyImageView;
import net.calrora.client.views.chat.messageutil.MessageInfoCellLabels;

import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;

public class CallStateArrowPane extends HBox {
    private final MyImageView arrowImageView;

    private CallStateArrowPane() {
        setAlignment(Pos.CENTER);
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setMargin(this, new Insets(0, 5, 0, 0));

        arrowImageView = MyImageView.getInstance("tab/calls/arrow_inc.png", 10, 10);
        getChildren().add(arrowImageView);
    }

    public static CallStateArrowPane getInstance() {
        return new CallStateArrowPane();
    }

    /**
     * Picks the arrow from the line info; an empty path leaves the current image in place and
     * returns false.
     */
    public boolean setArrowImageView(LineInfo lineInfo) {
        String arrowPath = MessageInfoCellLabels.getArrowPngPath(lineInfo);
        if (!arrowPath.isEmpty()) {
            arrowImageView.setImage(arrowPath);
            return true;
        }
        return false;
    }

    /**
     * Changes the image only when the message counts as a lost call, otherwise returns false and
     * keeps whatever arrow was shown before.
     */
    public boolean setLostArrowImageView(MessageInfo messageInfo) {
        boolean isLost = MessageInfoCellLabels.isLostCall(messageInfo);
        if (isLost) {
            arrowImageView.setImage(MessageInfoCellLabels.getArrowPngPath(messageInfo, isLost));
            return true;
        }
        return false;
    }

    /**
     * Unlike the two methods above, this always replaces the image, passing the caller's lost flag
     * straight through.
     */
    public void setArrowImageView(MessageInfo messageInfo, boolean isLost) {
        arrowImageView.setImage(MessageInfoCellLabels.getArrowPngPath(messageInfo, isLost));
    }
}
