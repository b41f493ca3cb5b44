/*
 * Sets up spell checking on a SpellChecker obtained from getInstance, then answers word queries by
 * delegating to it. The constructor passes a job to TimerExecutor.start. The job finds the bundled
 * dictionary locales, keeps those that WindowsLanguageDetector reports as installed, extracts
 * them, and loads what remains through loadAll together with readyCallback. If any step leaves an
 * empty list, the job logs why, reports false through startInGUI when a callback was given, and
 * stops.
 */
package net.calrora.client.utils.spellcheck;

import java.util.List;
import java.util.function.Consumer;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

public class HunspellSpellChecker implements NativeSpellChecker {

    private static final String TAG = "HunspellSpellChecker";

    /**
     * Every method below delegates to this one object rather than holding dictionary state itself.
     */
    private final SpellChecker checker = SpellChecker.getInstance();

    public HunspellSpellChecker(Consumer<Boolean> readyCallback) {
        TimerExecutor.getInstance().start(() -> {
            DictionaryManager dm = DictionaryManager.getInstance();

            // Discover bundled dictionaries from JAR
            java.util.List<String> availableLocales = dm.initialize();
            if (availableLocales.isEmpty()) {
                ClientSingleton.toLog(TAG, "No dictionaries found in JARs");
                // A null callback is allowed; the failure is then only logged.
                if (readyCallback != null) {
                    TimerExecutor.getInstance().startInGUI(() -> readyCallback.accept(false));
                }
                return;
            }

            // Filter to only locales the user has installed in Windows
            java.util.List<String> installedLocales =
                    WindowsLanguageDetector.getInstalledLocales(availableLocales);
            if (installedLocales.isEmpty()) {
                ClientSingleton.toLog(TAG, "No installed language packs match available dictionaries");
                if (readyCallback != null) {
                    TimerExecutor.getInstance().startInGUI(() -> readyCallback.accept(false));
                }
                return;
            }

            // Extract and load
            java.util.List<String> readyLocales =
                    dm.ensureExtractedForLocales(installedLocales);
            if (readyLocales.isEmpty()) {
                ClientSingleton.toLog(TAG, "All dictionaries failed to extract");
                if (readyCallback != null) {
                    TimerExecutor.getInstance().startInGUI(() -> readyCallback.accept(false));
                }
                return;
            }

            ClientSingleton.toLog(TAG, "Loading dictionaries: " + readyLocales);
            // The callback is handed to loadAll instead of being called here, so the success
            // signal is left to that method.
            checker.loadAll(readyLocales, dm, readyCallback);
        });
    }

    // ---------------------------------------------------------------------
    // NativeSpellChecker implementation — delegate to SpellChecker core
    // ---------------------------------------------------------------------

    @Override
    public boolean isCorrect(String word) {
        return checker.check(word);
    }

    @Override
    public List<String> getSuggestions(String word) {
        return checker.suggest(word);
    }

    @Override
    public void addToUserDictionary(String word) {
        checker.addWord(word);
    }

    @Override
    public void ignoreWord(String word) {
        // Treated the same as adding to the user dictionary.
        checker.addWord(word);
    }

    @Override
    public boolean isAvailable() {
        return checker.isReady();
    }

    @Override
    public String getCurrentLocale() {
        return checker.getCurrentLocale();
    }

    @Override
    public void setCurrentLocale(String locale) {
        // Null or empty locales are ignored without touching the checker.
        if (locale == null || locale.isEmpty()) return;
        // Load if not already loaded.
        if (!checker.getLoadedLocales().contains(locale)) {
            // A locale that is already loaded causes no call at all.
            checker.load(locale);
        }
    }

    @Override
    public void dispose() {
        checker.unloadAll();
    }
}
