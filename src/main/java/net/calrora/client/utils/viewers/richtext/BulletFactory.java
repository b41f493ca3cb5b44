package net.calrora.client.utils.viewers.richtext;

import java.util.function.IntFunction;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * Paragraph graphics of MyStyledTextArea: a paragraph followed by folded ones gets a "+" that
 * unfolds them when clicked; other paragraphs get none.
 */
public class BulletFactory implements IntFunction<Node> {

    private final MyStyledTextArea area;

    public BulletFactory(MyStyledTextArea area) {
        this.area = area;
    }

    @Override
    public Node apply(int paragraph) {
        if (paragraph < 0 || paragraph + 1 >= area.getParagraphs().size()) {
            return null;
        }
        if (area.getParagraph(paragraph).getParagraphStyle().isFolded()
                || !area.getParagraph(paragraph + 1).getParagraphStyle().isFolded()) {
            return null;
        }
        Label foldIndicator = new Label(" + ");
        foldIndicator.setCursor(Cursor.HAND);
        foldIndicator.setOnMouseClicked(event -> area.unfoldParagraphs(paragraph));
        return foldIndicator;
    }
}
