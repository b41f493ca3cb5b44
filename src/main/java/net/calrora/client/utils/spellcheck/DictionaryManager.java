package net.calrora.client.utils.spellcheck;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.stage.Window;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

/**
 * Internally holds a locale-to-JAR mapping built at startup from all
 * {@code spell_*.jar} files found in the {@code bin/} directory. Any locale
 * found in any matching JAR is accessible; the first JAR exposing a locale
 * is used. Dictionaries are extracted on demand via {@link #extractLocale}.
 * <p>
 * Call {@link #initialize()} once during app startup.
 */
public class DictionaryManager {

    private static final String TAG = "DictionaryManager";

    private static volatile DictionaryManager INSTANCE;

    private static final String BIN_DIR    = "bin";
    private static final String DICT_DIR   = "dictionaries";
    private static final String JAR_PREFIX = "spell_";
    private static final String BASE_JAR   = "spell_base.jar";
    private static final String COPYING_FILE = "COPYING.txt";
    private static final String GPL_MARKER = "GPL-ONLY";
    private static final String GPL_TXT    = "GPL.txt";
    private static final String LIB_NAME   = "hunspell.dll";

    private final Path binPath;
    private final Path dictPath;
    private Supplier<Window> ownerWindowSupplier;

    // Session-level GPL consent: once user accepts for a locale, no further prompt
    private final Set<String> gplConsented = new HashSet<>();

    // locale -> JAR containing it (all locales from all spell_*.jar files)
    private final Map<String, Path> localeJarMap = new HashMap<>();

    /**
     * Returns the shared instance.
     */
    public static DictionaryManager getInstance() {
        // Double-checked locking; INSTANCE is volatile so other threads see a fully built
        // instance.
        if (INSTANCE == null) {
            synchronized (DictionaryManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DictionaryManager();
                }
            }
        }
        return INSTANCE;
    }

    private DictionaryManager() {
        // Both directories are resolved against the working directory, not the location of the
        // JAR.
        String userDir = System.getProperty("user.dir");
        this.binPath  = Paths.get(userDir, BIN_DIR);
        this.dictPath = Paths.get(userDir, DICT_DIR);
    }

    /**
     * Sets a supplier for the owner window used by the GPL consent dialog.
     */
    public void setOwnerWindowSupplier(Supplier<Window> supplier) {
        this.ownerWindowSupplier = supplier;
    }

    /**
     * Finds JARs matching {@code spell_*.jar} in {@code bin/}, scans all
     * of them ONCE to build a locale-to-JAR mapping, then only extracts
     * {@code COPYING.txt} and the native library.
     * <p>
     * Run this in a background thread if startup must not block.
     */
    public List<String> initialize() {
        try {
            Files.createDirectories(dictPath);
        } catch (IOException e) {
            // Failure is only logged; later extraction into dictionaries/ will then fail on its
            // own.
            log("Cannot create dictionaries dir: " + e.getMessage());
        }

        List<Path> spellJars = findSpellJars();
        // With no JARs, localeJarMap is not rebuilt, so only locales already on disk are returned.
        if (spellJars.isEmpty()) {
            // Still return whatever was previously extracted to dictionaries/.
            List<String> installed = getInstalledLocales();
            if (installed.isEmpty()) {
                log("Spellcheck not available: no spell_*.jar found and no dictionaries extracted");
            } else {
                log("No spell_*.jar found; using previously extracted: " + installed);
            }
            return installed;
        }

        // Scan all JARs once to build the locale mapping
        buildLocaleJarMap(spellJars);

        // Extract native library from spell_base.jar
        ensureNativeLib(spellJars);

        // Extract or update COPYING.txt from the newest JAR that has it
        updateCopyingTxt(spellJars);

        // Returns mapped locales plus installed ones, deduplicated and sorted.
        return getAvailableLocales();
    }

    /**
     * Extracts the requested locales on demand and returns those that are ready
     * (already installed on disk or successfully extracted now).
     *
     * @param locales language codes to make available, e.g. ["en_US"]
     * @return the subset that could be made available locally
     */
    public List<String> ensureExtractedForLocales(List<String> locales) {
        List<String> ready = new ArrayList<>();
        for (String locale : locales) {
            // Installed locales count as ready without needing their JAR; locales neither
            // installed nor mapped are left out silently. The result keeps the input order.
            if (isComplete(locale)) {
                ready.add(locale);
                continue;
            }
            if (localeJarMap.containsKey(locale)) {
                boolean ok = extractLocale(locale);
                if (ok) {
                    ready.add(locale);
                }
            }
        }
        return ready;
    }

    /** All locales from all scanned JARs plus installed under dictionaries/. */
    public List<String> getAvailableLocales() {
        // The LinkedHashSet removes duplicates between the two sources before sorting.
        Set<String> all = new LinkedHashSet<>(localeJarMap.keySet());
        all.addAll(getInstalledLocales());
        List<String> result = new ArrayList<>(all);
        Collections.sort(result);
        return result;
    }

    /** Locales already present under dictionaries/ (per-locale integrity verified). */
    public List<String> getInstalledLocales() {
        try {
            if (!Files.isDirectory(dictPath)) {
                return Collections.emptyList();
            }
            // Only subdirectories that hold both <name>.aff and <name>.dic are reported.
            try (Stream<Path> entries = Files.list(dictPath)) {
                return entries
                    .filter(Files::isDirectory)
                    .map(p -> p.getFileName().toString())
                    .filter(this::isComplete)
                    .sorted()
                    .collect(Collectors.toList());
            }
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /** Whether {@code locale} is already extracted and ready to use. */
    public boolean isInstalled(String locale) {
        return isComplete(locale);
    }

    /** Whether the JAR containing {@code locale} also contains {@code GPL-ONLY}. */
    public boolean isGplOnly(String locale) {
        // An unknown locale, or a JAR that cannot be opened, counts as not GPL-only.
        Path jar = localeJarMap.get(locale);
        if (jar == null) {
            return false;
        }
        return jarHasGplMarker(jar);
    }

    /**
     * Returns the full base path ({@code dictionaries/&lt;locale&gt;/&lt;locale&gt;}) without
     * extension.
     *
     * @param locale language code, e.g. "en_US"
     * @throws IllegalArgumentException if the locale is not installed
     */
    public String getDictionaryBasePath(String locale) {
        // For "en_US" this is dictionaries/en_US/en_US; whether it is installed is judged by the
        // .aff file alone.
        Path base = dictPath.resolve(locale).resolve(locale);
        if (!Files.exists(Paths.get(base + ".aff"))) {
            throw new IllegalArgumentException("Dictionary not installed: " + locale);
        }
        return base.toString();
    }

    /**
     * Extracts a single locale on demand from its source JAR.
     * Shows a GPL consent dialog once per session if the JAR carries a GPL marker.
     *
     * @return true if the locale is ready to use afterwards
     */
    public boolean extractLocale(String locale) {
        if (isInstalled(locale)) {
            return true;
        }

        Path jar = localeJarMap.get(locale);
        if (jar == null) {
            log("Cannot extract " + locale + ": source JAR not found");
            return false;
        }

        // Consent is asked only for JARs with the marker. A decline is not remembered, so the next
        // call asks again.
        if (jarHasGplMarker(jar)) {
            if (!requestGplConsent(jar, locale)) {
                log("Spellcheck not available: license declined for " + locale);
                return false;
            }
        }

        return extractLocaleFromJar(jar, locale);
    }

    private void ensureNativeLib(List<Path> spellJars) {
        Path target = binPath.resolve(LIB_NAME);
        // An existing library is never replaced, even when spell_base.jar holds a newer one.
        if (Files.exists(target)) {
            return;
        }

        // The base JAR name is matched case-insensitively and the first match wins.
        Path baseJar = spellJars.stream()
            .filter(p -> p.getFileName().toString().equalsIgnoreCase(BASE_JAR))
            .findFirst()
            .orElse(null);

        if (baseJar == null) {
            log("Spellcheck not available: " + BASE_JAR + " not found — cannot extract native library");
            return;
        }

        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Any os.arch containing "64" picks amd64, e.g. "amd64" gives /amd64/hunspell.dll and
        // "x86" gives /x86/hunspell.dll.
        String archDir = arch.contains("64") ? "amd64" : "x86";
        String entry = "/" + archDir + "/" + LIB_NAME;

        URI jarUri = URI.create("jar:" + baseJar.toUri());
        try (FileSystem fs = FileSystems.newFileSystem(jarUri, Collections.emptyMap())) {
            Path src = fs.getPath(entry);
            if (!Files.exists(src)) {
                log("Spellcheck not available: " + entry + " not found in " + BASE_JAR);
                return;
            }
            try (InputStream in = Files.newInputStream(src)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            log("Extracted native library: " + archDir + "/" + LIB_NAME);
        } catch (IOException e) {
            log("Spellcheck not available: failed to extract native library — " + e.getMessage());
        }
    }

    // Scans all JARs and builds the locale -> JAR mapping in memory.
    // Each JAR is opened once; no dictionary files are extracted during this phase.

    private void buildLocaleJarMap(List<Path> spellJars) {
        // Cleared so a rescan replaces the mapping instead of merging into it.
        localeJarMap.clear();
        for (Path jar : spellJars) {
            URI jarUri = URI.create("jar:" + jar.toUri());
            try (FileSystem fs = FileSystems.newFileSystem(jarUri, Collections.emptyMap())) {
                // Only top-level directories whose names look like locales are mapped; files and
                // other directories are ignored.
                Files.list(fs.getPath("/"))
                    .filter(Files::isDirectory)
                    .map(p -> p.getFileName().toString())
                    .filter(this::looksLikeLocale)
                    .forEach(locale -> localeJarMap.putIfAbsent(locale, jar));
            } catch (IOException e) {
                log("Cannot scan " + jar.getFileName() + ": " + e.getMessage());
            }
        }
    }

    private boolean extractLocaleFromJar(Path jarPath, String locale) {
        URI jarUri = URI.create("jar:" + jarPath.toUri());
        try (FileSystem fs = FileSystems.newFileSystem(jarUri, Collections.emptyMap())) {
            Path localeDir = fs.getPath("/" + locale);
            if (!Files.exists(localeDir)) {
                log("Locale directory " + locale + " not found in " + jarPath.getFileName());
                return false;
            }
            extractLocaleDir(localeDir, locale);
            return true;
        } catch (IOException e) {
            log("Failed to extract " + locale + " from " + jarPath.getFileName() + ": " + e.getMessage());
            return false;
        }
    }

    private void extractLocaleDir(Path localeDir, final String locale) throws IOException {
        final Path targetDir = dictPath.resolve(locale);
        Files.createDirectories(targetDir);

        // Files in nested directories are written flat into targetDir by file name, so equal names
        // overwrite each other.
        Files.walkFileTree(localeDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                String fileName = file.getFileName().toString();
                Path target = targetDir.resolve(fileName);
                try (InputStream in = Files.newInputStream(file)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        log("Extracted: " + locale);
    }

    private boolean jarHasGplMarker(Path jarPath) {
        URI jarUri = URI.create("jar:" + jarPath.toUri());
        try (FileSystem fs = FileSystems.newFileSystem(jarUri, Collections.emptyMap())) {
            // A JAR that cannot be opened is treated as having no marker.
            return Files.exists(fs.getPath("/" + GPL_MARKER));
        } catch (IOException e) {
            return false;
        }
    }

    private boolean requestGplConsent(Path jarPath, String locale) {
        // Consent is kept per locale, in memory for this session only.
        if (gplConsented.contains(locale)) {
            return true;
        }

        String licenseText = readTextFromJar(jarPath, GPL_TXT);
        if (licenseText == null) {
            // Fallback text shown in the dialog when GPL.txt is missing or unreadable.
            licenseText = "GPL v3 license text not found in " + jarPath.getFileName()
                + ".\nSee https://www.gnu.org/licenses/gpl-3.0.txt";
        }

        final String finalLocale = locale;
        final String finalLicenseText = licenseText;
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // The dialog must run on the FX thread; when called from there it runs synchronously and
        // the future is already complete below.
        TimerExecutor.getInstance().startInGUI(() -> {
            Window owner = ownerWindowSupplier != null ? ownerWindowSupplier.get() : null;
            boolean decision = GplConfirmDialog.show(owner, finalLocale, finalLicenseText);
            future.complete(decision);
        });

        try {
            // Off the FX thread this blocks the caller until the user answers the dialog.
            boolean accepted = future.get();
            if (accepted) {
                gplConsented.add(locale);
            }
            return accepted;
        } catch (InterruptedException | ExecutionException e) {
            log("GPL consent interrupted: " + e.getMessage());
            return false;
        }
    }

    // Keeps dictionaries/COPYING.txt in sync with the newest spell_*.jar that
    // carries it. Compares the embedded entry's modification time across all
    // matching JARs and extracts from the newest one; the entry's timestamp
    // is copied to the extracted file.

    private void updateCopyingTxt(List<Path> spellJars) {
        Path target = dictPath.resolve(COPYING_FILE);

        // 0 means there is no installed copy, or its time could not be read, so any JAR entry with
        // a timestamp wins.
        long installedTime = 0L;
        if (Files.exists(target)) {
            try {
                installedTime = Files.getLastModifiedTime(target).toMillis();
            } catch (IOException e) {
                log("Cannot read modification time of " + COPYING_FILE + ": " + e.getMessage());
            }
        }

        Path newestJar = null;
        long newestTime = installedTime;
        String newestJarName = null;
        for (Path jar : spellJars) {
            long t = copyingTxtTimeInJar(jar);
            // Strictly greater, so a tie keeps the installed copy. Example: installed 1000, JAR A
            // 900, JAR B 1200 gives B.
            if (t > newestTime) {
                newestTime = t;
                newestJar = jar;
                newestJarName = jar.getFileName().toString();
            }
        }

        if (newestJar == null) {
            // The warning is logged only when no copy is installed at all.
            if (installedTime == 0L) {
                log("WARNING: " + COPYING_FILE + " not found in any " + JAR_PREFIX
                    + "*.jar — please add it manually to " + BIN_DIR + "/ (required by LGPL v3).");
            }
            return;
        }

        if (extractCopyingTxtFrom(newestJar, target)) {
            log((installedTime == 0L ? "Installed " : "Updated ") + COPYING_FILE + " from " + newestJarName);
        }
    }

    private long copyingTxtTimeInJar(Path jarPath) {
        URI jarUri = URI.create("jar:" + jarPath.toUri());
        try (FileSystem fs = FileSystems.newFileSystem(jarUri, Collections.emptyMap())) {
            Path entry = fs.getPath("/" + COPYING_FILE);
            if (!Files.exists(entry)) {
                return 0L;
            }
            return Files.getLastModifiedTime(entry).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    private boolean extractCopyingTxtFrom(Path jarPath, Path target) {
        URI jarUri = URI.create("jar:" + jarPath.toUri());
        try (FileSystem fs = FileSystems.newFileSystem(jarUri, Collections.emptyMap())) {
            Path entry = fs.getPath("/" + COPYING_FILE);
            if (!Files.exists(entry)) {
                return false;
            }
            FileTime entryTime = Files.getLastModifiedTime(entry);
            try (InputStream in = Files.newInputStream(entry)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                // Copying the entry time makes the next startup see equal times and skip
                // extraction.
                Files.setLastModifiedTime(target, entryTime);
            } catch (IOException e) {
                // non-critical: the file itself was extracted
            }
            return true;
        } catch (IOException e) {
            log("Cannot extract " + COPYING_FILE + " from " + jarPath.getFileName() + ": " + e.getMessage());
            return false;
        }
    }

    private List<Path> findSpellJars() {
        try {
            if (!Files.isDirectory(binPath)) {
                return Collections.emptyList();
            }
            try (Stream<Path> entries = Files.list(binPath)) {
                return entries
                    .filter(p -> {
                        // Matched case-insensitively, so "Spell_DE.JAR" is included; spell_base.jar is
                        // included too.
                        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.startsWith(JAR_PREFIX) && name.endsWith(".jar");
                    })
                    .collect(Collectors.toList());
            }
        } catch (IOException e) {
            log("Cannot list bin dir: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    private boolean isComplete(String locale) {
        Path dir = dictPath.resolve(locale);
        return Files.exists(dir.resolve(locale + ".aff"))
            && Files.exists(dir.resolve(locale + ".dic"));
    }

    private boolean looksLikeLocale(String name) {
        // "en_US" and "ast_ES" match; "en", "en-US" and "english_US" do not.
        return name.matches("[a-zA-Z]{2,3}_[a-zA-Z]{2,3}");
    }

    private String readTextFromJar(Path jarPath, String fileName) {
        URI jarUri = URI.create("jar:" + jarPath.toUri());
        try (FileSystem fs = FileSystems.newFileSystem(jarUri, Collections.emptyMap())) {
            Path entry = fs.getPath("/" + fileName);
            if (!Files.exists(entry)) {
                return null;
            }
            try (InputStream in = Files.newInputStream(entry)) {
                // The license text is decoded as UTF-8.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log("Cannot read " + fileName + " from " + jarPath.getFileName() + ": " + e.getMessage());
            return null;
        }
    }

    private static void log(String msg) {
        ClientSingleton.toLog(TAG, msg);
    }

}
