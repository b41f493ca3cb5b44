package net.calrora.client.utils.viewers.richtext;

import javafx.scene.Node;
import javafx.scene.layout.Region;

import org.fxmisc.richtext.model.NodeSegmentOpsBase;

/**
 * Segment operations for LinkedImage segments: each one counts as a single character and is
 * never merged with its neighbour.
 */
public class LinkedImageOps<S> extends NodeSegmentOpsBase<LinkedImage, S> {

    /**
     * The empty segment: no image, no node content.
     */
    static final LinkedImage EMPTY_LINKED_IMAGE = new LinkedImage() {
        @Override
        public boolean isReal() {
            return false;
        }

        @Override
        public String getImagePath() {
            return "";
        }

        @Override
        public Node createNode() {
            return new Region();
        }

        @Override
        public String toString() {
            return "EmptyLinkedImage";
        }
    };

    public LinkedImageOps() {
        super(EMPTY_LINKED_IMAGE);
    }

    @Override
    public int length(LinkedImage linkedImage) {
        return linkedImage.isReal() ? 1 : 0;
    }
}
