/*
 * Shows a clickable image that acts on a call line according to a type fixed at construction. A
 * click either hangs up the line, answers it with or without video, or, for the empty type, passes
 * an empty string to the supplied consumer. The line must be set with setLineInfo before a hang-up
 * or answer click, and the empty type needs the three-argument constructor so a consumer exists.
 */
package net.calrora.client.views.line;

import java.util.function.Consumer;

import javafx.event.EventHandler;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.AudioCaller;

import smile.cti.client.LineInfo;

public class CallImageButton extends Pane implements EventHandler<MouseEvent> {
    public static final int TYPE_EMPTY = -1;
    public static final int TYPE_HANGUP = 0;
    public static final int TYPE_ANSWER_CALL = 1;
    public static final int TYPE_ANSWER_VIDEO_CALL = 2;

    /**
     * The default is always replaced by the value given to the constructor.
     */
    private int currentType = TYPE_HANGUP;
    private LineInfo lineInfo;
    private final ImageView imageView;
    /**
     * Raw Consumer, called only for TYPE_EMPTY; the two-argument constructor leaves it null.
     */
    private final Consumer consumer;

    public CallImageButton(int currentType, String initImagePath) {
        this(currentType, initImagePath, null);
    }

    public CallImageButton(int currentType, String initImagePath, Consumer consumer) {
        this.currentType = currentType;
        this.consumer = consumer;
        imageView = new ImageView();
        ClientSingleton.getInstance().setImageToImageView(imageView, initImagePath);
        this.getChildren().add(imageView);
        ClientSingleton.getInstance().setMouseCursor(imageView);
        // The handler is registered on the image, not the pane, so only clicks on the picture act.
        imageView.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
    }

    public void setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
    }

    /**
     * Changes only the picture; the action type stays the one given at construction.
     */
    public void setImageView(String imagePath) {
        ClientSingleton.getInstance().setImageToImageView(imageView, imagePath);
    }

    @Override
    public void handle(MouseEvent mouseEvent) {
        switch (currentType) {
            case TYPE_EMPTY:
                consumer.accept("");
                break;
            case TYPE_HANGUP:
                AudioCaller.dropCall(lineInfo);
                break;
            case TYPE_ANSWER_CALL, TYPE_ANSWER_VIDEO_CALL:
                // Both answer types share this call, and only TYPE_ANSWER_VIDEO_CALL asks for
                // video.
                AudioCaller.answerCall(lineInfo, currentType == TYPE_ANSWER_VIDEO_CALL);
                break;
        }
    }
}
