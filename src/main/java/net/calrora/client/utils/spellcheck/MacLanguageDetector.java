/*
 * Reads the first language of the active macOS keyboard input source by calling Carbon's Text
 * Input Source functions and CoreFoundation through JNA. ensureInit resolves the native function
 * handles and the language property key once, and caches success or failure in static fields
 * published through a volatile flag. getCurrentLocale then copies the current input source, reads
 * its language array, and converts element zero with cfStringToJava. The copied source is released
 * on every path. Any failure, including an exception, is logged and returned as an empty string.
 */
package net.calrora.client.utils.spellcheck;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

import net.calrora.client.connector.ClientSingleton;

public class MacLanguageDetector {

    private static final String TAG = "MacLanguageDetector";

    // kCFStringEncodingUTF8
    private static final int kCFStringEncodingUTF8 = 0x08000100;

    // Resolved function handles — filled lazily
    private static volatile boolean initialised = false;
    private static Function fnTISCopy;
    private static Function fnTISGetProperty;
    private static Function fnCFArrayGetCount;
    private static Function fnCFArrayGetValueAtIndex;
    private static Function fnCFStringGetCStringPtr;
    private static Function fnCFStringGetCString;
    private static Function fnCFRelease;
    /**
     * Non-null exactly when initialisation succeeded; ensureInit returns this as its result.
     */
    private static Pointer   keyLanguages;   // CFStringRef for kTISPropertyInputSourceLanguages

    /**
     * Returns the first language of the current macOS keyboard input source.
     * Returns an empty string if detection fails.
     */
    public static String getCurrentLocale() {
        try {
            // After a failed initialisation, every later call returns here without retrying.
            if (!ensureInit()) return "";

            // TISCopyCurrentKeyboardInputSource()
            long srcRaw = fnTISCopy.invokeLong(new Object[]{});
            if (srcRaw == 0L) {
                ClientSingleton.toLog(TAG, "TISCopyCurrentKeyboardInputSource returned null");
                return "";
            }
            // The source comes from a Copy function, so under CoreFoundation's ownership rule this
            // code must release it, which the finally block does.
            Pointer source = new Pointer(srcRaw);

            try {
                // TISGetInputSourceProperty(source, kTISPropertyInputSourceLanguages)
                long arrRaw = fnTISGetProperty.invokeLong(new Object[]{source, keyLanguages});
                if (arrRaw == 0L) {
                    ClientSingleton.toLog(TAG, "kTISPropertyInputSourceLanguages is null");
                    return "";
                }
                Pointer langArray = new Pointer(arrRaw);

                long count = fnCFArrayGetCount.invokeLong(new Object[]{langArray});
                if (count == 0L) return "";

                // First language
                long strRaw = fnCFArrayGetValueAtIndex.invokeLong(
                        new Object[]{langArray, new NativeLong(0L)});
                if (strRaw == 0L) return "";

                return cfStringToJava(new Pointer(strRaw));

            } finally {
                // CFRelease(source)
                fnCFRelease.invoke(new Object[]{source});
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "getCurrentLocale error: " + e.getMessage());
            return "";
        }
    }

    // ---------------------------------------------------------------------
    // Initialisation — resolve all Carbon/CoreFoundation function handles once
    // ---------------------------------------------------------------------

    private static boolean ensureInit() {
        // The unlocked check is the fast path, and the repeat inside the lock stops two threads
        // from both resolving the handles.
        if (initialised) return keyLanguages != null;
        synchronized (MacLanguageDetector.class) {
            if (initialised) return keyLanguages != null;
            try {
                NativeLibrary carbon = NativeLibrary.getInstance("Carbon");
                NativeLibrary cf     = NativeLibrary.getInstance("CoreFoundation");

                fnTISCopy                = carbon.getFunction("TISCopyCurrentKeyboardInputSource");
                fnTISGetProperty         = carbon.getFunction("TISGetInputSourceProperty");
                fnCFArrayGetCount        = cf.getFunction("CFArrayGetCount");
                fnCFArrayGetValueAtIndex = cf.getFunction("CFArrayGetValueAtIndex");
                fnCFStringGetCStringPtr  = cf.getFunction("CFStringGetCStringPtr");
                fnCFStringGetCString     = cf.getFunction("CFStringGetCString");
                fnCFRelease              = cf.getFunction("CFRelease");

                // kTISPropertyInputSourceLanguages is a CFStringRef global variable —
                // use getGlobalVariableAddress() and dereference to get the CFStringRef pointer.
                Pointer addr = carbon.getGlobalVariableAddress("kTISPropertyInputSourceLanguages");
                // The symbol address points at the variable that holds the CFStringRef, so reading
                // the pointer at offset zero yields the key itself.
                keyLanguages = addr.getPointer(0);

                ClientSingleton.toLog(TAG, "init OK, keyLanguages=" + keyLanguages);
            } catch (Exception | LinkageError e) {
                ClientSingleton.toLog(TAG, "init failed: " + e.getMessage());
                keyLanguages = null;
            } finally {
                // Set even on failure, so resolution is attempted only once.
                initialised = true;
            }
        }
        return keyLanguages != null;
    }

    // ---------------------------------------------------------------------
    // CFStringRef -> Java String
    // ---------------------------------------------------------------------

    private static String cfStringToJava(Pointer cfStr) {
        if (cfStr == null) return "";

        // Fast path: CFStringGetCStringPtr — may return a direct pointer to a C string.
        long ptrRaw = fnCFStringGetCStringPtr.invokeLong(
                new Object[]{cfStr, kCFStringEncodingUTF8});
        // Zero only means no direct UTF-8 pointer is available for this string, so the copy path
        // follows.
        if (ptrRaw != 0L) {
            // ptrRaw is the char* itself — build a Pointer directly and read the string
            return new Pointer(ptrRaw).getString(0, "UTF-8");
        }

        // Slow path: CFStringGetCString into a fixed buffer
        byte[] buf = new byte[64];
        Memory mem = new Memory(buf.length);
        // Copies a NUL-terminated UTF-8 string of at most 64 bytes including the terminator; zero
        // means the conversion failed or did not fit.
        long ok = fnCFStringGetCString.invokeLong(
                new Object[]{cfStr, mem, new NativeLong(buf.length), kCFStringEncodingUTF8});
        if (ok == 0L) return "";
        mem.read(0, buf, 0, buf.length);
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }
}
