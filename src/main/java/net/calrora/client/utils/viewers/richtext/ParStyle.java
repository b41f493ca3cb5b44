package net.calrora.client.utils.viewers.richtext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.text.TextAlignment;

import org.fxmisc.richtext.model.Codec;

/**
 * Immutable paragraph style of MyStyledTextArea: the alignment and how many folds hide the
 * paragraph (a folded paragraph is not shown).
 */
public class ParStyle {

    public static final ParStyle EMPTY = new ParStyle(Optional.empty(), 0);

    public static final Codec<ParStyle> CODEC = new Codec<ParStyle>() {

        private final Codec<Optional<TextAlignment>> alignmentCodec = Codec.optionalCodec(Codec.enumCodec(TextAlignment.class));

        @Override
        public String getName() {
            return "par-style";
        }

        @Override
        public void encode(DataOutputStream os, ParStyle t) throws IOException {
            alignmentCodec.encode(os, t.alignment);
            os.writeInt(t.foldCount);
        }

        @Override
        public ParStyle decode(DataInputStream is) throws IOException {
            return new ParStyle(alignmentCodec.decode(is), is.readInt());
        }
    };

    private final Optional<TextAlignment> alignment;
    private final int foldCount;

    private ParStyle(Optional<TextAlignment> alignment, int foldCount) {
        this.alignment = alignment;
        this.foldCount = foldCount;
    }

    public ParStyle updateAlignment(TextAlignment alignment) {
        return new ParStyle(Optional.of(alignment), foldCount);
    }

    /**
     * Folds nest: each fold adds one, each unfold takes one away, and the paragraph shows again
     * when none is left.
     */
    public ParStyle updateFold(boolean fold) {
        return new ParStyle(alignment, fold ? foldCount + 1 : Math.max(0, foldCount - 1));
    }

    public boolean isFolded() {
        return foldCount > 0;
    }

    public String toCss() {
        StringBuilder sb = new StringBuilder();
        alignment.ifPresent(a -> sb.append("-fx-text-alignment: ").append(a.name().toLowerCase()).append(";"));
        if (isFolded()) {
            // A folded paragraph takes no room.
            sb.append("visibility: hidden; -fx-max-height: 0;");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParStyle)) {
            return false;
        }
        ParStyle that = (ParStyle) other;
        return foldCount == that.foldCount && alignment.equals(that.alignment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alignment, foldCount);
    }

    @Override
    public String toString() {
        return toCss();
    }
}
