package net.calrora.client.utils.spellcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.calrora.client.HeadlessFx;

/**
 * The Linux spell checker: a dictionary shipped in bin/spell_*.jar is found, extracted and loaded
 * into Hunspell (libhunspell through JNA), then words are checked and suggested.
 */
class HunspellSpellCheckerTest {

    @TempDir
    static Path appDir;
    private static String userDir;
    private static HunspellSpellChecker checker;

    @BeforeAll
    static void loadDictionary() throws Exception {
        HeadlessFx.start();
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
}
