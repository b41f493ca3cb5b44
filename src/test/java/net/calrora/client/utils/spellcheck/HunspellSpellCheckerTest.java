package net.calrora.client.utils.spellcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.calrora.client.HeadlessFx;
import net.calrora.client.UserClient;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.viewers.richtext.MyStyledTextArea;

/**
 * The Linux spell checker: a dictionary shipped in bin/spell_*.jar is found, extracted and loaded
 * into Hunspell (libhunspell through JNA), then words are checked and suggested, and the word just
 * typed is checked once typing pauses.
 */
class HunspellSpellCheckerTest {

    @TempDir
    static Path appDir;
    private static String userDir;
    private static HunspellSpellChecker checker;

    @BeforeAll
    static void loadDictionary() throws Exception {
        HeadlessFx.start();
        // styles and strings, as the program sets them up at start
        ClientSingleton.getInstance().initializing();
        ClientSingleton.getInstance().setResourceBundle(ResourceBundle.getBundle(UserClient.STRINGS_BUNDLE));
        // The dictionary manager works in <user.dir>/bin and <user.dir>/dictionaries.
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", appDir.toString());
        Locale.setDefault(Locale.US);
        Files.createDirectories(appDir.resolve("bin"));
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(appDir.resolve("bin/spell_en.jar")))) {
            put(jar, "en_US/en_US.aff", "SET UTF-8\nTRY esianrtolcdugmphbyfvkwzESIANRTOLCDUGMPHBYFVKWZ\n");
            put(jar, "en_US/en_US.dic", "4\nhouse\nmouse\ncall\nphone\n");
        }

        CompletableFuture<Boolean> ready = new CompletableFuture<>();
        checker = new HunspellSpellChecker(ready::complete);
        assertTrue(ready.get(20, TimeUnit.SECONDS), "dictionary loaded");
    }

    private static void put(ZipOutputStream jar, String name, String text) throws Exception {
        jar.putNextEntry(new ZipEntry(name));
        jar.write(text.getBytes(StandardCharsets.UTF_8));
        jar.closeEntry();
    }

    @AfterAll
    static void restore() {
        checker.dispose();
        System.setProperty("user.dir", userDir);
    }

    @Test
    void checksAndSuggestsWords() {
        assertTrue(Files.exists(appDir.resolve("dictionaries/en_US/en_US.dic")), "extracted from the jar");
        assertTrue(checker.isCorrect("house"));
        assertFalse(checker.isCorrect("hosue"));
        assertTrue(checker.getSuggestions("hosue").contains("house"));
    }

    @Test
    void addedWordIsNoLongerMisspelled() {
        assertFalse(checker.isCorrect("zorblat"));
        checker.addToUserDictionary("zorblat");
        assertTrue(checker.isCorrect("zorblat"));
    }

    private static boolean marked(MyStyledTextArea area, int pos) throws Exception {
        return HeadlessFx.call(() -> area.getStyleAtPosition(pos).getSpellError().orElse(false));
    }

    @Test
    void misspelledWordTypedAtTheEndIsMarkedAfterThePause() throws Exception {
        SpellCheckService.TYPING_PAUSE_MS = 200;
        MyStyledTextArea area = HeadlessFx.call(() -> {
            MyStyledTextArea a = new MyStyledTextArea(null, (o, was, is) -> { });
            a.enableSpellCheck(true, checker);
            return a;
        });
        // the full check that enabling starts has run on the empty text
        Thread.sleep(800);
        HeadlessFx.run(() -> {
            area.replaceText("call hosue");
            area.moveTo(area.getLength());
            area.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "e", "", KeyCode.UNDEFINED, false, false, false, false));
        });
        long until = System.currentTimeMillis() + 5000;
        while (!marked(area, 8) && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(marked(area, 8), "\"hosue\" is marked");
        assertFalse(marked(area, 2), "\"call\" is not marked");
    }
}
