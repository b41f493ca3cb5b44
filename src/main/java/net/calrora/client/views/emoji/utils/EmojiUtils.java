/*
 * Loads emoji metadata from JSON into two static stores and uses them to find, locate or blank out
 * emoji in text. The stores are a set of known emoji codes (lowercase hex code points, with
 * multi-point sequences joined by "-") and a map from category to EmojiClass lists. readEmojiJson
 * is the entry point: if user.dir/bin/emojis.jar exists, the external JSON is parsed on a pool
 * thread and the saved recent list is loaded afterwards; otherwise the bundled JSON is parsed.
 * Queries made before that background load finishes see empty or partial stores. addToUsedCategory
 * adds to the recent list, and saveUsedEmojis writes that list asynchronously to a file under the
 * user's home directory.
 */
package net.calrora.client.views.emoji.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

public class EmojiUtils {
    /**
     * Used both as the category key in mCategories and as the tab name that getEmojisList leaves
     * unfiltered.
     */
    public final static String TAB_USED = "recent";
    public final static String USED_FILE_NAME = "used_emojis";

    public static final String KEY_CATEGORY = "category";
    public static final String KEY_NAME = "name";
    public static final String KEY_SHORTNAME = "shortname";
    public static final String KEY_ASCII = "ascii";
    public static final String KEY_KEYWORDS = "keywords";
    public static final String KEY_ORDER = "order";
    public static final String KEY_HUMAN_FORM = "humanform";
    public static final String KEY_DIVERSITY = "diversity";

    public static final String KEY_DIVERSITY_CHILDREN = "diversity_children";
    public static final String KEY_DIVERSITY_PARENT = "diversity_parent";
    public static final String KEY_CODE_POINT = "code_points";

    /**
     * Set by checkExternalEmoji. It chooses which JSON is parsed and turns on sequence merging in
     * containsEmojiAt and diversity filtering in getEmojisList.
     */
    private static boolean isHasExternalEmoji = false;

    /**
     * Filled on a pool thread by readEmojiJson or parseEmojisJson. Every lookup in this class
     * compares Integer.toHexString output against it, so keys have no leading zeros and are
     * lowercase, e.g. U+1F600 gives "1f600".
     */
    private static final Set<String> EMOJI_WITH_IMAGE_HASH_SET = new HashSet<>();
	private static final Map<String, List<EmojiClass>> mCategories = new HashMap<>();

	private static String toHexStr(char c){
		return Integer.toHexString(c);
	}

	private static String toHexStr(int c){
		return Integer.toHexString(c);
	}

	/**
	 * Checks code points one at a time, so a sequence only matches through its individual points.
	 * Gives false for an empty string.
	 */
	public static boolean containsEmoji(String s) {
		boolean bRet=false;
		int cpCnt = s.codePointCount(0, s.length());
		for (int q = 0; q < cpCnt; q++) {
			int i1 = s.offsetByCodePoints(0, q);
			int codepoint = s.codePointAt(i1);
			if (EMOJI_WITH_IMAGE_HASH_SET.contains(toHexStr(codepoint))) {
				bRet = true;
				break;
			}

		}
		return bRet;
	}

	public static boolean isContainsEmoji(String s) {
		boolean bRet = false;

		int cpCnt = s.codePointCount(0, s.length());
		// An empty string returns false without running the scan.
		bRet = cpCnt > 0 && containsEmoji(s);

		return bRet;
	}

	/**
	 * Keys are code point positions, not char indexes; values are the hex codes. For example, in
	 * "a" followed by U+1F600, the result is {1:"1f600"}.
	 */
	public static TreeMap<Integer, String> containsEmojiAt(String s) {
		TreeMap<Integer, String> indexes = new TreeMap<>();

		int cpCnt = s.codePointCount(0, s.length());
		for (int i1 = 0; i1 < cpCnt; i1++) {
			int i = s.offsetByCodePoints(0, i1);
			int codepoint = s.codePointAt(i);
			if (EMOJI_WITH_IMAGE_HASH_SET.contains(toHexStr(codepoint))) {
				indexes.put(i1, toHexStr(codepoint));
			}
		}
		// Merging needs at least two hits, and only the external set holds "-"-joined sequence
		// keys.
		if (isHasExternalEmoji()) {
			if (indexes.size() > 1) {
				modifyIfFindGenderEmoji(s, indexes);
			}
		}

		return indexes;
	}



	// Joins adjacent code points into one "-"-separated sequence when that sequence is a known emoji,
	// then shifts the remaining keys to close the gaps left by the merged entries.
	private static void modifyIfFindGenderEmoji(String s, TreeMap<Integer, String> indexes) {
		// The walk starts at the first hit: code holds the sequence being built, and s_cnt is the
		// key it will be stored back under.
		int startIndex = indexes.firstKey() + 1;
		String oldCode = indexes.get(indexes.firstKey());
		int s_cnt = indexes.firstKey();
		String code = oldCode;
		for (int index = startIndex; index < s.length(); index++) {
			String testCode = indexes.get(index);
			oldCode = code;
			if (testCode!=null){
				// The next hit is appended with "-". If the joined string is a known emoji, that
				// follower becomes an empty placeholder.
				code = code == null ? "" : code + "-";
				code += testCode;
				if (EMOJI_WITH_IMAGE_HASH_SET.contains(code)) {
					indexes.put(index, "");
				} else {
					// The extension is not a known emoji, so the built sequence is written back at
					// its start key and a new sequence starts at this index.
					if (oldCode != null) {
						indexes.put(s_cnt, oldCode);

						code = testCode;
						s_cnt = index;
					}
				}
			}else {
				// A position with no hit ends the current sequence, which is written back at its
				// start key.
				if(oldCode != null){
					indexes.put(s_cnt, oldCode);
					code = null;
				}
				s_cnt = index;
			}
		}
		// A merged sequence keeps the first key and its followers hold "". Each kept entry after a
		// run of "" is moved left by the count of all "" entries before it, so later keys count each sequence as
		// one position. For example, {0:"a-b", 1:"", 4:"c"} becomes {0:"a-b", 3:"c"}.
		List<Pair<Integer, Integer>> modifiers = new ArrayList<>();
		int counter = 0;
		for (Integer ss_cnt : indexes.keySet()) {
			String value = indexes.get(ss_cnt);
			if (value.isEmpty()) {
				counter++;
			} else if (counter != 0) {
				modifiers.add(new Pair<>(ss_cnt, counter));
			}
		}
		for (Pair<Integer, Integer> modif : modifiers) {
			int index = modif.getKey() - modif.getValue();
			// Entries whose shifted key would be 0 or lower keep their old key.
			if (index > 0) {
				String value = indexes.remove(modif.getKey());
				indexes.put(index, value);
			}
		}
		// Drops the placeholders that are left, so only the start keys of merged sequences remain.
		indexes.values().removeIf(String::isEmpty);
	}

	public static String removeEmoji(String s) {
		StringBuilder sb = new StringBuilder();
		int cpCnt = s.codePointCount(0, s.length());
		for (int q = 0; q < cpCnt; q++) {
			int i1 = s.offsetByCodePoints(0, q);
			int codepoint = s.codePointAt(i1);
			// Each matched code point becomes a single space, so the code point count stays the
			// same.
			if (!EMOJI_WITH_IMAGE_HASH_SET.contains(toHexStr(codepoint))) {
				sb.append(Character.toChars(codepoint));
			} else
				sb.append(" ");
		}
		// Removes one trailing newline, if there is one.
		if (sb.length() > 0 && String.valueOf(sb.charAt(sb.length() - 1)).equals("\n")) {
			sb = sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	public static EmojiClass getEmojiClass(String emoCode) {
		AtomicReference<EmojiClass> emojiClass = new AtomicReference<>();
		// Searches every category, including the recent tab. When more than one list holds the
		// code, the one the HashMap visits last wins, so which instance is returned is not fixed.
		// Returns null when no list holds the code.
		mCategories.values().forEach(
				emojiClasses -> emojiClasses.stream().
						filter(item -> item.getEmojiCode().equals(emoCode)).findAny().
						ifPresent(emojiClass::set)
		);
		return emojiClass.get();
	}

    public static List<EmojiClass> getEmojisList(String category) {
        // With no filter, the stored list itself is returned, so changes the caller makes to it
        // change mCategories. An unknown category gives a new empty list.
        List<EmojiClass> list = mCategories.get(category);
        if (list == null) {
            list = new ArrayList<>();
        }
        if (isHasExternalEmoji() && !EmojiUtils.TAB_USED.equals(category)) {
            // Builds a new list without diversity variants, sorted by EmojiClass's natural
            // ordering.
            list = list.stream()
                    .filter(emojiClass -> !emojiClass.isHasDiversity())
                    .sorted().collect(Collectors.toList());
        }
        return list;
    }

    public static void readEmojiJson() {
        // Runs first and sets the flag synchronously, even though the external parse it schedules
        // may not have finished yet.
        checkExternalEmoji();
        if (!isHasExternalEmoji()){
            MyThreadPoolManager.getInstance().execute(() -> {
                ClientSingleton.toLog("EmojiUtils", "readEmojiJson() ");
                StringBuilder stringBuffer = new StringBuilder();
                try (InputStream in = ClientSingleton.class.getResourceAsStream("/emoji/emoji.json");
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in));) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuffer.append(line);
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                if (!stringBuffer.toString().isEmpty()) {
                    try {
                        JSONObject jsonObject = new JSONObject(stringBuffer.toString());
                        Map<String, HashMap> map = jsonObject.getMap();

                        ClientSingleton.toLog("EmojiUtils", "readEmojiJson() map=" + map.size());

                        map.forEach((key, value) -> {
                            // Each key is added to the set, even when its entry is left out of the
                            // category lists below.
                            EMOJI_WITH_IMAGE_HASH_SET.add(key);
                            String category = (String) value.get(EmojiUtils.KEY_CATEGORY);
                            ArrayList keywords = (ArrayList) value.get(EmojiUtils.KEY_KEYWORDS);
                            List<EmojiClass> lCategories = mCategories.get(category);
                            if (lCategories == null) {
                                lCategories = new ArrayList<>();
                                // The category list is created even if no entry ends up being
                                // added to it.
                                mCategories.put(category, lCategories);
                            }
                            String name = (String) value.get(EmojiUtils.KEY_NAME);
                            // Names containing ":" are not added to any category list.
                            if (!name.contains(":")) {
                                String shortName = (String) value.get(EmojiUtils.KEY_SHORTNAME);
                                ArrayList ascii = new ArrayList<>();
                                // A missing ascii value leaves an empty list instead of null.
                                if (value.get(EmojiUtils.KEY_ASCII) != null)
                                    ascii = (ArrayList) value.get(EmojiUtils.KEY_ASCII);
                                EmojiClass emojiClass = new EmojiClass(category, key, name, shortName, ascii, keywords);
                                lCategories.add(emojiClass);
                            }
                        });
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                } else {
                    ClientSingleton.toLog("EmojiUtils", "empty");
                }
            });
        }
	}

	private static void convertExtEmojiJson() {
		MyThreadPoolManager.getInstance().execute(() -> {
			ClientSingleton.toLog("EmojiUtils", "convertTestEmojiJson() 0 ");
			StringBuilder stringBuffer = new StringBuilder();
			// Read from the classpath. The lines are joined without separators, which does not
			// matter to the JSON parser.
			try (InputStream in = ClientSingleton.class.getResourceAsStream("/emoji/ext/emoji.json");
			     BufferedReader reader = new BufferedReader(new InputStreamReader(in));) {
				String line;
				while ((line = reader.readLine()) != null) {
					stringBuffer.append(line);
				}
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
			parseEmojisJson(stringBuffer, false);
			// Runs on the same pool thread after the parse, so the recent entries are added after
			// the main set has been rebuilt.
			getUsedEmojis();
		});
	}

	private static void parseEmojisJson(StringBuilder stringBuffer, boolean isUsedCategory) {
		if (!stringBuffer.toString().isEmpty()) {
			try {

				JSONObject jsonObject = new JSONObject(stringBuffer.toString());
				Map<String, HashMap> map = jsonObject.getMap();

				// A main load replaces the set. A recent load leaves it unchanged and puts every
				// entry under TAB_USED.
				if (!isUsedCategory) EMOJI_WITH_IMAGE_HASH_SET.clear();

				map.forEach((key, value) -> {
					if (!isUsedCategory) EMOJI_WITH_IMAGE_HASH_SET.add(key);
					String category = isUsedCategory ? EmojiUtils.TAB_USED : (String) value.get(EmojiUtils.KEY_CATEGORY);

					// Each entry must have integer order and humanform values and a code_points
					// object. A missing or differently typed value throws an exception that the
					// JSONException catch does not handle, and this ends the task.
					int order = (int) value.get(EmojiUtils.KEY_ORDER);
					int humanity = (int) value.get(EmojiUtils.KEY_HUMAN_FORM);

					List<String> ascii = (List<String>) value.get(EmojiUtils.KEY_ASCII);
					List<String> keywords = (List<String>) value.get(EmojiUtils.KEY_KEYWORDS);


					Map cp = (Map) value.get(EmojiUtils.KEY_CODE_POINT);
					String diversity_parent = (String) cp.get(EmojiUtils.KEY_DIVERSITY_PARENT);
					List<String> diversity = new ArrayList<>();
					List<String> diversity_children = new ArrayList<>();
					// diversity and diversity_children are read only when diversity_children is present
					// and not JSON null. Otherwise they stay empty lists.
					if (value.containsKey(KEY_DIVERSITY_CHILDREN) && !value.get(KEY_DIVERSITY_CHILDREN).equals(JSONObject.NULL)) {
						diversity = (List<String>) value.get(EmojiUtils.KEY_DIVERSITY);
						diversity_children = (List<String>) value.get(EmojiUtils.KEY_DIVERSITY_CHILDREN);
					}


					List<EmojiClass> lCategories = mCategories.computeIfAbsent(category, k -> new ArrayList<>());
					EmojiClass emojiClass = new EmojiClass(key, category, humanity, order, ascii, keywords, diversity_parent, diversity, diversity_children);
					lCategories.add(emojiClass);
				});

				ClientSingleton.toLog("EmojiUtils", "convertTestEmojiJson() map=" + map.size());
				ClientSingleton.toLog("EmojiUtils", "convertTestEmojiJson() mCategories=" + mCategories.size());
				ClientSingleton.toLog("EmojiUtils", "convertTestEmojiJson() EMOJI_WITH_IMAGE_HASH_SET=" + EMOJI_WITH_IMAGE_HASH_SET.size());

			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		} else {
			ClientSingleton.toLog("EmojiUtils", "empty");
		}
	}

	private static void checkExternalEmoji() {

		String dirPath = System.getProperty("user.dir");
		String resourcesJarPath = dirPath + File.separator + "bin" + File.separator + "emojis.jar";
		File file = new File(resourcesJarPath);
		if (file.exists()) {
			convertExtEmojiJson();
			isHasExternalEmoji = true;
		}
		ClientSingleton.toLog("EmojiUtils", "convertTestEmojiJson() isHasExternalEmoji=" + isHasExternalEmoji);
	}

	public static boolean isHasExternalEmoji() {
		return isHasExternalEmoji;
	}

	public static void addToUsedCategory(EmojiClass emojiClass) {
		// Duplicates are detected by emoji code. A new entry is appended at the end and triggers a
		// save, while a repeat changes nothing.
		List<EmojiClass> lCategories = mCategories.computeIfAbsent(TAB_USED, k -> new ArrayList<>());
		Optional<EmojiClass> optional = lCategories.stream()
				.filter(item -> emojiClass.getEmojiCode().equals(item.getEmojiCode()))
				.findAny();
		if (optional.isEmpty()) {
			lCategories.add(emojiClass);
			saveUsedEmojis(lCategories);
		}
	}

	private static void getUsedEmojis() {
		StringBuilder stringBuffer = new StringBuilder();

		// A missing or unreadable file is treated the same as having nothing saved.
		try (FileReader fileReader = new FileReader(getFileName());
		     LineNumberReader reader = new LineNumberReader(fileReader)) {
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line);
			}
		} catch (IOException ioException) {
			// no saved file yet: nothing to load
		}
		if (!stringBuffer.toString().isEmpty()) {
			parseEmojisJson(stringBuffer, true);
		}
	}

	/**
	 * The task holds a copy of the recent list taken when this is called, and writes that copy.
	 */
	private static void saveUsedEmojis(List<EmojiClass> emojiClassList) {
		// The copy is taken here, on the calling thread, so changes made to the list later do not
		// reach this write.
		List<EmojiClass> usedList = new ArrayList<>(emojiClassList);
		MyThreadPoolManager.getInstance().execute(() -> {
			String fileName =
							   getFileName();
			File file = new File(fileName);
			boolean exists = file.exists();
			if (!exists) {
				try {
					exists = file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// The path is built from the same parts as getFileName, so this empties the
					// same file before it is written again.
					Files.newBufferedWriter(Path.of(ClientSingleton.getUserHomeDir(), "." + ClientSingleton.getInstance().getPackageName().toLowerCase(), USED_FILE_NAME), StandardOpenOption.TRUNCATE_EXISTING).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// If file creation fails, or the list is empty, nothing is written, so an empty list
			// leaves the file created or emptied but blank.
			if (exists && !usedList.isEmpty()) {
				JsonObjectBuilder model = Json.createObjectBuilder();
				for (EmojiClass emojiClass : usedList) {
					JsonObject jsonObject = emojiClass.getJson();
					// The object is keyed by emoji code, which is the key that parseEmojisJson
					// reads back when loading the recent list.
					model.add(emojiClass.getEmojiCode(), jsonObject);
				}
				try (PrintWriter prn = new PrintWriter(fileName)) {
					prn.println(model.build().toString());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static String getFileName() {
		// Gives <user home>/.<package name in lowercase>/used_emojis. The parent directory must
		// already exist for createNewFile to succeed.
		return ClientSingleton.getUserHomeDir() + File.separator + "." + ClientSingleton.getInstance().getPackageName().toLowerCase() + File.separator + USED_FILE_NAME;
	}
}
