package net.calrora.client.utils.viewers.richtext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javafx.scene.Node;

import org.fxmisc.richtext.model.Codec;

/**
 * A non-text segment of MyStyledTextArea: an emoji or other image (RealLinkedImage) or a
 * mention (MentionLinkedText). Each one makes the node that shows it.
 */
public interface LinkedImage {

    /**
     * Copies and pastes segments: an image by its path, an emoji by its file, a mention by its
     * text. Anything else comes back as the empty segment.
     */
    static Codec<LinkedImage> codec() {
        return new Codec<LinkedImage>() {
            // the kinds of segment written first
            private static final int EMPTY = 0;
            private static final int IMAGE = 1;
            private static final int EMOJI = 2;
            private static final int MENTION = 3;

            @Override
            public String getName() {
                return "LinkedImage";
            }

            @Override
            public void encode(DataOutputStream os, LinkedImage linkedImage) throws IOException {
                if (linkedImage instanceof MentionLinkedText) {
                    os.writeByte(MENTION);
                    Codec.STRING_CODEC.encode(os, ((MentionLinkedText) linkedImage).getText());
                } else if (linkedImage.isReal()) {
                    boolean isEmoji = linkedImage instanceof RealLinkedImage
                            && !((RealLinkedImage) linkedImage).getEmojiName().isEmpty();
                    os.writeByte(isEmoji ? EMOJI : IMAGE);
                    Codec.STRING_CODEC.encode(os, linkedImage.getImagePath().replace("\\", "/"));
                } else {
                    os.writeByte(EMPTY);
                }
            }

            @Override
            public LinkedImage decode(DataInputStream is) throws IOException {
                int kind = is.readByte();
                switch (kind) {
                    case MENTION:
                        return new MentionLinkedText(Codec.STRING_CODEC.decode(is));
                    case IMAGE:
                    case EMOJI:
                        return new RealLinkedImage(Codec.STRING_CODEC.decode(is), kind == EMOJI);
                    default:
                        return LinkedImageOps.EMPTY_LINKED_IMAGE;
                }
            }
        };
    }

    boolean isReal();

    String getImagePath();

    Node createNode();
}
