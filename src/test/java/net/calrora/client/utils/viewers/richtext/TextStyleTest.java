package net.calrora.client.utils.viewers.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class TextStyleTest {

    @Test
    void aSpellErrorMarkSurvivesRecolouringAndCopyPasteAndIsDrawnUntilCleared() throws Exception {
        TextStyle marked = TextStyle.EMPTY.updateItalic(true).updateSpellError(true);
        // what MyStyledTextArea does when it recolours a selection
        TextStyle recoloured = marked.updateWith(TextStyle.textColor(Color.RED));

        assertTrue(recoloured.getSpellError().orElse(false));
        assertTrue(recoloured.toCss().contains("-rtfx-underline-color: red"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TextStyle.CODEC.encode(new DataOutputStream(bytes), recoloured);
        TextStyle pasted = TextStyle.CODEC.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(recoloured, pasted);

        TextStyle cleared = pasted.updateSpellError(false);
        assertFalse(cleared.getSpellError().orElse(false));
        assertFalse(cleared.toCss().contains("underline-color"));
        assertTrue(cleared.italic.orElse(false));
    }
}
