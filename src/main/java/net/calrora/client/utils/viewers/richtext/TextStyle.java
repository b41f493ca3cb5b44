package net.calrora.client.utils.viewers.richtext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.paint.Color;

import org.fxmisc.richtext.model.Codec;

import net.calrora.client.connector.theme.Theme;

/**
 * Immutable character style of MyStyledTextArea. An empty value means "not set", so
 * updateWith only overrides what the mixin sets. The spell checker marks misspelt words with the
 * spell-error flag, which is drawn as a red dashed underline.
 */
public class TextStyle {

    public static final TextStyle EMPTY = new TextStyle();

    public static final Codec<TextStyle> CODEC = new Codec<TextStyle>() {

        @Override
        public String getName() {
            return "text-style";
        }

        @Override
        public void encode(DataOutputStream os, TextStyle s) throws IOException {
            encodeBoolean(os, s.italic);
            encodeBoolean(os, s.underline);
            encodeBoolean(os, s.spellError);
            os.writeInt(s.fontSize.orElse(-1));
            Codec.optionalCodec(Codec.STRING_CODEC).encode(os, s.fontFamily);
            Codec.optionalCodec(Codec.COLOR_CODEC).encode(os, s.textColor);
            Codec.optionalCodec(Codec.COLOR_CODEC).encode(os, s.backgroundColor);
        }

        @Override
        public TextStyle decode(DataInputStream is) throws IOException {
            Optional<Boolean> italic = decodeBoolean(is);
            Optional<Boolean> underline = decodeBoolean(is);
            Optional<Boolean> spellError = decodeBoolean(is);
            int size = is.readInt();
            Optional<Integer> fontSize = size < 0 ? Optional.empty() : Optional.of(size);
            Optional<String> fontFamily = Codec.optionalCodec(Codec.STRING_CODEC).decode(is);
            Optional<Color> textColor = Codec.optionalCodec(Codec.COLOR_CODEC).decode(is);
            Optional<Color> backgroundColor = Codec.optionalCodec(Codec.COLOR_CODEC).decode(is);
            return new TextStyle(italic, underline, spellError, fontSize, fontFamily, textColor, backgroundColor);
        }

        // 0 = not set, 1 = false, 2 = true
        private void encodeBoolean(DataOutputStream os, Optional<Boolean> value) throws IOException {
            os.writeByte(value.map(b -> b ? 2 : 1).orElse(0));
        }

        private Optional<Boolean> decodeBoolean(DataInputStream is) throws IOException {
            byte b = is.readByte();
            return b == 0 ? Optional.empty() : Optional.of(b == 2);
        }
    };

    final Optional<Boolean> italic;
    final Optional<Boolean> underline;
    final Optional<Boolean> spellError;
    final Optional<Integer> fontSize;
    final Optional<String> fontFamily;
    final Optional<Color> textColor;
    final Optional<Color> backgroundColor;

    public static TextStyle textColor(Color color) {
        return EMPTY.updateTextColor(color);
    }

    public static TextStyle backgroundColor(Color color) {
        return EMPTY.updateBackgroundColor(color);
    }

    private TextStyle() {
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty());
    }

    private TextStyle(Optional<Boolean> italic, Optional<Boolean> underline, Optional<Boolean> spellError,
                     Optional<Integer> fontSize, Optional<String> fontFamily, Optional<Color> textColor,
                     Optional<Color> backgroundColor) {
        this.italic = italic;
        this.underline = underline;
        this.spellError = spellError;
        this.fontSize = fontSize;
        this.fontFamily = fontFamily;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public Optional<Boolean> getSpellError() {
        return spellError;
    }

    public TextStyle updateItalic(boolean italic) {
        return new TextStyle(Optional.of(italic), underline, spellError, fontSize, fontFamily, textColor, backgroundColor);
    }

    public TextStyle updateUnderline(boolean underline) {
        return new TextStyle(italic, Optional.of(underline), spellError, fontSize, fontFamily, textColor, backgroundColor);
    }

    public TextStyle updateSpellError(boolean spellError) {
        return new TextStyle(italic, underline, Optional.of(spellError), fontSize, fontFamily, textColor, backgroundColor);
    }

    public TextStyle updateFontSize(int fontSize) {
        return new TextStyle(italic, underline, spellError, Optional.of(fontSize), fontFamily, textColor, backgroundColor);
    }

    public TextStyle updateFontFamily(String fontFamily) {
        return new TextStyle(italic, underline, spellError, fontSize, Optional.of(fontFamily), textColor, backgroundColor);
    }

    public TextStyle updateTextColor(Color textColor) {
        return new TextStyle(italic, underline, spellError, fontSize, fontFamily, Optional.of(textColor), backgroundColor);
    }

    private TextStyle updateBackgroundColor(Color backgroundColor) {
        return new TextStyle(italic, underline, spellError, fontSize, fontFamily, textColor, Optional.of(backgroundColor));
    }

    /**
     * Values the mixin sets win; the others are kept.
     */
    public TextStyle updateWith(TextStyle mixin) {
        return new TextStyle(
                mixin.italic.isPresent() ? mixin.italic : italic,
                mixin.underline.isPresent() ? mixin.underline : underline,
                mixin.spellError.isPresent() ? mixin.spellError : spellError,
                mixin.fontSize.isPresent() ? mixin.fontSize : fontSize,
                mixin.fontFamily.isPresent() ? mixin.fontFamily : fontFamily,
                mixin.textColor.isPresent() ? mixin.textColor : textColor,
                mixin.backgroundColor.isPresent() ? mixin.backgroundColor : backgroundColor);
    }

    public String toCss() {
        StringBuilder sb = new StringBuilder();
        italic.ifPresent(b -> sb.append("-fx-font-style: ").append(b ? "italic" : "normal").append(";"));
        underline.ifPresent(b -> sb.append("-fx-underline: ").append(b).append(";"));
        fontSize.ifPresent(size -> sb.append("-fx-font-size: ").append(size).append(Theme.getFontResolution()).append(";"));
        fontFamily.ifPresent(family -> sb.append("-fx-font-family: \"").append(family).append("\";"));
        textColor.ifPresent(color -> sb.append("-fx-fill: ").append(cssColor(color)).append(";"));
        backgroundColor.ifPresent(color -> sb.append("-rtfx-background-color: ").append(cssColor(color)).append(";"));
        if (spellError.orElse(false)) {
            sb.append("-rtfx-underline-color: red;-rtfx-underline-width: 1;-rtfx-underline-dash-array: 2 2;");
        }
        return sb.toString();
    }

    private static String cssColor(Color color) {
        return String.format("rgba(%d,%d,%d,%s)", (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255), (int) Math.round(color.getBlue() * 255), color.getOpacity());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextStyle)) {
            return false;
        }
        TextStyle that = (TextStyle) other;
        return italic.equals(that.italic) && underline.equals(that.underline) && spellError.equals(that.spellError)
                && fontSize.equals(that.fontSize) && fontFamily.equals(that.fontFamily)
                && textColor.equals(that.textColor) && backgroundColor.equals(that.backgroundColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(italic, underline, spellError, fontSize, fontFamily, textColor, backgroundColor);
    }

    @Override
    public String toString() {
        return toCss();
    }
}
