/*
 * Drives the macOS NSSpellChecker through the Objective-C runtime and CoreFoundation using JNA.
 * initOnCurrentThread must run first. It interns selectors, fetches the shared checker, turns on
 * per-word language identification, reads the starting language and caches the available
 * dictionaries. Until it succeeds, available stays false and every query returns a neutral answer.
 * Each query converts the Java word to a CFString and picks a language by matching the word's
 * Unicode script against the current, previous and cached locales. It then sends the Objective-C
 * message and releases the strings it created; setCurrentLocale only changes the Java-side fields
 * that this language choice reads.
 */
package net.calrora.client.utils.spellcheck;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.calrora.client.connector.ClientSingleton;

public class MacSpellChecker implements NativeSpellChecker
{

  /**
   * Mirrors an NSRange returned by value from objc_msgSend; getFieldOrder must keep location
   * before length so JNA lays the fields out as the C struct does.
   */
  public static class NSRangeResult extends Structure implements Structure.ByValue
  {
    public NativeLong location = new NativeLong(0);
    public NativeLong length = new NativeLong(0);

    @Override
    protected List<String> getFieldOrder()
    {
      return Arrays.asList(new String[]{"location", "length"});
    }
  }
  /**
   * Function handles are looked up once at class load; every message send passes the receiver and
   * selector as the first two arguments, followed by the method's own arguments.
   */
  static Function FN_MSG_SEND = NativeLibrary.getInstance("objc").getFunction("objc_msgSend");
  static Function FN_GET_CLASS = NativeLibrary.getInstance("objc").getFunction("objc_getClass");
  static Function FN_SEL_REGISTER = NativeLibrary.getInstance("objc").getFunction("sel_registerName");

  static Pointer msgSend(Object... args)
  {
    // The result is read as a pointer-sized integer, and zero (nil) becomes Java null so callers
    // can test it with a plain null check.
    long raw =  FN_MSG_SEND.invokeLong(args);
    return raw == 0 ? null : new Pointer(raw);
  }

  static void msgSendVoid(Object... args)
  {
    FN_MSG_SEND.invoke(args);
  }

  // checkSpellingOfString:startingAt:language:wrap:inSpellDocumentWithTag:wordCount:
  static long[] msgSendRange(Object... args)
  {
    // JNA marshals the return value into NSRangeResult; a null result becomes {Long.MAX_VALUE, 0},
    // which isCorrect reads as no misspelled range.
    NSRangeResult r = (NSRangeResult) FN_MSG_SEND.invoke(NSRangeResult.class, args);
    if (r == null)
    {
      return new long[]{Long.MAX_VALUE, 0};
    }
    return new long[]{r.location.longValue(), r.length.longValue()};
  }

  interface CoreFoundation extends Library
  {
    /**
     * CoreFoundation binding used to read CFStrings and release the ones javaToNSString creates,
     * always with kCFStringEncodingUTF8.
     */
    CoreFoundation INSTANCE = Native.load("CoreFoundation", CoreFoundation.class);

    Pointer CFStringCreateWithCString(Pointer allocator, Pointer cString, int encoding);

    Pointer CFStringGetCStringPtr(Pointer cfString, int encoding);

    boolean CFStringGetCString(Pointer cfString, byte[] buffer, long bufferSize, int encoding);

    void CFRelease(Pointer cf);
  }

  private Pointer selSharedSpellChecker;
  private Pointer selCheckSpelling;
  private Pointer selGuesses;
  private Pointer selLearnWord;
  private Pointer selIgnoreWord;
  private Pointer selLanguage;
  private Pointer selSetLanguage;
  private Pointer selAvailableLanguages;
  private Pointer selCount;
  private Pointer selObjectAtIndex;
  private Pointer selStringWithUTF8;
  private Pointer selUTF8String;
  private Pointer selNSRangeValue;
  private Pointer selUniqueTag;
  private Pointer selSetAutoIdentify;

  private Pointer spellChecker;
  private Pointer nsStringClass;

  /**
   * volatile so that a write from one thread is seen by reads on another without locking.
   */
  private volatile String currentLocale = "";
  private volatile String previousLocale = "";
  private volatile boolean available = false;
  private volatile boolean disposed = false;
  private volatile boolean initialised = false;

  /**
   * Replaced as a whole by loadAvailableLanguages and scanned in order by resolveLanguage as the
   * last source of a matching locale.
   */
  private List<String> cachedAvailableLanguages = new ArrayList<>();

  private static final String TAG = "MacSpellChecker";

  /**
   * Tag 0 is passed to both checkSpelling and ignoreWord, so ignored words share one spell
   * document.
   */
  private static final long SPELL_DOC_TAG = 0L;

  private static final int kCFStringEncodingUTF8 = 0x08000100;

  private static Function FN_CF_STRING_CREATE;

  /**
   * Returns early once initialised. If sharedSpellChecker is nil, it returns before initialised is
   * set, so a later call tries again; an exception is logged and has the same effect.
   */
  public void initOnCurrentThread()
  {
    if (initialised)
    {
      return;
    }
    try
    {
      // Every sel field is null until this runs, so it must come before any msgSend below.
      internSelectors();
      nsStringClass = ObjC.INSTANCE.objc_getClass("NSString");
      Pointer spellCheckerClass = ObjC.INSTANCE.objc_getClass("NSSpellChecker");
      spellChecker = msgSend(spellCheckerClass, selSharedSpellChecker);
      if (spellChecker == null)
      {
        ClientSingleton.toLog(TAG, "NSSpellChecker sharedSpellChecker returned nil");
        return;
      }
      /// let macOS auto-detect language on a per-word basis
      msgSend(spellChecker, selSetAutoIdentify, new NativeLong(1));
      ClientSingleton.toLog(TAG, "automaticallyIdentifiesLanguages = true");

      String lang = nsStringToJava(msgSend(spellChecker, selLanguage));
      // available depends only on a non-empty language, so initialised can be true while every
      // query still returns its neutral answer.
      if (lang != null && !lang.isEmpty())
      {
        currentLocale = lang;
        available = true;
      }
      initialised = true;
      ClientSingleton.toLog(TAG, "initOnCurrentThread done, thread=" + Thread.currentThread().getName() + ", locale=" + currentLocale + ", available=" + available);
      loadAvailableLanguages();
    } catch (Exception e)
    {
      ClientSingleton.toLog(TAG, "initOnCurrentThread failed: " + e.getMessage());
    }
  }

  @Override
  public boolean isCorrect(String word)
  {
    // Disposed or unavailable checkers, null words and blank words all count as correct, so
    // callers never flag them.
    if (disposed || !available || word == null || word.isBlank())
    {
      return true;
    }
    try
    {
      long[] range = checkSpelling(word);
      long location = range[0];
      long length = range[1];
      // A word is correct when the misspelled range is empty or its location is Long.MAX_VALUE;
      // for "teh" a range of {0, 3} gives length 3 and location 0, so the result is false.
      return length == 0 || location == Long.MAX_VALUE;
    } catch (Exception e)
    {
      ClientSingleton.toLog(TAG, "isCorrect error: " + e.getMessage());
      return true; // treat as correct on error
    }
  }

  @Override
  public List<String> getSuggestions(String word)
  {
    List<String> result = new ArrayList<>();
    if (disposed || !available || word == null || word.isBlank())
    {
      return result;
    }
    try
    {
      Pointer nsWord = javaToNSString(word);
      Pointer nsLang = resolveLanguage(word);

      // The word range runs from location 0 with length word.length() in UTF-16 units, which is
      // how NSString counts. It is followed by the string, the resolved language (null when no
      // locale matches) and document tag 0.
      Pointer nsArray = msgSend(spellChecker, selGuesses, new NativeLong(0), new NativeLong(word.length()), nsWord, nsLang, new NativeLong(0));
      release(nsWord);
      release(nsLang);
      if (nsArray == null)
      {
        return result;
      }
      Pointer countPtr = msgSend(nsArray, selCount);
      // count comes back in the pointer-sized return register, so its raw address value is the
      // element count; nil gives 0.
      long count = countPtr == null ? 0 : Pointer.nativeValue(countPtr);
      // At most 10 suggestions are read, and items that fail to convert are skipped, so fewer may
      // be returned.
      long limit = Math.min(count, 10);
      for (long i = 0; i < limit; i++)
      {
        Pointer item = msgSend(nsArray, selObjectAtIndex, new NativeLong(i));
        String s = nsStringToJava(item);
        if (s != null) result.add(s);
      }
    } catch (Exception e)
    {
      ClientSingleton.toLog(TAG, "getSuggestions error: " + e.getMessage());
    }
    return result;
  }

  @Override
  public void addToUserDictionary(String word)
  {
    if (disposed || !available || word == null || word.isBlank())
    {
      return;
    }
    try
    {
      Pointer nsWord = javaToNSString(word);
      // Unlike ignoreWord, learnWord: takes no document tag.
      msgSend(spellChecker, selLearnWord, nsWord);
      release(nsWord);
    } catch (Exception e)
    {
      ClientSingleton.toLog(TAG, "addToUserDictionary error: " + e.getMessage());
    }
  }

  @Override
  public void ignoreWord(String word)
  {
    if (disposed || !available || word == null || word.isBlank())
    {
      return;
    }
    try
    {
      Pointer nsWord = javaToNSString(word);
      // The selector returns void, so msgSendVoid is used and no result is read.
      msgSendVoid(spellChecker, selIgnoreWord, nsWord, new NativeLong(SPELL_DOC_TAG));
      release(nsWord);
    } catch (Exception e)
    {
      ClientSingleton.toLog(TAG, "ignoreWord error: " + e.getMessage());
    }
  }

  @Override
  public boolean isAvailable()
  {
    // All three flags must hold; initialised alone is not enough, because available can stay false
    // after a successful init.
    return available && !disposed && initialised;
  }

  @Override
  public String getCurrentLocale()
  {
    return currentLocale;
  }

  @Override
  public void setCurrentLocale(String locale)
  {
    // Null, empty and unchanged locales are ignored, so previousLocale always holds the last
    // locale that differed from the current one.
    if (locale == null || locale.isEmpty() || locale.equals(currentLocale))
    {
      return;
    }
    if (disposed || spellChecker == null)
    {
      return;
    }
    // Keeps the old locale as a second choice: after a switch from "en" to "ru", resolveLanguage
    // still sends Latin words with "en".
    previousLocale = currentLocale;
    currentLocale = locale;
  }

  @Override
  public void dispose()
  {
    if (disposed)
    {
      return;
    }
    // Only the Java references are cleared. After this, every query returns its neutral answer and
    // setCurrentLocale returns without change.
    disposed = true;
    spellChecker = null;
    nsStringClass = null;
    ClientSingleton.toLog(TAG, "Disposed");
  }

  private long[] checkSpelling(String word)
  {
    Pointer nsWord = javaToNSString(word);
    // A word that cannot become a CFString is reported with the same range as an empty result, so
    // it counts as correct.
    if (nsWord == null)
    {
      return new long[]{Long.MAX_VALUE, 0};
    }
    Pointer nsLang = resolveLanguage(word);
    // Arguments follow the selector: string, startingAt 0, language (may be null), wrap 0,
    // document tag, and a null wordCount pointer so no count is written back.
    long[] range = msgSendRange(spellChecker, selCheckSpelling, nsWord, new NativeLong(0), nsLang, new NativeLong(0), new NativeLong(SPELL_DOC_TAG), Pointer.NULL);
    release(nsWord);
    release(nsLang);
    return range;
  }

  /**
   * Returns a new CFString that the caller must release, or null. Example: "привет" is CYRILLIC;
   * with current "en" (LATIN) and previous "ru", the third step returns "ru".
   */
  private Pointer resolveLanguage(String word)
  {
    Character.UnicodeScript wordScript = dominantScript(word);
    // Script-less word (punctuation, digits) - use the current locale if set
    if (wordScript == Character.UnicodeScript.COMMON)
    {
      return currentLocale.isEmpty() ? null : javaToNSString(currentLocale);
    }
    // Current locale covers this word
    if (!currentLocale.isEmpty() && scriptOfLocale(currentLocale) == wordScript)
    {
      return javaToNSString(currentLocale);
    }
    // Fallback to locale before the last switch
    if (!previousLocale.isEmpty() && scriptOfLocale(previousLocale) == wordScript)
    {
      return javaToNSString(previousLocale);
    }
    // Scan available macOS dictionaries for a locale that covers this script
    for (String lang : cachedAvailableLanguages)
    {
      if (scriptOfLocale(lang) == wordScript)
      {
        return javaToNSString(lang);
      }
    }
    return null; // no locale matches this script
  }

  /**
   * Returns the first non-COMMON/INHERITED/UNKNOWN script found in {@code word},
   * or COMMON if there is none.
   */
  private static Character.UnicodeScript dominantScript(String word)
  {
    // Advancing by code point keeps surrogate pairs together, so scripts outside the BMP are
    // classified correctly.
    for (int i = 0; i < word.length(); )
    {
      int cp = word.codePointAt(i);
      Character.UnicodeScript s = Character.UnicodeScript.of(cp);
      if (s != Character.UnicodeScript.COMMON && s != Character.UnicodeScript.INHERITED && s != Character.UnicodeScript.UNKNOWN)
      {
        return s;
      }
      i += Character.charCount(cp);
    }
    return Character.UnicodeScript.COMMON;
  }

  private static Character.UnicodeScript scriptOfLocale(String locale)
  {
    if (locale == null || locale.isEmpty())
    {
      return Character.UnicodeScript.COMMON;
    }
    try
    {
      // Underscores become hyphens so identifiers written like "en_US" parse as language tags.
      Locale jl = Locale.forLanguageTag(locale.replace('_', '-'));
      // The language name in its own language shows its script. For example, "ru" gives "русский"
      // (CYRILLIC) and "en" gives "English" (LATIN). An unknown tag yields its language code, which
      // maps to COMMON.
      String display = jl.getDisplayLanguage(jl);
      if (display == null || display.isEmpty() || display.equals(jl.getLanguage()))
      {
        return Character.UnicodeScript.COMMON;
      }
      return dominantScript(display);
    } catch (Exception e)
    {
      return Character.UnicodeScript.COMMON;
    }
  }

  /**
   * The selector strings must match the Objective-C method names exactly, colons included, or
   * messages sent with them will not match those methods.
   */
  private void internSelectors()
  {
    ObjC o = ObjC.INSTANCE;
    selSharedSpellChecker = o.sel_registerName("sharedSpellChecker");
    selCheckSpelling = o.sel_registerName("checkSpellingOfString:startingAt:language:wrap:inSpellDocumentWithTag:wordCount:");
    selGuesses = o.sel_registerName("guessesForWordRange:inString:language:inSpellDocumentWithTag:");
    selLearnWord = o.sel_registerName("learnWord:");
    selIgnoreWord = o.sel_registerName("ignoreWord:inSpellDocumentWithTag:");
    selLanguage = o.sel_registerName("language");
    selSetLanguage = o.sel_registerName("setLanguage:");
    selAvailableLanguages = o.sel_registerName("availableLanguages");
    selCount = o.sel_registerName("count");
    selObjectAtIndex = o.sel_registerName("objectAtIndex:");
    selStringWithUTF8 = o.sel_registerName("stringWithUTF8String:");
    selUTF8String = o.sel_registerName("UTF8String");
    selUniqueTag = o.sel_registerName("uniqueSpellDocumentTag");
    selSetAutoIdentify = o.sel_registerName("setAutomaticallyIdentifiesLanguages:");
  }

  private static Function getCFStringCreate()
  {
    if (FN_CF_STRING_CREATE == null)
    {
      // Looked up on first use and then reused for every later string conversion.
      FN_CF_STRING_CREATE = NativeLibrary.getInstance("CoreFoundation").getFunction("CFStringCreateWithCString");
    }
    return FN_CF_STRING_CREATE;
  }

  private Pointer javaToNSString(String s)
  {
    if (s == null) return null;
    // CFStringCreateWithCString reads a NUL-terminated C string, so the terminator is appended
    // before encoding; "ok" becomes 3 bytes.
    byte[] utf8 = (s + "\0").getBytes(StandardCharsets.UTF_8);
    Memory buf = new Memory(utf8.length);
    buf.write(0, utf8, 0, utf8.length);
    // A null allocator selects the default one. The returned CFString is owned by the caller and
    // must be passed to release.
    long raw = getCFStringCreate().invokeLong(new Object[]{null, buf, kCFStringEncodingUTF8});
    // The copy in native memory is zeroed once CoreFoundation has built its own string from it.
    buf.clear();
    return raw == 0 ? null : new Pointer(raw);
  }

  private String nsStringToJava(Pointer nsString)
  {
    if (nsString == null) return null;
    // The direct pointer may be null for some strings. In that case the text is copied into a
    // 1024-byte buffer, and CFStringGetCString fails, giving null, when the UTF-8 form with its
    // terminator does not fit.
    Pointer ptr = CoreFoundation.INSTANCE.CFStringGetCStringPtr(nsString, kCFStringEncodingUTF8);
    if (ptr != null)
    {
      return ptr.getString(0, "UTF-8");
    }
    byte[] buf = new byte[1024];
    boolean ok = CoreFoundation.INSTANCE.CFStringGetCString(nsString, buf, buf.length, kCFStringEncodingUTF8);
    if (!ok) return null;
    // Removes the NUL padding from the unused part of the buffer, then trims surrounding
    // whitespace.
    return new String(buf, StandardCharsets.UTF_8).replace("\0", "").trim();
  }

  private static void release(Pointer p)
  {
    // Null pointers are skipped, since CFRelease requires a non-null object.
    if (p != null) CoreFoundation.INSTANCE.CFRelease(p);
  }

  private long nativeInt(Pointer p)
  {
    // Reads a pointer-sized integer return from msgSend; nil counts as 0.
    return p == null ? 0 : Pointer.nativeValue(p);
  }

  private void loadAvailableLanguages()
  {
    try
    {
      Pointer nsArray = msgSend(spellChecker, selAvailableLanguages);
      if (nsArray == null)
      {
        return;
      }
      long count = nativeInt(msgSend(nsArray, selCount));
      List<String> langs = new ArrayList<>();
      for (long i = 0; i < count; i++)
      {
        Pointer item = msgSend(nsArray, selObjectAtIndex, new NativeLong(i));
        String s = nsStringToJava(item);
        if (s != null)
        {
          langs.add(s);
        }
      }
      // The cache is replaced only after the whole array has been read, so a failure keeps the
      // previous list.
      cachedAvailableLanguages = langs;
      ClientSingleton.toLog(TAG, "macOS available languages (" + count + "): " + langs);
    } catch (Exception e)
    {
      ClientSingleton.toLog(TAG, "loadAvailableLanguages: " + e.getMessage());
    }
  }

  interface ObjC extends Library
  {
    /**
     * Objective-C runtime binding for looking up classes and selectors by name.
     */
    ObjC INSTANCE = Native.load("objc", ObjC.class);

    Pointer objc_getClass(String name);

    Pointer sel_registerName(String name);
  }
}
