/*
 * Keeps one process-wide map from a message key to width, height and last-write time, and persists
 * it as JSON-like text. Keys are the message id plus "_im", or "_lh" plus a line height. Each put
 * emits on a subject that is debounced on the io scheduler, so a burst of changes ends in one
 * save: the whole map is written to a temp file that then replaces the cache file. The file is
 * read once, in the constructor. Old entries are pruned only during a save, and only once the file
 * has grown large.
 */
package net.calrora.client.views.chat.utils;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.calrora.client.connector.ClientSingleton;

/**
 * Saves the size of the message in the cache in the form id: [w, h, timestamp] so it can be restored later.
 * The cache is persisted to disk shortly after the last change.
 */

public class MessageViewsSizeCache {

    /**
     * Eager singleton: the constructor, which reads the disk and starts the debounce, runs when
     * the class loads.
     */
    private static final MessageViewsSizeCache INSTANCE = new MessageViewsSizeCache();
    private static final int TTL_DAYS = 14;
    private static final String CACHE_FILE = "size_cache.json";

    private final Map<String, long[]> cache = new ConcurrentHashMap<>();
    private final File cacheFile;
    private final PublishSubject<String> pendingSubject = PublishSubject.create();

    private MessageViewsSizeCache() {

        cacheFile = ClientSingleton.getInstance().setCacheFile(CACHE_FILE);
        loadFromDisk();

        // Puts at 0 s, 1.5 s and 3 s cause one save at 5 s. Saves run on an io thread, so
        // saveToDisk is synchronized against flush.
        pendingSubject
                .debounce(2, TimeUnit.SECONDS, Schedulers.io())
                .subscribe(
                        ignored -> saveToDisk(),
                        error -> ClientSingleton.toLog("MessageViewsSizeCache", "save error: " + error)
                );
    }

    public static MessageViewsSizeCache getInstance() {
        return INSTANCE;
    }

    public void put(String messageId, int width, int height) {
        // For id "abc" the key is "abc_im", separate from any "abc_lh…" entries.
        cache.put(messageId + "_im", new long[]{width, height, System.currentTimeMillis()});
        pendingSubject.onNext(messageId);
    }

    public void put(String messageId, int width, int height, int lineHeight) {
        // For id "abc" and lineHeight 18 the key is "abc_lh18", so each line height keeps its own
        // size.
        cache.put(messageId + "_lh" + lineHeight, new long[]{width, height, System.currentTimeMillis()});
        pendingSubject.onNext(messageId);
    }

    public int[] get(String messageId) {
        long[] entry = cache.get(messageId + "_im");
        if (entry == null) return null;
        // Returns null on a miss. The stored timestamp is not returned.
        return new int[]{(int) entry[0], (int) entry[1]};
    }

    public int[] get(String messageId, int lineHeight) {
        long[] entry = cache.get(messageId + "_lh" + lineHeight);
        if (entry == null) return null;
        return new int[]{(int) entry[0], (int) entry[1]};
    }

    public void flush() {
        // Saves at once on the caller's thread, skipping the debounce delay.
        saveToDisk();
    }

    private synchronized void saveToDisk() {
        cleanOldEntries();
        // The temp file sits beside the cache file, so the rename stays in one directory.
        File tempFile = new File(cacheFile.getParentFile(), CACHE_FILE + ".tmp");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile))) {
            StringBuilder sb = new StringBuilder("{");
            // Each entry becomes "abc_im":[300,200,123], with a trailing comma.
            cache.forEach((k, v) ->
                    sb.append("\"").append(k)
                            .append("\":[")
                            .append(v[0]).append(",")
                            .append(v[1]).append(",")
                            .append(v[2])
                            .append("],")
            );
            // delete last comma if size()!=0
            if (sb.length() > 1) sb.setLength(sb.length() - 1);
            sb.append("}");
            bw.write(sb.toString());
            bw.flush();
        } catch (Exception e) {
            ClientSingleton.toLog("MessageViewsSizeCache", "saveToDisk write error: " + e);
            // On a write failure the previous cache file is left as it was.
            tempFile.delete();
            return;
        }

        // File.renameTo need not replace an existing target on every platform, so the old file is
        // removed first.
        if (cacheFile.exists()) cacheFile.delete();
        if (!tempFile.renameTo(cacheFile)) {
            ClientSingleton.toLog("MessageViewsSizeCache", "saveToDisk rename failed");
        } else {
            ClientSingleton.toLog("MessageViewsSizeCache", "cache size " +
                    cacheFile.length() + "B (" + (cacheFile.length() / 1024) + "KB)");
        }
    }

    private void loadFromDisk() {
        if (!cacheFile.exists()) return;
        if (!cacheFile.canRead()) {
            // Grants read permission to the owner only before retrying.
            boolean set = cacheFile.setReadable(true, true);
            if (!set || !cacheFile.canRead()) {
                ClientSingleton.toLog("MessageViewsSizeCache", "cannot read cache file: " + cacheFile.getAbsolutePath());
                return;
            }
        }
        try (BufferedReader br = new BufferedReader(new FileReader(cacheFile))) {
            // Joins all lines and strips the outer braces, leaving "k":[w,h,t],"k2":[…].
            String json = br.lines()
                    .collect(Collectors.joining())
                    .trim()
                    .replaceAll("^\\{|\\}$", "");

            if (json.isEmpty()) return;

            // Splits only at commas followed by a quote, so commas inside the arrays are kept.
            // "a":[1,2,3],"b":[4,5,6] yields two pairs.
            for (String pair : json.split(",(?=\")")) {
                String[] kv = pair.split(":\\[");
                // A pair without exactly one ":[" is skipped.
                if (kv.length != 2) continue;
                String key = kv[0].replaceAll("\"", "").trim();
                String[] vals = kv[1].replaceAll("\\]", "").split(",");
                // Fewer than three values or a bad number throws, which the catch below turns into
                // an empty cache.
                cache.put(key, new long[]{
                        Long.parseLong(vals[0].trim()),
                        Long.parseLong(vals[1].trim()),
                        Long.parseLong(vals[2].trim())
                });
            }
            ClientSingleton.toLog("MessageViewsSizeCache", "loaded " + cache.size() +
                    " entries cacheFile.length() = " + cacheFile.length());
        } catch (Exception e) {
            e.printStackTrace();
            ClientSingleton.toLog("MessageViewsSizeCache", "loadFromDisk error: " + e);
            // Discards entries parsed before the error, so the cache starts empty.
            cache.clear();
        }
    }

    private void cleanOldEntries() {
        // Pruning needs the file from the previous save to exceed 10 MB. Fourteen days is
        // 1,209,600,000 ms past an entry's timestamp.
        if (cacheFile.length() > 10 * 1024 * 1024) {
            long now = System.currentTimeMillis();
            int before = cache.size();
            cache.entrySet().removeIf(
                    e -> now - e.getValue()[2] > (long) TTL_DAYS * 24 * 60 * 60 * 1000
            );
            int removed = before - cache.size();
            ClientSingleton.toLog("MessageViewsSizeCache", "cleaned " + removed + " entries, left " + cache.size());
        }
    }

}
