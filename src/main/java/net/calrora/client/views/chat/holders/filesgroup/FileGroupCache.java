/*
 * Keeps an in-memory map from group id to an entry holding the group's file message ids, a
 * timestamp and an optional save path, and mirrors that map into a JSON file. The constructor
 * loads the file, drops entries older than seven days and only then subscribes the debounced
 * writer. put and setSavePath push the group id into a subject, so bursts of changes end in one
 * write, while removeGroup and flush write at once. get removes stale entries when they are read.
 * Saving writes a temporary file and moves it over the main one, and the JSON is built and parsed
 * by hand-written helpers.
 */
package net.calrora.client.views.chat.holders.filesgroup;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

public class FileGroupCache {

    /**
     * Mutable record for one group. The list constructors copy ids, so later changes to the
     * caller's list do not reach the cache.
     */
    public static class GroupEntry {
        public List<String> ids;
        public long ts;
        public String savePath;

        public GroupEntry() {}
        public GroupEntry(List<String> ids, long ts, String savePath) {
            this.ids = new ArrayList<>(ids);
            this.ts = ts;
            this.savePath = savePath;
        }
        public GroupEntry(List<String> ids, long ts) {
            this(ids, ts, null);
        }

        @Override
        public String toString() {
            return "GroupEntry{ids=" + ids + ", ts=" + ts + ", savePath='" + savePath + "'}";
        }
    }

    private static final String CACHE_FILE = "file_groups_cache.json";
    private static final String CACHE_FILE_TMP = "file_groups_cache.json.tmp";
    /**
     * Seven days in milliseconds: 7*24*60*60 = 604800 as an int, then times 1000L gives 604800000
     * as a long.
     */
    private static final long TTL_MS = 7 * 24 * 60 * 60 * 1000L;
    /**
     * 5 * 1024 * 1024 = 5242880 bytes. loadFromDisk deletes a larger file without reading it.
     */
    private static final long MAX_CACHE_FILE_BYTES = 5L * 1024 * 1024;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile FileGroupCache instance;

    private final File cacheFile;
    /**
     * Concurrent map, because callers change entries while saveToDisk iterates it on a pool
     * thread.
     */
    private final ConcurrentHashMap<String, GroupEntry> cache = new ConcurrentHashMap<>();
    /**
     * Each emission only marks that something changed. The group id itself is ignored by the
     * writer.
     */
    private final PublishSubject<String> pendingSubject = PublishSubject.create();

    public static FileGroupCache getInstance() {
        if (instance == null) {
            synchronized (FileGroupCache.class) {
                if (instance == null) {
                    instance = new FileGroupCache();
                }
            }
        }
        return instance;
    }

    /**
     * cacheFile must be set before loadFromDisk reads it. Eviction runs after loading so old
     * entries from disk are dropped.
     */
    private FileGroupCache() {
        this.cacheFile = ClientSingleton.getInstance().setCacheFile(CACHE_FILE);
        loadFromDisk();
        evictExpired();
        setupDebounceWriter();
    }



    /**
     * Сохраняет ID файлов группы и её время.
     */
    public void put(FileGroupInfo groupInfo) {
        // The ids keep the group's file order, and reconstruct rebuilds the group in this same
        // order.
        List<String> ids = new ArrayList<>();
        for (FileInfo fi : groupInfo.getFiles()) {
            ids.add(fi.getId());
        }

        // 🔥 Если entry уже есть — обновляем ids, ts, но savePath СОХРАНЯЕМ
        GroupEntry existing = cache.get(groupInfo.getGroupId());
        // A new entry replaces the old one, so the old savePath is carried over here or it would
        // be lost.
        if (existing != null) {
            cache.put(groupInfo.getGroupId(), new GroupEntry(ids, groupInfo.getTime(), existing.savePath));
        } else {
            cache.put(groupInfo.getGroupId(), new GroupEntry(ids, groupInfo.getTime()));
        }
        pendingSubject.onNext(groupInfo.getGroupId());
    }

    /**
     * Возвращает GroupEntry, или null, если записи нет или она устарела.
     */
    public GroupEntry get(String groupId) {
        GroupEntry entry = cache.get(groupId);
        if (entry == null) return null;
        // Expired entries are removed lazily. The removal reaches disk only when some later save
        // runs.
        if (isExpired(entry.ts)) {
            cache.remove(groupId);
            return null;
        }
        return entry;
    }

    public boolean contains(String groupId) {
        return get(groupId) != null;
    }

    /**
     * ВОССТАНАВЛИВАЕТ группу из сырых сообщений.
     */
    public FileGroupInfo reconstruct(String groupId, List<MessageInfo> rawMessages) {
        // Looks up the stored ids among the raw messages and skips ids that are not present.
        // Example: stored [a, b, c] with raw holding a and c gives a group [a, c]; with only a
        // present the result is null, because a group needs two files. If a raw id appears twice,
        // the later message wins.
        GroupEntry entry = get(groupId);
        if (entry == null || entry.ids == null || entry.ids.isEmpty()) {
            return null;
        }

        Map<String, FileInfo> lookup = new HashMap<>();
        for (MessageInfo msg : rawMessages) {
            if (msg instanceof FileInfo) {
                lookup.put(msg.getId(), (FileInfo) msg);
            }
        }

        List<FileInfo> resolved = new ArrayList<>();
        for (String id : entry.ids) {
            FileInfo fi = lookup.get(id);
            if (fi != null) {
                resolved.add(fi);
            }
        }

        if (resolved.size() < 2) {
            return null;
        }

        return new FileGroupInfo(resolved);
    }

    /**
     * Scans every entry and does not check expiry. If several groups hold the id, which one is
     * returned depends on the map's iteration order.
     */
    public String findGroupIdContaining(String messageId) {
        for (Map.Entry<String, GroupEntry> e : cache.entrySet()) {
            if (e.getValue().ids != null && e.getValue().ids.contains(messageId)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Writes straight away rather than through the debounce.
     */
    public void removeGroup(String groupId) {
        cache.remove(groupId);
        saveToDisk();
    }

    /** Возвращает сохранённый путь, или null */
    public String getSavePath(String groupId) {
        GroupEntry entry = get(groupId);
        return entry != null ? entry.savePath : null;
    }

    /** Сохраняет путь и планирует запись */
    public void setSavePath(String groupId, String path) {
        // Reads the map directly rather than through get, so an expired entry that is still in the
        // map gets the path too. The entry is changed in place, and an unknown groupId does
        // nothing.
        GroupEntry entry = cache.get(groupId);
        if (entry == null) return;
        entry.savePath = path;
        pendingSubject.onNext(groupId);
    }

    // ==================== PERSISTENCE ====================

    public void flush() {
        saveToDisk();
    }

    private void loadFromDisk() {
        // With no file on disk the cache starts empty.
        if (!cacheFile.exists()) return;

        // Лимит: файл больше 5 МБ считаем повреждённым
        if (cacheFile.length() > MAX_CACHE_FILE_BYTES) {
            System.err.println("[FileGroupCache] Cache file too large (" + cacheFile.length() + " bytes), deleting corrupted cache.");
            cacheFile.delete();
            return;
        }

        // parseJson finishes before putAll, so a read or parse exception adds nothing to the
        // cache.
        try {
            String json = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8).trim();
            cache.putAll(parseJson(json));
        } catch (Exception e) {
            System.err.println("[FileGroupCache] Failed to load: " + e.getMessage());
        }
    }

    /**
     * synchronized, so the debounced pool write and the direct writes from removeGroup and flush
     * never write the temporary file at the same time.
     */
    private synchronized void saveToDisk() {
        // 1. Пишем во временный файл
        File tmpFile = new File(cacheFile.getParentFile(), CACHE_FILE_TMP);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmpFile), StandardCharsets.UTF_8)) {
            w.write(toJson(cache));
            w.flush();
        } catch (Exception e) {
            System.err.println("[FileGroupCache] Failed to write tmp: " + e.getMessage());
            return;
        }

        // 2. Переносим временный файл на место основного
        try {
            // Reached only if the temporary file was written completely, so a failed write leaves
            // the main file as it was.
            Files.move(tmpFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            System.err.println("[FileGroupCache] Failed to rename tmp: " + e.getMessage());
        }
    }

    private void setupDebounceWriter() {
        // Every new id restarts a two-second timer, and saveToDisk runs once on the pool only
        // after two quiet seconds. Example: ten puts half a second apart give one save, two
        // seconds after the last put.
        pendingSubject
                .debounce(2, TimeUnit.SECONDS, Schedulers.from(MyThreadPoolManager.getInstance().getThreadPoolExecutor()))
                .subscribe(
                        ignored -> saveToDisk(),
                        err -> System.err.println("[FileGroupCache] Writer error: " + err)
                );
    }

    private void evictExpired() {
        long now = System.currentTimeMillis();
        // The test is strictly greater than, so an entry exactly TTL_MS old is kept.
        cache.entrySet().removeIf(e -> (now - e.getValue().ts) > TTL_MS);
    }

    private static boolean isExpired(long ts) {
        return (System.currentTimeMillis() - ts) > TTL_MS;
    }

    // ==================== JSON ====================

    private static String toJson(Map<String, GroupEntry> map) {
        // Writes a shape like {"g1": { "ids": ["a", "b"], "ts": 123, "savePath": "p" }}. A null or
        // empty savePath is left out, so it loads back as null.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        Iterator<Map.Entry<String, GroupEntry>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GroupEntry> e = it.next();
            GroupEntry entry = e.getValue();
            sb.append("  ").append(jsonString(e.getKey())).append(": { \"ids\": [");
            List<String> ids = entry.ids;
            for (int i = 0; i < ids.size(); i++) {
                sb.append(jsonString(ids.get(i)));
                if (i < ids.size() - 1) sb.append(", ");
            }
            sb.append("], \"ts\": ").append(entry.ts);
            if (entry.savePath != null && !entry.savePath.isEmpty()) {
                sb.append(", \"savePath\": ").append(jsonString(entry.savePath));
            }
            sb.append(" }");
            if (it.hasNext()) sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    private static String jsonString(String s) {
        // Escapes only the backslash and the double quote. Other characters, control characters
        // included, are written as they are.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String unescape(String raw) {
        // Reverses only the two escapes made by jsonString; any other backslash pair is kept
        // unchanged. Example: the raw text C:\\dir becomes C:\dir.
        if (raw.indexOf('\\') < 0) return raw;
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A lone backslash at the very end is copied as is.
            if (c == '\\' && i + 1 < raw.length()) {
                char next = raw.charAt(i + 1);
                if (next == '\\') {
                    sb.append('\\');
                    i++;
                } else if (next == '"') {
                    sb.append('"');
                    i++;
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Map<String, GroupEntry> parseJson(String json) {
        Map<String, GroupEntry> result = new HashMap<>();
        if (json == null || json.isEmpty() || "{}".equals(json.trim())) return result;

        // Parsing starts just past the first opening brace.
        int pos = skipTo(json, 0, '{') + 1;
        while (pos < json.length()) {
            pos = skipWs(json, pos);
            if (pos >= json.length() || json.charAt(pos) == '}') break;
            // Skips stray characters until the next quoted key.
            if (json.charAt(pos) != '"') { pos++; continue; }

            int[] kv = readString(json, pos);
            String key = unescape(json.substring(kv[0], kv[1]));
            pos = kv[2];
            // Moves into the entry's object; the loop below reads its fields up to the closing
            // brace.
            pos = skipTo(json, pos, '{') + 1;

            List<String> ids = new ArrayList<>();
            long ts = 0;
            String savePath = null;

            while (pos < json.length()) {
                pos = skipWs(json, pos);
                if (json.charAt(pos) == '}') { pos++; break; }
                if (json.charAt(pos) != '"') { pos++; continue; }

                int[] fv = readString(json, pos);
                String field = unescape(json.substring(fv[0], fv[1]));
                pos = fv[2];
                pos = skipTo(json, pos, ':') + 1;
                pos = skipWs(json, pos);

                if ("ids".equals(field)) {
                    pos = skipTo(json, pos, '[') + 1;
                    while (pos < json.length()) {
                        pos = skipWs(json, pos);
                        if (json.charAt(pos) == ']') { pos++; break; }
                        if (json.charAt(pos) == '"') {
                            int[] iv = readString(json, pos);
                            ids.add(unescape(json.substring(iv[0], iv[1])));
                            pos = iv[2];
                        } else { pos++; }
                    }
                } else if ("ts".equals(field)) {
                    int start = pos;
                    // Accepts digits and minus signs only. If parsing fails, ts stays 0, which is
                    // far past TTL_MS, so evictExpired removes the entry right after loading.
                    while (pos < json.length() && (Character.isDigit(json.charAt(pos)) || json.charAt(pos) == '-'))
                        pos++;
                    try { ts = Long.parseLong(json.substring(start, pos).trim()); } catch (Exception ignored) {}
                } else if ("savePath".equals(field)) {
                    if (pos < json.length() && json.charAt(pos) == '"') {
                        int[] sv = readString(json, pos);
                        savePath = unescape(json.substring(sv[0], sv[1]));
                        pos = sv[2];
                    }
                } else {
                    // Unknown fields are skipped as a whole value, so new fields in the file do
                    // not break parsing.
                    pos = skipValue(json, pos);
                }
            }

            // Entries without ids are dropped, just as reconstruct would reject them.
            if (!ids.isEmpty()) {
                GroupEntry entry = new GroupEntry(ids, ts);
                entry.savePath = savePath;
                result.put(key, entry);
            }
            pos = skipWs(json, pos);
            // Consumes the comma between top-level entries.
            if (pos < json.length() && json.charAt(pos) == ',') pos++;
        }
        return result;
    }

    /**
     * Returns {content start, closing-quote index, index after the quote}. A backslash skips two
     * characters, so an escaped quote does not end the string. For an unterminated string the end
     * is the text length.
     */
    private static int[] readString(String json, int pos) {
        pos++;
        int start = pos;
        while (pos < json.length()) {
            char c = json.charAt(pos);
            if (c == '\\') pos += 2;
            else if (c == '"') break;
            else pos++;
        }
        return new int[]{ start, pos, pos + 1 };
    }

    /**
     * Returns the text length when c is absent. The callers' +1 then moves past the end and stops
     * their loops.
     */
    private static int skipTo(String json, int pos, char c) {
        while (pos < json.length() && json.charAt(pos) != c) pos++;
        return pos;
    }

    private static int skipWs(String json, int pos) {
        while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) pos++;
        return pos;
    }

    /**
     * Strings are read as a whole. Arrays and objects are skipped by counting depth, and plain
     * values run up to the next delimiter or whitespace.
     */
    private static int skipValue(String json, int pos) {
        pos = skipWs(json, pos);
        if (pos >= json.length()) return pos;
        char c = json.charAt(pos);
        if (c == '"') {
            return readString(json, pos)[2];
        } else if (c == '[' || c == '{') {
            char close = c == '[' ? ']' : '}';
            pos++;
            int depth = 1;
            while (pos < json.length() && depth > 0) {
                char ch = json.charAt(pos);
                // Strings are jumped over whole, so brackets inside them do not change the depth.
                if (ch == '"') { pos = readString(json, pos)[2]; continue; }
                // Only brackets of the same kind as the opener are counted.
                if (ch == c) depth++;
                if (ch == close) depth--;
                pos++;
            }
            return pos;
        } else {
            while (pos < json.length()) {
                char ch = json.charAt(pos);
                if (ch == ',' || ch == '}' || ch == ']' || Character.isWhitespace(ch)) break;
                pos++;
            }
            return pos;
        }
    }
}
