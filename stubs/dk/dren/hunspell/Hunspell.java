// Stand-in for dk.dren.hunspell.Hunspell (the JNA binding of the Hunspell spell checker), which no
// Maven Central artifact serves. It hands on to the system's libhunspell through JNA (Debian:
// libhunspell-dev; Windows: the hunspell.dll the dictionary manager puts on jna.library.path).
package dk.dren.hunspell;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class Hunspell {

    /** The C API of libhunspell (hunspell.h). */
    interface HunspellLibrary extends Library {
        Pointer Hunspell_create(String affpath, String dpath);
        void Hunspell_destroy(Pointer handle);
        int Hunspell_spell(Pointer handle, byte[] word);
        String Hunspell_get_dic_encoding(Pointer handle);
        int Hunspell_suggest(Pointer handle, PointerByReference slst, byte[] word);
        void Hunspell_free_list(Pointer handle, PointerByReference slst, int n);
        int Hunspell_add(Pointer handle, byte[] word);
    }

    private static Hunspell instance;

    private final HunspellLibrary lib;

    private Hunspell(HunspellLibrary lib) {
        this.lib = lib;
    }

    /** @throws UnsatisfiedLinkError when no libhunspell can be loaded */
    public static synchronized Hunspell getInstance() {
        if (instance == null) {
            instance = new Hunspell(load());
        }
        return instance;
    }

    private static HunspellLibrary load() {
        UnsatisfiedLinkError error = null;
        for (String name : new String[] {"hunspell", "hunspell-1.7"}) {
            try {
                return Native.load(name, HunspellLibrary.class);
            } catch (UnsatisfiedLinkError e) {
                error = e;
            }
        }
        throw error;
    }

    /** Opens baseFileName.aff and baseFileName.dic; each call gives a new dictionary. */
    public Dictionary getDictionary(String baseFileName) throws FileNotFoundException, UnsupportedEncodingException {
        return new Dictionary(baseFileName);
    }

    public class Dictionary {

        private Pointer handle;
        private final Charset charset;

        Dictionary(String baseFileName) throws FileNotFoundException, UnsupportedEncodingException {
            File aff = new File(baseFileName + ".aff");
            File dic = new File(baseFileName + ".dic");
            if (!aff.isFile()) throw new FileNotFoundException(aff.getPath());
            if (!dic.isFile()) throw new FileNotFoundException(dic.getPath());
            handle = lib.Hunspell_create(aff.getPath(), dic.getPath());
            String encoding = lib.Hunspell_get_dic_encoding(handle);
            try {
                charset = Charset.forName(encoding);
            } catch (IllegalArgumentException e) {
                destroy();
                throw new UnsupportedEncodingException(encoding);
            }
        }

        public boolean misspelled(String word) {
            return lib.Hunspell_spell(handle(), bytes(word)) == 0;
        }

        public List<String> suggest(String word) {
            PointerByReference list = new PointerByReference();
            int n = lib.Hunspell_suggest(handle(), list, bytes(word));
            List<String> suggestions = new ArrayList<>(n);
            if (n > 0) {
                for (Pointer p : list.getValue().getPointerArray(0, n)) {
                    suggestions.add(new String(p.getByteArray(0, (int) p.indexOf(0, (byte) 0)), charset));
                }
                lib.Hunspell_free_list(handle, list, n);
            }
            return suggestions;
        }

        /** Adds the word to this dictionary for the rest of the session. */
        public void add(String word) {
            lib.Hunspell_add(handle(), bytes(word));
        }

        public synchronized void destroy() {
            if (handle != null) {
                lib.Hunspell_destroy(handle);
                handle = null;
            }
        }

        private synchronized Pointer handle() {
            if (handle == null) throw new IllegalStateException("Dictionary destroyed");
            return handle;
        }

        private byte[] bytes(String word) {
            byte[] b = word.getBytes(charset);
            byte[] z = new byte[b.length + 1];
            System.arraycopy(b, 0, z, 0, b.length);
            return z;
        }
    }
}
