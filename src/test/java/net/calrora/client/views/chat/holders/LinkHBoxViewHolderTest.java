package net.calrora.client.views.chat.holders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;

import smile.cti.client.MessageInfo;

@ExtendWith(SignedInApp.class)
class LinkHBoxViewHolderTest {

    private static Stage stage;

    @AfterAll
    static void close() throws Exception {
        HeadlessFx.run(() -> {
            if (stage != null) stage.close();
        });
    }

    /** Puts the caret at the position and clicks the message, as a click on that character does. */
    private static long menusAfterClickAt(LinkHBoxViewHolder holder, int position) throws Exception {
        return HeadlessFx.call(() -> {
            Window.getWindows().filtered(w -> w instanceof ContextMenu).forEach(Window::hide);
            MyStyledTextArea area = (MyStyledTextArea) holder.getChildren().get(0);
            area.moveTo(position);
            holder.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).count();
        });
    }

    @Test
    void onlyAClickOnTheLinkItselfOffersTheLinkMenu() throws Exception {
        MessageInfo message = new MessageInfo();
        message.setId("m1");
        message.setContent("org chart at https://example.org/chart", 0);
        message.setTime(System.currentTimeMillis());

        LinkHBoxViewHolder holder = HeadlessFx.call(() -> {
            LinkHBoxViewHolder h = new LinkHBoxViewHolder();
            h.bind(width -> { }, message, 300, false, "");
            stage = new Stage();
            stage.setScene(new Scene(new StackPane(h), 400, 200));
            stage.show();
            return h;
        });

        // "org" at the start is plain text, though the link contains it
        assertEquals(0, menusAfterClickAt(holder, 1));
        // inside the link
        assertEquals(1, menusAfterClickAt(holder, 20));
    }

    @Test
    void theSearchedWordShowsHighlightedInTextAndLinkMessages() throws Exception {
        MessageInfo message = new MessageInfo();
        message.setId("m2");
        message.setContent("org chart at https://example.org/chart", 0);
        message.setTime(System.currentTimeMillis());

        String[] css = HeadlessFx.call(() -> {
            LinkHBoxViewHolder link = new LinkHBoxViewHolder();
            link.bind(width -> { }, message, 300, false, "chart");
            TextInfoViewerHolder text = new TextInfoViewerHolder();
            text.bind(width -> { }, message, 300, false, "chart");
            // "chart" starts at 4
            return new String[]{((MyStyledTextArea) link.getChildren().get(0)).getStyleOfChar(5).toCss(),
                    ((MyStyledTextArea) text.getChildren().get(0)).getStyleOfChar(5).toCss()};
        });
        // the search highlight colour #8B8000
        assertTrue(css[0].contains("-fx-fill: rgba(139,128,0,"), css[0]);
        assertTrue(css[1].contains("-fx-fill: rgba(139,128,0,"), css[1]);
    }
}
