package net.calrora.client.views.emoji;

import static net.calrora.client.SignedInApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.calrora.client.HeadlessFx;
import net.calrora.client.SignedInApp;
import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;
import net.calrora.client.views.emoji.utils.EmojiClass;
import net.calrora.client.views.emoji.utils.EmojiUtils;

/**
 * The extended emoji picker (on when bin/emojis.jar is there): a secondary click on an emoji with skin tones opens
 * its variants; the one picked goes into the chat input as its characters.
 */
@ExtendWith(SignedInApp.class)
class ExtDiversityEmojisControllerTest {

    private static String userDir;

    @BeforeAll
    static void start() throws Exception {
        userDir = System.getProperty("user.dir");
        Path app = Files.createTempDirectory("emoji-app");
        Files.createDirectories(app.resolve("bin"));
        Files.createFile(app.resolve("bin/emojis.jar"));
        System.setProperty("user.dir", app.toString());
        EmojiUtils.readEmojiJson();
    }

    private static Stage pickerStage;
    private static ExtDiversityEmojisController picker;

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("user.dir", userDir);
        // back to the plain picker for the tests that follow in this JVM
        Field ext = EmojiUtils.class.getDeclaredField("isHasExternalEmoji");
        ext.setAccessible(true);
        ext.set(null, false);
        HeadlessFx.run(() -> {
            try {
                if (pickerStage != null) pickerStage.close();
                Field popup = ExtDiversityEmojisController.class.getDeclaredField("myPopupWindow");
                popup.setAccessible(true);
                if (picker != null && popup.get(picker) != null) ((net.calrora.client.utils.popupstage.MyPopupWindow) popup.get(picker)).hide();
            } catch (Exception ignored) {
                // nothing left to close
            }
        });
    }

    private static void press(ImageButton button, MouseButton which) throws Exception {
        Field f = ImageButton.class.getDeclaredField("imageBackground");
        f.setAccessible(true);
        Node target = (Node) f.get(button);
        target.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, which, 1, false, false, false, false,
                which == MouseButton.PRIMARY, false, which == MouseButton.SECONDARY, false, false, false, null));
    }

    @Test
    void a_skin_tone_variant_is_picked_and_typed_as_its_characters() throws Exception {
        waitFor(() -> EmojiUtils.getEmojiClass("1f44d") != null);
        EmojiClass thumbsUp = EmojiUtils.getEmojiClass("1f44d");
        assertEquals(5, thumbsUp.getDiversityChildren().size());

        CompletableFuture<EmojiClass> picked = new CompletableFuture<>();
        GridPane grid = HeadlessFx.call(() -> {
            EmojiButton button = new EmojiButton(thumbsUp);
            button.setOnEmojiAction(e -> picked.complete(e.getEmoji()));
            // the button sits in the emoji picker on screen
            pickerStage = new Stage();
            pickerStage.setScene(new Scene(new StackPane(button), 200, 200));
            pickerStage.show();
            picker = ExtDiversityEmojisController.getInstance().setEmojiButton(button);
            picker.build();
            Field variants = ExtDiversityEmojisController.class.getDeclaredField("fx_gpDiversityEmojis");
            variants.setAccessible(true);
            return (GridPane) variants.get(picker);
        });
        assertEquals(5, grid.getChildren().size());

        EmojiButton medium = (EmojiButton) grid.getChildren().get(2);
        Platform.runLater(() -> {
            try {
                press(medium, MouseButton.PRIMARY);
            } catch (Exception e) {
                picked.completeExceptionally(e);
            }
        });
        EmojiClass tone = picked.get(10, TimeUnit.SECONDS);
        assertEquals("1f44d-1f3fd", tone.getEmojiCode());

        String typed = HeadlessFx.call(() -> {
            MyStyledTextArea input = new MyStyledTextArea(null, (o, was, is) -> { });
            input.insertEmoji(tone);
            return input.getTextString().trim();
        });
        assertEquals("\uD83D\uDC4D\uD83C\uDFFD", typed);
    }

    @Test
    void the_plain_picker_shows_in_a_popup() throws Exception {
        EmojiController plain = HeadlessFx.call(() -> EmojiController.getInstance(e -> { }, e -> { }));
        HeadlessFx.run(() -> plain.show(null));
        Stage shown = HeadlessFx.call(() -> (Stage) plain.getPane().getScene().getWindow());
        assertTrue(HeadlessFx.call(shown::isShowing));
        HeadlessFx.run(shown::hide);
    }
}
