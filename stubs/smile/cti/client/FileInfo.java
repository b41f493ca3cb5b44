// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** A file, image, video or voice message (type 2); its content is fetched from the server by ClientConnector.loadFile. */
public class FileInfo extends MessageInfo {
    public static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private static final String[] SOUND = {"wav", "mp3", "ogg", "m4a", "aac", "amr"};
    private static final String[] VIDEO = {"mp4", "mov", "avi", "mkv", "webm"};
    private static final String[] EXECUTABLE = {"exe", "bat", "cmd", "com", "msi", "sh", "jar", "vbs", "ps1", "app", "scr"};

    private String fileName = "";
    private String filePath;
    private long size;
    private long mediaDuration;
    private volatile float loadingPercent;
    private volatile boolean loading;
    private final List<FileTransferListener> listeners = new CopyOnWriteArrayList<>();

    public static boolean isExecutable(String name) { return has(EXECUTABLE, name); }

    public void addTransfrerListener(FileTransferListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeTransfrerListener(FileTransferListener l) { listeners.remove(l); }

    public boolean exists() { return filePath != null && new File(filePath).exists(); }
    public String getFileName() { return fileName; }
    public String getFilePath() { return filePath; }
    public float getLoadingPercent() { return loadingPercent; }
    public long getMediaDuration() { return mediaDuration; }
    public boolean hasFile() { return size >= 0 && !fileName.isEmpty(); }
    public boolean isImage() { return has(IMAGE, fileName); }
    public boolean isLoaded() { return exists() && !loading; }
    public boolean isLoading() { return loading; }
    public boolean isSound() { return has(SOUND, fileName); }
    public boolean isVideo() { return has(VIDEO, fileName); }

    private static boolean has(String[] suffixes, String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        String ext = dot < 0 ? "" : n.substring(dot + 1);
        for (String s : suffixes) if (s.equals(ext)) return true;
        return false;
    }

    long getSize() { return size; }
    void setFilePath(String path) { this.filePath = path; }

    void started() {
        loading = true;
        loadingPercent = 0;
        listeners.forEach(l -> l.transferStarted(this));
    }

    void progress(float percent) {
        loadingPercent = percent;
        listeners.forEach(l -> l.transferProgress(this));
    }

    void ended() {
        loading = false;
        loadingPercent = exists() ? 100 : 0;
        listeners.forEach(l -> l.transferEnded(this));
    }

    @Override
    void update(JSONObject o, String ownUserId) {
        super.update(o, ownUserId);
        JSONObject f = o.optJSONObject("file");
        if (f != null) {
            fileName = f.optString("name", fileName);
            size = f.optLong("size", size);
            mediaDuration = f.optLong("duration", mediaDuration);
        }
    }
}
