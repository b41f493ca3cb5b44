/*
 * Finds the user's typing language by reading the keyboard layout of the foreground window through
 * JNA. It turns that layout's 16-bit language id into a Hunspell locale name through a fixed
 * table, or into a BCP 47 tag through kernel32. It also lists the user's configured languages,
 * from the registry on Windows or the JVM default locale elsewhere, matched to available
 * dictionaries. Matching tries the exact name first, then the first available locale with the same
 * language prefix. Failures are logged and returned as an empty string, null or an empty list.
 */
package net.calrora.client.utils.spellcheck;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.calrora.client.connector.ClientSingleton;

public class WindowsLanguageDetector {

    private static final String TAG = "WindowsLanguageDetector";
    /**
     * Registry key and value under HKEY_CURRENT_USER that hold the user's language tags as a
     * string array.
     */
    private static final String REGISTRY_KEY = "Control Panel\\International\\User Profile";
    private static final String REGISTRY_VALUE = "Languages";

    /**
     * Unmodifiable table from language id to locale name; an id missing from it yields no locale.
     */
    private static final Map<Integer, String> LANGID_TO_HUNSPELL;
    static {
        Map<Integer, String> m = new HashMap<>();
        m.put(0x0409, "en_US");
        m.put(0x0809, "en_GB");
        m.put(0x0C09, "en_AU");
        m.put(0x1009, "en_CA");
        m.put(0x0419, "ru_RU");
        m.put(0x0422, "uk_UA");
        m.put(0x0423, "be_BY");
        m.put(0x0407, "de_DE");
        m.put(0x0C07, "de_AT");
        m.put(0x0807, "de_CH");
        m.put(0x040C, "fr_FR");
        m.put(0x080C, "fr_BE");
        m.put(0x100C, "fr_CH");
        m.put(0x0C0A, "es_ES");
        m.put(0x080A, "es_MX");
        m.put(0x0410, "it_IT");
        m.put(0x0415, "pl_PL");
        m.put(0x0416, "pt_BR");
        m.put(0x0816, "pt_PT");
        m.put(0x041F, "tr_TR");
        m.put(0x0413, "nl_NL");
        m.put(0x0813, "nl_BE");
        m.put(0x041D, "sv_SE");
        m.put(0x0414, "nb_NO");
        m.put(0x0814, "nn_NO");
        m.put(0x0406, "da_DK");
        m.put(0x040B, "fi_FI");
        m.put(0x040E, "hu_HU");
        m.put(0x0405, "cs_CZ");
        m.put(0x0418, "ro_RO");
        m.put(0x0402, "bg_BG");
        m.put(0x041A, "hr_HR");
        m.put(0x041B, "sk_SK");
        m.put(0x0424, "sl_SI");
        m.put(0x0425, "et_EE");
        m.put(0x0426, "lv_LV");
        m.put(0x0427, "lt_LT");
        m.put(0x0408, "el_GR");
        m.put(0x040D, "he_IL");
        m.put(0x0401, "ar_SA");
        m.put(0x0411, "ja_JP");
        m.put(0x0412, "ko_KR");
        m.put(0x0804, "zh_CN");
        m.put(0x0404, "zh_TW");
        LANGID_TO_HUNSPELL = Collections.unmodifiableMap(m);
    }

    /**
     * Native bindings whose INSTANCE fields load their library when the interface is first used. A
     * failed load surfaces as a LinkageError, which the public methods catch alongside Exception.
     */
    interface User32Ext extends StdCallLibrary {
        User32Ext INSTANCE = Native.loadLibrary("user32", User32Ext.class);
        Pointer GetKeyboardLayout(int idThread);
        int GetWindowThreadProcessId(WinDef.HWND hWnd, IntByReference lpdwProcessId);
    }

    interface KernelExt extends StdCallLibrary {
        KernelExt INSTANCE = Native.loadLibrary("kernel32", KernelExt.class);
        int LCIDToLocaleName(int Locale, char[] lpName, int cchName, int dwFlags);
        int GetCurrentThreadId();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public static String getBcp47() {
        try {
            int langId = getForegroundLangId();
            ClientSingleton.toLog(TAG, "getBcp47 langId = "+langId+" langIdToBcp47(langId) = "+langIdToBcp47(langId));
            return langIdToBcp47(langId);
        } catch (Exception | LinkageError e) {
            ClientSingleton.toLog(TAG, "getBcp47 error: " + e.getMessage());
            return "";
        }
    }

    public static String getHunspellLocale() {
        try {
            int langId = getForegroundLangId();
            String locale = LANGID_TO_HUNSPELL.get(langId);
            // An id outside the table gives an empty string rather than null.
            return locale != null ? locale : "";
        } catch (Exception | LinkageError e) {
            ClientSingleton.toLog(TAG, "getHunspellLocale error: " + e.getMessage());
            return "";
        }
    }

    /**
     * An exact match wins; otherwise the first entry sharing the language prefix is returned, in
     * list order. A de_CH layout with [de_AT, de_DE] gives de_AT. Returns null when the id is
     * unmapped, nothing matches, or the native call fails.
     */
    public static String getCurrentKeyboardLocale(List<String> availableLocales) {
        try {
            int langId = getForegroundLangId();
            String locale = LANGID_TO_HUNSPELL.get(langId);
            if (locale != null && availableLocales.contains(locale)) {
                return locale;
            }
            if (locale == null) return null;
            // Appending the underscore makes the prefix match only a whole language part, not a
            // name that merely begins with the same letters.
            String prefix = locale.split("_")[0].toLowerCase(Locale.ROOT);
            return availableLocales.stream()
                    .filter(l -> l.toLowerCase(Locale.ROOT).startsWith(prefix + "_"))
                    .findFirst()
                    .orElse(null);
        } catch (Exception | LinkageError e) {
            ClientSingleton.toLog(TAG, "getCurrentKeyboardLocale error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Matches against DictionaryManager's available locales, not the dictionaries already loaded.
     */
    public static String getCurrentKeyboardLocale() {
        return getCurrentKeyboardLocale(DictionaryManager.getInstance().getAvailableLocales());
    }

    public static List<String> getInstalledLocales(List<String> availableLocales) {
        try {
            // Off Windows the user's language is the JVM's default locale.
            String[] tags = !Platform.isWindows() ? new String[] {Locale.getDefault().toLanguageTag()}
                    : Advapi32Util.registryGetStringArray(WinReg.HKEY_CURRENT_USER, REGISTRY_KEY, REGISTRY_VALUE);
            ClientSingleton.toLog(TAG, "Registry language tags: " + Arrays.toString(tags));
            // Each tag goes through tagToHunspellLocale, and unmatched tags drop out while
            // duplicates collapse. With [de_DE] available, the tags [de-CH, de-DE] both map to
            // de_DE, giving [de_DE].
            return Arrays.stream(tags)
                    .map(tag -> tagToHunspellLocale(tag, availableLocales))
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted()
                    .collect(Collectors.toList());
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Cannot read installed languages: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    // ── Internal: Foreground Window ───────────────────────────────────────────

    private static int getForegroundLangId() {
        // The foreground window may belong to another process. Its thread's layout is the one in
        // use there, and passing a null process-id pointer skips that output.
        WinDef.HWND hwnd = User32.INSTANCE.GetForegroundWindow();
        int threadId = User32Ext.INSTANCE.GetWindowThreadProcessId(hwnd, null);
        Pointer hkl = User32Ext.INSTANCE.GetKeyboardLayout(threadId);
        long hklValue = Pointer.nativeValue(hkl);
        // The language id is the low 16 bits of the layout handle, the same as in
        // getBcp47ForThread.
        return (int)(hklValue & 0xFFFF);
    }

    private static String langIdToBcp47(int langId) {
        try {
            char[] buf = new char[85];
            int len = KernelExt.INSTANCE.LCIDToLocaleName(langId, buf, buf.length, 0);
            // A zero return means the conversion failed and is reported as an empty string.
            if (len <= 0) return "";
            return new String(buf, 0, len - 1); // len includes the terminating null
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "LCIDToLocaleName error: " + e.getMessage());
            return "";
        }
    }

    private static String tagToHunspellLocale(String tag, List<String> availableLocales) {
        if (tag == null || tag.isEmpty()) return null;
        // Registry tags use hyphens, so en-GB becomes en_GB. If that locale is not available, the
        // first locale with the prefix en is used, so [en_US] gives en_US.
        String normalised = tag.replace('-', '_');
        if (availableLocales.contains(normalised)) return normalised;
        String prefix = normalised.split("_")[0].toLowerCase(Locale.ROOT);
        String matched = availableLocales.stream()
                .filter(loc -> loc.toLowerCase(Locale.ROOT).startsWith(prefix + "_"))
                .findFirst()
                .orElse(null);
        if (matched == null) {
            ClientSingleton.toLog(TAG, "No dictionary for tag: " + tag);
        }
        return matched;
    }

    // ── Helper ────────────────────────────────────────────────────────────────

    public static String getBcp47ForThread(int threadId) {
        try {
            // Works like getForegroundLangId but for a thread the caller chooses, and returns a
            // BCP 47 tag instead of a Hunspell name.
            Pointer hkl = User32Ext.INSTANCE.GetKeyboardLayout(threadId);
            int langId = (int)(Pointer.nativeValue(hkl) & 0xFFFF);
            return langIdToBcp47(langId);
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "getBcp47ForThread error: " + e.getMessage());
            return "";
        }
    }
}
