package net.calrora.client.utils.spellcheck;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.COM.COMUtils;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.calrora.client.connector.ClientSingleton;

/**
 * Implementacja {@link NativeSpellChecker} przez Windows Spell Checking API
 * (ISpellCheckerFactory COM).
 *
 * COM jest inicjalizowany dla wątku wywołującego {@link #initOnCurrentThread()}.
 *
 * Cache checkerów: jeden wpis per lokal, wypełniany w {@link #initOnCurrentThread()}
 * i uzupełniany przez {@link #getCheckerForLocale(String)}.
 * {@link #resolveLocale(String)} wybiera właściwy lokal dla danego słowa po dominującym
 * Unicode script: aktualny lokal → poprzedni lokal → cache → currentLocale.
 */
public class WindowsSpellChecker implements NativeSpellChecker {

	private static final String TAG = "WindowsSpellChecker";

	private static final Guid.CLSID CLSID_SPELL_CHECKER_FACTORY =
			new Guid.CLSID("{7AB36653-1796-484B-BDFA-E74F1DB7C1DC}");
	private static final Guid.GUID IID_SPELL_CHECKER_FACTORY =
			new Guid.GUID("{8E018A9D-2415-4677-BF08-794EA61F94BB}");

	private static final int S_OK = 0;
	private static final int S_FALSE = 1;

	// Indeksy vtable: IUnknown zajmuje 0-2 (2=Release), metody interfejsów od 3
	private static final int FACTORY_GET_SUPPORTED_LANGUAGES = 3;
	private static final int FACTORY_IS_SUPPORTED = 4;
	private static final int FACTORY_CREATE_SPELL_CHECKER = 5;
	private static final int CHECKER_CHECK = 4;
	private static final int CHECKER_SUGGEST = 5;
	private static final int CHECKER_ADD = 6;
	private static final int CHECKER_IGNORE = 7;
	private static final int ENUM_SPELLING_ERROR_NEXT = 3;
	private static final int SPELLING_ERROR_GET_CORRECTIVE_ACTION = 5;
	private static final int ENUM_STRING_NEXT = 3;
	private static final int IUNKNOWN_RELEASE = 2;

	private Pointer factoryPtr;

	private volatile String currentLocale = "";

	private volatile String previousLocale = "";
	private volatile boolean available = false;
	private volatile boolean disposed = false;
	private volatile boolean initialised = false;
	private boolean comInitializedByUs = false;

	// Jeden wpis per lokal.
	// resolveLocale() wybiera lokal per slowo po dominującym skrypcie Unicode.
	private final Map<String, Pointer> checkerCache = new ConcurrentHashMap<>();

	// ---------- Public API ----------

	public void initOnCurrentThread() {
		// initialised is set only at the end of the try block, so after a failure a later call
		// runs the whole setup again.
		if (initialised) return;
		try {
			initCom();
			factoryPtr = createFactory();
			logSupportedLanguages();

			// Tworzy checkery dla wszystkich obsługiwanych lokali
			warmUpCheckerCache();

			// Inicjuj currentLocale z WindowsLanguageDetector (BCP-47)
			// Bez tego currentLocale zostaje "" i wszystkie metody return true
			String detected = WindowsLanguageDetector.getBcp47();
			// If detection yields nothing, currentLocale stays empty and available stays false
			// until setCurrentLocale succeeds.
			if (!detected.isEmpty()) {
				setCurrentLocale(detected);
			}

			initialised = true;
			ClientSingleton.toLog(TAG, "initOnCurrentThread done, thread="
					+ Thread.currentThread().getName()
					+ ", locale=" + currentLocale
					+ ", available=" + available);
		} catch (Exception e) {
			ClientSingleton.toLog(TAG, "initOnCurrentThread failed: " + e.getMessage());
		}
	}

	@Override
	public boolean isCorrect(String word) {
		// An unavailable checker or an empty word is reported as correct, so nothing gets marked.
		if (disposed || !available || word == null || word.isBlank()) return true;

		// Słowa łączące litery i cyfry są zawsze oznaczane jako błędne
		boolean hasLetters = word.chars().anyMatch(Character::isLetter);
		boolean hasDigits  = word.chars().anyMatch(Character::isDigit);
		// For example "abc1" is rejected here without calling the native checker.
		if (hasLetters && hasDigits) return false;

		try {
			String locale = resolveLocale(word);
			Pointer checker = getCheckerForLocale(locale);
			if (checker == null) return true;
			PointerByReference ppEnum = new PointerByReference();
			WinNT.HRESULT hr = vtableCall(checker, CHECKER_CHECK,
					new WString(word), ppEnum);
			// Any failure from Check is treated as a correct word.
			if (hr.intValue() != S_OK) {
				ClientSingleton.toLog(TAG, "Check hr=0x" + Integer.toHexString(hr.intValue())
						+ " word=" + word);
				return true;
			}
			Pointer enumErr = ppEnum.getValue();
			try {
				return !enumHasErrors(enumErr);
			} finally {
				// The enumerator is released even if reading it throws.
				release(enumErr);
			}
		} catch (Exception e) {
			ClientSingleton.toLog(TAG, "isCorrect error: " + e.getMessage());
			return true;
		}
	}

	@Override
	public List<String> getSuggestions(String word) {
		List<String> result = new ArrayList<>();
		if (disposed || !available || word == null || word.isBlank()) return result;
		try {
			// Sugestie używają currentLocale, nie resolveLocale().
			Pointer checker = getCheckerForLocale(currentLocale);
			if (checker == null) return result;
			PointerByReference ppEnum = new PointerByReference();
			WinNT.HRESULT hr = vtableCall(checker, CHECKER_SUGGEST,
					new WString(word), ppEnum);
			if (hr.intValue() != S_OK) return result;
			Pointer enumStr = ppEnum.getValue();
			try {
				drainEnumString(enumStr, result);
			} finally {
				release(enumStr);
			}
		} catch (Exception e) {
			ClientSingleton.toLog(TAG, "getSuggestions error: " + e.getMessage());
		}
		return result;
	}

	@Override
	public void addToUserDictionary(String word) {
		if (disposed || !available || word == null) return;
		try {
			// Dodaj do checkera dla lokalu z resolveLocale — tego samego co w isCorrect
			Pointer checker = getCheckerForLocale(resolveLocale(word));
			if (checker != null) vtableCall(checker, CHECKER_ADD, new WString(word));
		} catch (Exception e) {
			ClientSingleton.toLog(TAG, "addToUserDictionary: " + e.getMessage());
		}
	}

	@Override
	public void ignoreWord(String word) {
		if (disposed || !available || word == null) return;
		try {
			Pointer checker = getCheckerForLocale(resolveLocale(word));
			if (checker != null) vtableCall(checker, CHECKER_IGNORE, new WString(word));
		} catch (Exception e) {
			ClientSingleton.toLog(TAG, "ignoreWord: " + e.getMessage());
		}
	}

	@Override
	public boolean isAvailable() {
		return available && !disposed && initialised;
	}

	@Override
	public String getCurrentLocale() {
		return currentLocale;
	}

	@Override
	public void setCurrentLocale(String locale) {
		if (locale == null || locale.isEmpty() || locale.equals(currentLocale)) return;
		if (disposed || factoryPtr== null) return;

		// Sprawdź czy Windows obsługuje ten lokal (ISpellCheckerFactory::IsSupported).
		// Jeśli nie — tylko log; available=false tylko gdy nie ma aktywnego lokalu ("").
		if (isLocaleSupported(locale)) {
			// previousLocale changes only when the switch succeeds. A rejected locale keeps both
			// values as they were.
			previousLocale = currentLocale;
			currentLocale = locale;
			checkerCache.computeIfAbsent(locale, this::createChecker);
			available = true;
			ClientSingleton.toLog(TAG, "Locale set: " + locale + " prev=" + previousLocale);
		} else {
			ClientSingleton.toLog(TAG, "Locale not supported by Windows: " + locale
					+ " (language pack not installed)");
			// A rejected locale keeps the earlier active locale working. Availability is lost only
			// if no locale was ever set.
			if (currentLocale.isEmpty()) {
				available = false;
			}
		}
	}

	@Override
	public void dispose() {
		if (disposed) return;
		disposed = true;
		// Checkers are released before the factory, and COM is uninitialised last.
		checkerCache.values().forEach(this::release);
		checkerCache.clear();
		release(factoryPtr);
		factoryPtr = null;
		if (comInitializedByUs) Ole32.INSTANCE.CoUninitialize();
		ClientSingleton.toLog(TAG, "Disposed");
	}

	// ---------- Locale strategy ----------

	/**
	 * Wybiera właściwy lokal dla danego słowa.
	 *
	 * Priorytet:
	 * 1. Aktualny lokal — jeśli skrypt słowa zgadza się z currentLocale
	 * 2. Poprzedni lokal — jeśli skrypt zgadza się z previousLocale
	 * 3. Pierwszy lokal z cache którego skrypt zgadza się ze słowem
	 * 4. Fallback: currentLocale
	 */
	private String resolveLocale(String word) {
		Character.UnicodeScript wordScript = dominantScript(word);
		// Words with no letter script (digits, punctuation) are checked with currentLocale.
		if (wordScript == Character.UnicodeScript.COMMON) return currentLocale;

		// 1. Aktualny lokal
		if (!currentLocale.isEmpty() && scriptOfLocale(currentLocale) == wordScript)
			return currentLocale;

		// 2. Poprzedni lokal — slowo z innego języka
		if (!previousLocale.isEmpty() && scriptOfLocale(previousLocale) == wordScript)
			return previousLocale;

		// 3. Dowolny lokal z cache — wybierz pierwszy o zgodnym skrypcie
		for (String lang : checkerCache.keySet()) {
			// ConcurrentHashMap has no defined iteration order. When several cached locales share
			// a script, such as two Latin ones, any one of them may be picked.
			if (scriptOfLocale(lang) == wordScript) return lang;
		}

		return currentLocale;
	}

	private static Character.UnicodeScript dominantScript(String word) {
		// Steps by code point, so characters outside the BMP (surrogate pairs) are read as one
		// character.
		for (int i = 0; i < word.length(); ) {
			int cp = word.codePointAt(i);
			Character.UnicodeScript s = Character.UnicodeScript.of(cp);
			if (s != Character.UnicodeScript.COMMON
					&& s != Character.UnicodeScript.INHERITED
					&& s != Character.UnicodeScript.UNKNOWN) {
				return s;
			}
			i += Character.charCount(cp);
		}
		return Character.UnicodeScript.COMMON;
	}

	/**
	 * Zwraca skrypt Unicode dominujący dla danego lokalu BCP-47.
	 * Używa {@link Locale#getDisplayLanguage(Locale)} żeby uzyskać nazwę języka
	 * w tym języku, potem {@link Character.UnicodeScript} żeby go rozpoznać.
	 */
	private static Character.UnicodeScript scriptOfLocale(String locale) {
		if (locale == null || locale.isEmpty()) return Character.UnicodeScript.COMMON;
		try {
			Locale jl = Locale.forLanguageTag(locale);
			// The language name is written in that language itself, e.g. "ru" gives a Cyrillic
			// name and therefore CYRILLIC. If the name equals the tag, the language is unknown to
			// Java and the result is COMMON.
			String display = jl.getDisplayLanguage(jl);
			if (display == null || display.isEmpty() || display.equals(locale))
				return Character.UnicodeScript.COMMON;
			return dominantScript(display);
		} catch (Exception e) {
			return Character.UnicodeScript.COMMON;
		}
	}

	// ---------- COM init ----------

	private void initCom() {
		// 2 = COINIT_APARTMENTTHREADED
		WinNT.HRESULT hr = Ole32.INSTANCE.CoInitializeEx(null, 2);
		// Set only on S_OK. Any other result, including S_FALSE, leaves it false, so dispose()
		// then skips CoUninitialize.
		if (hr.intValue() == S_OK) comInitializedByUs = true;
	}

	private Pointer createFactory() {
		PointerByReference ppv = new PointerByReference();
		// 1 = CLSCTX_INPROC_SERVER
		WinNT.HRESULT hr = Ole32.INSTANCE.CoCreateInstance(
				CLSID_SPELL_CHECKER_FACTORY, null,
				1,
				IID_SPELL_CHECKER_FACTORY, ppv);
		COMUtils.checkRC(hr);
		return ppv.getValue();
	}

	// ---------- COM helpers ----------

	private WinNT.HRESULT vtableCall(Pointer comObj, int idx, Object... args) {
		Pointer vtable = comObj.getPointer(0);
		// Each vtable slot is one pointer wide, so slot 5 on a 64-bit process sits at byte offset
		// 5 * 8 = 40.
		Pointer fn = vtable.getPointer((long) idx * Native.POINTER_SIZE);
		Function function = Function.getFunction(fn);
		Object[] callArgs = new Object[args.length + 1];
		// COM methods take the interface pointer as their hidden first argument, so it is placed
		// ahead of the caller's arguments.
		callArgs[0] = comObj;
		System.arraycopy(args, 0, callArgs, 1, args.length);
		return new WinNT.HRESULT(function.invokeInt(callArgs));
	}

	// ---------- Factory helpers ----------

	/**
	 * ISpellCheckerFactory::IsSupported (vtable[4]).
	 * Zwraca true jeśli Windows ma zainstalowany language pack dla tego lokalu.
	 */
	private boolean isLocaleSupported(String locale) {
		try {
			com.sun.jna.ptr.IntByReference supported = new com.sun.jna.ptr.IntByReference(0);
			WinNT.HRESULT hr = vtableCall(factoryPtr, FACTORY_IS_SUPPORTED,
					new WString(locale), supported);
			// IsSupported writes a BOOL, and any nonzero value means supported.
			return hr.intValue() == S_OK && supported.getValue() != 0;
		} catch (Exception e) {
			return false;
		}
	}

	private Pointer createChecker(String locale) {
		PointerByReference ppChecker = new PointerByReference();
		WinNT.HRESULT hr = vtableCall(factoryPtr, FACTORY_CREATE_SPELL_CHECKER,
				new WString(locale), ppChecker);
		// Throws on failure. Inside computeIfAbsent this leaves no cache entry, so the next lookup
		// tries again.
		COMUtils.checkRC(hr);
		return ppChecker.getValue();
	}

	/** Zwraca checker dla lokalu — tworzy jeśli nie ma w cache. */
	private Pointer getCheckerForLocale(String locale) {
		if (locale == null || locale.isEmpty()) return null;
		// Creates at most one checker per locale; later calls reuse the cached pointer.
		return checkerCache.computeIfAbsent(locale, this::createChecker);
	}

	// ---------- Enum helpers ----------

	private boolean enumHasErrors(Pointer enumErr) {
		PointerByReference ppError = new PointerByReference();
		WinNT.HRESULT hr = vtableCall(enumErr, ENUM_SPELLING_ERROR_NEXT, ppError);
		// S_FALSE means the enumerator is empty: the word has no spelling error.
		if (hr.intValue() == S_FALSE) return false;
		if (hr.intValue() != S_OK) return false;
		Pointer spellingError = ppError.getValue();
		try {
			IntByReference action = new IntByReference();
			vtableCall(spellingError, SPELLING_ERROR_GET_CORRECTIVE_ACTION, action);
			// Only the first reported error is inspected. An error whose corrective action is none
			// still counts as correct.
			return action.getValue() != CORRECTIVE_ACTION_NONE;
		} finally {
			release(spellingError);
		}
	}

	private static final int CORRECTIVE_ACTION_NONE = 0;

	private void drainEnumString(Pointer enumStr, List<String> out) {
		PointerByReference ppStr = new PointerByReference();
		IntByReference fetched = new IntByReference(0);
		while (true) {
			// Asks for one string per call. The results go into ppStr and the fetched count.
			WinNT.HRESULT hr = vtableCall(enumStr, ENUM_STRING_NEXT, 1, ppStr, fetched);
			// The loop ends on any result other than S_OK, or when nothing was fetched.
			if (hr.intValue() != S_OK || fetched.getValue() == 0) break;
			Pointer strPtr = ppStr.getValue();
			if (strPtr != null) {
				out.add(strPtr.getWideString(0));
				// Each string is allocated by COM for the caller, so it is copied into a Java
				// string first and then freed with CoTaskMemFree.
				Ole32.INSTANCE.CoTaskMemFree(strPtr);
			}
		}
	}

	private void logSupportedLanguages() {
		try {
			PointerByReference ppEnum = new PointerByReference();
			WinNT.HRESULT hr = vtableCall(factoryPtr, FACTORY_GET_SUPPORTED_LANGUAGES, ppEnum);
			if (hr.intValue() != S_OK) {
				ClientSingleton.toLog(TAG, "get_SupportedLanguages hr=0x"
						+ Integer.toHexString(hr.intValue()));
				return;
			}
			Pointer enumStr = ppEnum.getValue();
			try {
				List<String> locales = new ArrayList<>();
				drainEnumString(enumStr, locales);
				ClientSingleton.toLog(TAG, "Windows supported locales ("
						+ locales.size() + "): " + locales);
			} finally {
				release(enumStr);
			}
		} catch (Exception e) {
			ClientSingleton.toLog(TAG, "logSupportedLanguages: " + e.getMessage());
		}
	}

	// ---------- Cache warm-up ----------

	/**
	 * Tworzy checkery dla wszystkich lokali zwracanych przez Windows
	 * (get_SupportedLanguages). Wywoływane w initOnCurrentThread() po utworzeniu fabryki.
	 */
	private void warmUpCheckerCache() {
		try {
			PointerByReference ppEnum = new PointerByReference();
			WinNT.HRESULT hr = vtableCall(factoryPtr, FACTORY_GET_SUPPORTED_LANGUAGES, ppEnum);
			if (hr.intValue() != S_OK) return;
			Pointer enumStr = ppEnum.getValue();
			try {
				List<String> locales = new ArrayList<>();
				drainEnumString(enumStr, locales);
				for (String locale : locales) {
					getCheckerForLocale(locale);
				}
			} finally {
				release(enumStr);
			}
		} catch (Exception e) {
			ClientSingleton.toLog(TAG, "warmUpCheckerCache error: " + e.getMessage());
		}
	}

	/**
	 * Accepts null and swallows errors, so cleanup in finally blocks and in dispose() never
	 * throws.
	 */
	private void release(Pointer comObj) {
		if (comObj == null) return;
		try {
			vtableCall(comObj, IUNKNOWN_RELEASE);
		} catch (Exception e) {
			// silently ignore
		}
	}
}
