package net.calrora.client.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;

class ClientSingletonTest {

    @Test
    void searchTextWhoseMatchesOverlapIsHighlightedAndShownOnce() throws Exception {
        HeadlessFx.start();
        ClientSingleton.getInstance().initializing();
        TextFlow flow = HeadlessFx.call(() -> {
            TextFlow f = new TextFlow(new Text("an earlier result"));
            // "aa" is found at 0 and again at 1, inside the first match
            ClientSingleton.getInstance().setContentToStyledTextArea(f, "aaa", "aa", "#000000", 12);
            return f;
        });

        // the text before, the highlighted match, the rest
        assertEquals(List.of("", "aa", "a"),
                flow.getChildren().stream().map(n -> ((Text) n).getText()).collect(Collectors.toList()));
    }
}
