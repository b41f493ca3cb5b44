/*
 * Keeps a process-wide map from group id to member message ids plus a timestamp, and persists it
 * as a small hand-built JSON file so image groupings can be rebuilt later. The lazily created
 * singleton loads the file, drops entries older than seven days, and sets up a debounced writer
 * before any use. put records a group and emits its id on a subject; once two seconds pass with no
 * further puts, saveToDisk writes the whole map to a temp file on a pool thread and moves it over
 * the cache file. get and reconstruct apply expiry when entries are read, and reconstruct maps
 * stored ids back to live FileInfo messages. removeGroup and flush write immediately instead of
 * waiting for the debounce.
 */
package net.calrora.client.views.chat.holders.imagesgroup;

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

public class ImageGroupCache
{
    private static final String CACHE_FILE     = "image_groups_cache.json";
    private static final String CACHE_FILE_TMP = "image_groups_cache.json.tmp";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long   TTL_MS         = 7L * 24 * 60 * 60 * 1000; // 7 days

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile ImageGroupCache instance;

    /**
     * A concurrent map is used because callers' threads mutate it while the pool thread in
     * saveToDisk iterates it.
     */
    private final ConcurrentHashMap<String, GroupEntry> cache = new ConcurrentHashMap<>();
    private final File cacheFile;
    /**
     * The subscriber ignores the emitted id; only the timing of emissions drives the writes.
     */
    private final PublishSubject<String> pendingSubject = PublishSubject.create(); // emits groupIds to persist

    public static ImageGroupCache getInstance()
    {
        if( instance == null )
        {
            synchronized( ImageGroupCache.class )
            {
                if( instance == null ) instance = new ImageGroupCache();
            }
        }
        return instance;
    }

    private ImageGroupCache()
    {
        // cacheFile must be set before loading; eviction runs after loading so stale entries read
        // from disk are dropped, and the writer is wired last.
        this.cacheFile = ClientSingleton.getInstance().setCacheFile( CACHE_FILE );
        loadFromDisk();
        evictExpired();
        setupDebounceWriter();
    }

    // ─── Public API ─────────────────────────────────────────────

    public void put( ImageGroupInfo groupInfo )
    {
        List<String> ids = new ArrayList<>();
        for( FileInfo fi : groupInfo.getImages() ) ids.add( fi.getId() );
        // Only ids are stored, and any earlier entry with the same group id is replaced; expiry is
        // counted from the group's getTime value, not from the moment of insertion.
        cache.put( groupInfo.getGroupId(), new GroupEntry( ids, groupInfo.getTime() ) );
        // Each call restarts the two-second debounce window.
        pendingSubject.onNext( groupInfo.getGroupId() );
    }

    public GroupEntry get( String groupId )
    {
        GroupEntry entry = cache.get( groupId );
        if( entry == null ) return null;
        // Expiry is lazy: a stale entry is removed the first time it is read.
        if( isExpired( entry.ts ) ) { cache.remove( groupId ); return null; }
        return entry;
    }

    public boolean contains( String groupId )
    {
        return get( groupId ) != null;
    }

    /**
     * Reconstructs a live ImageGroupInfo from cache IDs + a list of MessageInfos.
     * Returns null if the entry is missing or expired, or fewer than two images survive.
     */
    public ImageGroupInfo reconstruct( String groupId, List<MessageInfo> rawMessages )
    {
        GroupEntry entry = get( groupId );
        if( entry == null || entry.ids == null || entry.ids.isEmpty() ) return null;

        Map<String, FileInfo> lookup = new HashMap<>();
        for( MessageInfo msg : rawMessages )
        {
            // If rawMessages holds two FileInfo objects with the same id, the later one wins.
            if( msg instanceof FileInfo ) lookup.put( msg.getId(), (FileInfo) msg );
        }

        List<FileInfo> resolved = new ArrayList<>();
        // Resolved images keep the order of the stored ids, not the order of rawMessages; e.g.
        // stored ids [a, b, c] with b gone resolve to [a, c], which still forms a group.
        for( String id : entry.ids )
        {
            FileInfo fi = lookup.get( id );
            if( fi != null ) resolved.add( fi );
            // else: message was deleted — skip it
        }

        // Not enough surviving messages to form a group
        if( resolved.size() < 2 ) return null;

        return new ImageGroupInfo( resolved );
    }

    /**
     * Find which group contains a given messageId (reverse lookup).
     */
    public String findGroupIdContaining( String messageId )
    {
        // Linear scan that returns the first match; since the map's iteration order is
        // unspecified, an id present in two groups may yield either one, and entries that have
        // expired but were never read are still searched.
        for( Map.Entry<String, GroupEntry> e : cache.entrySet() )
        {
            if( e.getValue().ids != null && e.getValue().ids.contains( messageId ) )
                return e.getKey();
        }
        return null;
    }

    // ─── Persistence ────────────────────────────────────────────

    public void flush()
    {
        saveToDisk();
    }

    private void loadFromDisk()
    {
        if( !cacheFile.exists() ) return;
        try
        {
            // Trimming lets parseJson's "{}" shortcut match despite surrounding whitespace.
            String json = new String( Files.readAllBytes( cacheFile.toPath() ), StandardCharsets.UTF_8 ).trim();
            Map<String, GroupEntry> loaded = parseJson( json );
            // Entries are added only after a complete parse, so a parse failure leaves nothing
            // loaded from disk.
            cache.putAll( loaded );
        }
        catch( Exception e )
        {
            System.err.println( "[ImageGroupCache] Failed to load: " + e.getMessage() );
        }
    }

    /**
     * synchronized so a debounced write on the pool thread and a direct flush or removeGroup never
     * write the temp file at the same time.
     */
    private synchronized void saveToDisk()
    {
        // The temp file sits in the same directory as the target, so the finished content replaces
        // the old file in a single move.
        File tmpFile = new File( cacheFile.getParentFile(), CACHE_FILE_TMP );
        try( Writer w = new OutputStreamWriter( new FileOutputStream( tmpFile ), StandardCharsets.UTF_8 ) )
        {
            w.write( toJson( cache ) );
            w.flush();
        }
        catch( Exception e )
        {
            System.err.println( "[ImageGroupCache] Failed to write tmp: " + e.getMessage() );
            // Returning here leaves the previous cache file untouched.
            return;
        }
        try
        {
            Files.move( tmpFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
        catch( Exception e )
        {
            System.err.println( "[ImageGroupCache] Failed to rename tmp: " + e.getMessage() );
        }
    }

    private void setupDebounceWriter()
    {
        // debounce emits only after two seconds with no new ids, so a burst of puts produces a
        // single write on the shared thread pool.
        pendingSubject
                .debounce( 2, TimeUnit.SECONDS, Schedulers.from( MyThreadPoolManager.getInstance().getThreadPoolExecutor() ) )
                .subscribe(
                        ignored -> saveToDisk(),
                        err -> System.err.println( "[ImageGroupCache] Writer error: " + err )
                );
    }

    private void evictExpired()
    {
        long now = System.currentTimeMillis();
        // Only entries strictly older than TTL_MS are removed; an entry exactly seven days old
        // survives.
        cache.entrySet().removeIf( e -> ( now - e.getValue().ts ) > TTL_MS );
    }

    private static boolean isExpired( long ts )
    {
        return ( System.currentTimeMillis() - ts ) > TTL_MS;
    }

    // ─── JSON serialization (string building, no library deps) ──

    private static String toJson( Map<String, GroupEntry> map )
    {
        // Produces, for example, {"g1": { "ids": ["a", "b"], "ts": 123 }} with one group per line;
        // iterating a ConcurrentHashMap is weakly consistent, so puts made during a write may or
        // may not appear.
        StringBuilder sb = new StringBuilder();
        sb.append( "{\n" );
        Iterator<Map.Entry<String, GroupEntry>> it = map.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry<String, GroupEntry> e = it.next();
            sb.append( "  " ).append( jsonString( e.getKey() ) ).append( ": { \"ids\": [" );
            List<String> ids = e.getValue().ids;
            for( int j = 0; j < ids.size(); j++ )
            {
                sb.append( jsonString( ids.get( j ) ) );
                if( j < ids.size() - 1 ) sb.append( ", " );
            }
            sb.append( "], \"ts\": " ).append( e.getValue().ts ).append( " }" );
            if( it.hasNext() ) sb.append( "," );
            sb.append( "\n" );
        }
        sb.append( "}" );
        return sb.toString();
    }

    private static String jsonString( String s )
    {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; e.g. a"b becomes "a\"b".
        return "\"" + s.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"";
    }

    private static Map<String, GroupEntry> parseJson( String json )
    {
        Map<String, GroupEntry> result = new HashMap<>();
        // A lenient scanner rather than a full JSON parser: it hunts for quotes, braces and
        // brackets and skips anything else it meets.
        if( json == null || json.isEmpty() || "{}".equals( json.trim() ) ) return result;

        int pos = skipTo( json, 0, '{' ) + 1;
        while( pos < json.length() )
        {
            pos = skipWs( json, pos );
            if( pos >= json.length() || json.charAt( pos ) == '}' ) break;
            // Any character other than a quote before a key is stepped over one at a time.
            if( json.charAt( pos ) != '"' ) { pos++; continue; }

            int[] kv = readString( json, pos );
            String key = json.substring( kv[0], kv[1] );
            pos = kv[2]; // after closing quote

            // Advances into the entry's object; the +1 moves past the brace.
            pos = skipTo( json, pos, '{' ) + 1;
            List<String> ids = new ArrayList<>();
            long ts = 0;

            while( pos < json.length() )
            {
                pos = skipWs( json, pos );
                if( json.charAt( pos ) == '}' ) { pos++; break; }
                if( json.charAt( pos ) != '"' ) { pos++; continue; }

                int[] fv = readString( json, pos );
                String field = json.substring( fv[0], fv[1] );
                pos = fv[2];

                // Skips to just past the colon that separates field name from value.
                pos = skipTo( json, pos, ':' ) + 1;
                pos = skipWs( json, pos );

                if( "ids".equals( field ) )
                {
                    pos = skipTo( json, pos, '[' ) + 1;
                    while( pos < json.length() )
                    {
                        pos = skipWs( json, pos );
                        if( json.charAt( pos ) == ']' ) { pos++; break; }
                        if( json.charAt( pos ) == '"' )
                        {
                            int[] iv = readString( json, pos );
                            ids.add( json.substring( iv[0], iv[1] ) );
                            pos = iv[2];
                        }
                        else pos++;
                    }
                }
                else if( "ts".equals( field ) )
                {
                    int start = pos;
                    while( pos < json.length() && ( Character.isDigit( json.charAt( pos ) ) || json.charAt( pos ) == '-' ) ) pos++;
                    // A value that is missing or unparsable leaves ts at 0, which makes the entry
                    // count as expired on its first check.
                    try { ts = Long.parseLong( json.substring( start, pos ).trim() ); } catch( Exception ignored ) {}
                }
                else
                {
                    // Unknown fields are skipped whole so their contents are not mistaken for
                    // keys.
                    pos = skipValue( json, pos );
                }
            }

            // Entries with no ids are discarded, and a later duplicate key overwrites an earlier
            // one.
            if( !ids.isEmpty() )
                result.put( key, new GroupEntry( ids, ts ) );

            pos = skipWs( json, pos );
            if( pos < json.length() && json.charAt( pos ) == ',' ) pos++;
        }
        return result;
    }

    // Returns [start, endExclusive, posAfterClosingQuote]
    private static int[] readString( String json, int pos )
    {
        // Expects pos on the opening quote; a backslash skips the next character, so an escaped
        // quote does not end the string. Without a closing quote, end is the string length and the
        // third value is one past it.
        pos++; // opening quote
        int start = pos;
        while( pos < json.length() )
        {
            char c = json.charAt( pos );
            if( c == '\\' ) { pos += 2; continue; }
            if( c == '"' ) break;
            pos++;
        }
        int end = pos;
        return new int[]{ start, end, pos + 1 };
    }

    /**
     * Returns json.length() when c is absent, so the +1 used by callers lands past the end and
     * stops their loops.
     */
    private static int skipTo( String json, int pos, char c )
    {
        while( pos < json.length() && json.charAt( pos ) != c ) pos++;
        return pos;
    }

    private static int skipWs( String json, int pos )
    {
        while( pos < json.length() && Character.isWhitespace( json.charAt( pos ) ) ) pos++;
        return pos;
    }

    /**
     * Nesting depth counts only the bracket type that opened the value, and quoted text is skipped
     * through readString so brackets inside strings are not counted.
     */
    private static int skipValue( String json, int pos )
    {
        pos = skipWs( json, pos );
        if( pos >= json.length() ) return pos;
        char c = json.charAt( pos );
        if( c == '"' )
        {
            return readString( json, pos )[2];
        }
        else if( c == '[' || c == '{' )
        {
            char close = c == '[' ? ']' : '}';
            pos++;
            int depth = 1;
            while( pos < json.length() && depth > 0 )
            {
                char ch = json.charAt( pos );
                if( ch == '"' ) { pos = readString( json, pos )[2]; continue; }
                if( ch == c ) depth++;
                if( ch == close ) depth--;
                pos++;
            }
            return pos;
        }
        // number or true/false/null
        while( pos < json.length() )
        {
            char ch = json.charAt( pos );
            if( ch == ',' || ch == '}' || ch == ']' || Character.isWhitespace( ch ) ) break;
            pos++;
        }
        return pos;
    }

    // ─── Nested class ───────────────────────────────────────────

    public static class GroupEntry
    {
        public List<String> ids;
        public long         ts;

        /**
         * This constructor leaves ids null, a case that reconstruct and findGroupIdContaining
         * check for.
         */
        public GroupEntry() {}
        public GroupEntry( List<String> ids, long ts )
        {
            // The ids are copied, so later changes to the caller's list do not reach the cache.
            this.ids = new ArrayList<>( ids );
            this.ts  = ts;
        }
    }

    /**
     * Removes a group from the cache and persists the change immediately.
     */
    public void removeGroup( String groupId )
    {
        // The write runs synchronously on the caller's thread instead of through the debounced
        // writer.
        cache.remove( groupId );
        saveToDisk();
    }

    // ──────────────────────────────────────────────────────────
    // Helper
    // ──────────────────────────────────────────────────────────

    private static File getCacheDir()
    {
        // Returns a directory under the user's home, creating it and any missing parents; the File
        // is returned whether or not mkdirs created anything.
        String home = System.getProperty( "user.home" );
        File dir = new File( home, ".myapp/cache" );
        dir.mkdirs();
        return dir;
    }
}
