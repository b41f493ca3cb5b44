/*
 * Keeps one process-wide set of Hunspell dictionaries keyed by locale name, and checks words,
 * suggests corrections and adds words using the dictionary that matches the foreground keyboard
 * layout. loadAll loads several locales in parallel and load loads one. Both report to an optional
 * callback through TimerExecutor.startInGUI. The enabled flag records whether the user wants
 * checking and available records whether any dictionary is loaded; check and suggest act only when
 * both are set. Map changes and dictionary calls are serialised on the instance monitor.
 */
package net.calrora.client.utils.spellcheck;

import dk.dren.hunspell.Hunspell;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javafx.application.Platform;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

public class SpellChecker {

    private static final String TAG  = "SpellChecker";
    private static final String NONE = "none";

    /**
     * Volatile so the double-checked locking in getInstance cannot publish a reference before the
     * constructor has finished.
     */
    private static volatile SpellChecker INSTANCE;

    /**
     * Concurrent because loader threads insert while other threads read the keys; replacing and
     * destroying entries also happens under the instance lock.
     */
    private final Map<String, Hunspell.Dictionary> dictionaries = new ConcurrentHashMap<>();

    /**
     * Used when the layout maps to no loaded dictionary. loadAll sets it to the alphabetically
     * first loaded locale and load sets it to the locale it just loaded.
     */
    private volatile String  fallbackLocale = "en_US";
    private volatile boolean enabled        = false;
    private volatile boolean available      = false;

    public static SpellChecker getInstance() {
        if (INSTANCE == null) {
            synchronized (SpellChecker.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SpellChecker();
                }
            }
        }
        return INSTANCE;
    }

    private SpellChecker() {}

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isReady() {
        return enabled && available;
    }

    /**
     * The detector only sees loaded locales, so a non-null answer is normally a key here.
     * Otherwise the fallback is returned without checking that it is loaded, for example the
     * initial en_US before any load.
     */
    public String getCurrentLocale() {
        String kbLocale = WindowsLanguageDetector.getCurrentKeyboardLocale(getLoadedLocales());
        if (kbLocale != null && dictionaries.containsKey(kbLocale)) {
            return kbLocale;
        }
        return fallbackLocale;
    }

    public List<String> getLoadedLocales() {
        List<String> list = new ArrayList<>(dictionaries.keySet());
        Collections.sort(list);
        return list;
    }

    /**
     * Blocks the calling thread until every submitted locale has finished. The pool has one thread
     * per locale, up to four, so six locales run on four threads while two wait in the queue.
     */
    public void loadAll(List<String> locales, DictionaryManager dm, Consumer<Boolean> callback) {

        if (locales == null || locales.isEmpty()) {
            enabled = false;
            available = false;
            log("No locales to load");
            invokeCallback(callback, false);
            return;
        }

        // Set before loading, so it stays true even if every locale fails; readiness then depends
        // on available.
        enabled = true;

        int threads = Math.min(locales.size(), 4);
        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "spellcheck-loader");
            t.setDaemon(true);
            return t;
        });

        List<Future<Boolean>> futures = new ArrayList<>();
        for (String locale : locales) {
            futures.add(pool.submit(() -> loadOne(locale, dm)));
        }
        pool.shutdown();

        boolean anyLoaded = false;
        for (Future<Boolean> f : futures) {
            try {
                // A locale that returns false or throws does not stop the others; anyLoaded
                // becomes true if any future reports success.
                if (f.get()) anyLoaded = true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // Reached for throwables that loadOne does not catch itself, such as a runtime
                // failure inside DictionaryManager.
                log("Dictionary load error: " + e.getCause().getMessage());
            }
        }

        available = anyLoaded;
        if (anyLoaded) {
        	// Sorting gives a deterministic fallback, so loading {ru_RU, de_DE} gives de_DE.
        	// Dictionaries loaded before this call take part too.
        	fallbackLocale = dictionaries.keySet().stream().sorted().findFirst().orElse("en_US");
            log("Loaded " + dictionaries.size() + " dictionaries: " + getLoadedLocales());
        } else {
            log("Spellcheck not available: no dictionaries loaded");
        }

        invokeCallback(callback, anyLoaded);
    }

    public void load(String locale, Consumer<Boolean> callback) {

        // A null locale or "none" in any case turns checking off without unloading, so available
        // still reports whether dictionaries remain.
        if (locale == null || locale.equalsIgnoreCase(NONE)) {
            enabled = false;
            available = !dictionaries.isEmpty();

            log("Spellcheck disabled by user");

            invokeCallback(callback, false);
            return;
        }

        enabled = true;

        // Called from the FX thread: load in the background so the GUI is not blocked
        if (Platform.isFxApplicationThread()) {
            // Both branches do the same work and differ only in thread; the else branch blocks its
            // caller until loading ends.
            TimerExecutor.getInstance().start(() -> {
                boolean loaded = loadOne(locale, DictionaryManager.getInstance());
                if (loaded) {
                    available     = true;
                    fallbackLocale = locale;
                }
                invokeCallback(callback, loaded);
            });
        } else {
            boolean loaded = loadOne(locale, DictionaryManager.getInstance());
            if (loaded) {
                available     = true;
                fallbackLocale = locale;
            }
            invokeCallback(callback, loaded);
        }
    }

    public void load(String locale) {
        load(locale, null);
    }

    /**
     * Synchronized so check, suggest and addWord cannot use a dictionary while it is destroyed.
     * Destroy errors are swallowed so every entry is still released and the map is cleared.
     */
    public synchronized void unloadAll() {
        enabled   = false;
        available = false;
        dictionaries.forEach((locale, dict) -> {
            try { dict.destroy(); } catch (Exception ignored) {}
        });
        dictionaries.clear();
        log("All dictionaries unloaded");
    }

    public synchronized void unload(String locale) {
        Hunspell.Dictionary dict = dictionaries.remove(locale);
        if (dict != null) {
            try { dict.destroy(); } catch (Exception ignored) {}
            log("Unloaded: " + locale);
        }
        // Recomputed even when the locale was not loaded. If the removed locale was the fallback,
        // lookups fall through to any remaining dictionary.
        available = !dictionaries.isEmpty();
    }

    public synchronized boolean check(String word) {
        // Any reason not to check counts as correctly spelled, so a missing dictionary or a native
        // error never marks a word.
        if (!isReady() || word == null || word.isEmpty()) return true;
        Hunspell.Dictionary dict = getDictionaryForCurrentLayout();
        if (dict == null) return true;
        try {
            return !dict.misspelled(word);
        } catch (Exception e) {
            return true;
        }
    }

    public synchronized List<String> suggest(String word) {
        if (!isReady() || word == null || word.isEmpty()) return Collections.emptyList();
        Hunspell.Dictionary dict = getDictionaryForCurrentLayout();
        if (dict == null) return Collections.emptyList();
        try {
            List<String> list = dict.suggest(word);
            return list.size() > 10 ? list.subList(0, 10) : list;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public synchronized void addWord(String word) {
        Hunspell.Dictionary dict = getDictionaryForCurrentLayout();
        if (dict == null || word == null || word.isEmpty()) return;
        try {
            dict.add(word);
        } catch (Exception e) {
            log("addWord failed: " + word + " \u2014 " + e.getMessage());
        }
    }

    /**
     * Lookup order is the keyboard-layout locale, then the fallback, then an arbitrary loaded
     * dictionary, since ConcurrentHashMap has no defined iteration order. Returns null when
     * nothing is loaded.
     */
    private Hunspell.Dictionary getDictionaryForCurrentLayout() {
        String kbLocale = WindowsLanguageDetector.getCurrentKeyboardLocale(getLoadedLocales());
        if (kbLocale != null) {
            Hunspell.Dictionary d = dictionaries.get(kbLocale);
            if (d != null) return d;
        }
        Hunspell.Dictionary d = dictionaries.get(fallbackLocale);
        if (d != null) return d;
        return dictionaries.values().stream().findFirst().orElse(null);
    }

    /**
     * Extracts missing dictionary files first and creates the native dictionary outside the lock.
     * Only the map swap is locked, and a dictionary replaced for the same locale is destroyed so a
     * reload releases it.
     */
    private boolean loadOne(String locale, DictionaryManager dm) {

        if (!dm.isInstalled(locale)) {
            boolean extracted = dm.extractLocale(locale);
            if (!extracted) return false;
        }

        try {
            String basePath = dm.getDictionaryBasePath(locale);
            Hunspell.Dictionary dict = Hunspell.getInstance().getDictionary(basePath);
            synchronized (this) {
                Hunspell.Dictionary old  = dictionaries.put(locale, dict);
                if (old != null) {
                    try { old.destroy(); } catch (Exception ignored) {}
                }
            }
            log("Loaded: " + locale);
            return true;
        } catch (UnsatisfiedLinkError e) {
            log("Native library not found (check jna.library.path): " + e.getMessage());
        } catch (UnsupportedOperationException e) {
            log("OS/arch not supported: " + e.getMessage());
        } catch (FileNotFoundException e) {
            log("Dictionary files not found for " + locale + ": " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            log("Dictionary encoding error: " + e.getMessage());
        }

        return false;
    }
    
    private void invokeCallback(Consumer<Boolean> callback, boolean result) {
        if (callback == null) return;
        TimerExecutor.getInstance().startInGUI(() -> callback.accept(result));
    }

    private static void log(String msg) {
        ClientSingleton.toLog(TAG, msg);
    }
}
