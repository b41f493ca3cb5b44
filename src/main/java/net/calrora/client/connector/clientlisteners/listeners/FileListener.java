/*
 * Queues file transfers by ID and lets at most four run at once, using one shared instance as the
 * transfer listener for each running file. Files enter pendingQueue at the tail through
 * addFileInfoToLoad or at the head through the priority variant. drainQueue then moves them into
 * activeIds and attaches this listener so its callbacks arrive. Progress callbacks only overwrite
 * the latest FileInfo for each ID, and a JavaFX AnimationTimer forwards those at most about ten
 * times a second. Start and end are each notified once. transferEnded frees the slot on the FX
 * thread and drains the queue again.
 */
package net.calrora.client.connector.clientlisteners.listeners;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.AnimationTimer;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.constants.IntentConstants;

import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

public class FileListener implements FileTransferListener {

    private static final int MAX_CONCURRENT = 4;

    private static final FileListener INSTANCE = new FileListener();

    /**
     * activeIds and activeCount change together in drainQueue and transferEnded, so the count
     * equals the number of active IDs.
     */
    private final Set<String> activeIds = ConcurrentHashMap.newKeySet();
    private final Deque<FileInfo> pendingQueue = new ConcurrentLinkedDeque<>();
    private final AtomicInteger activeCount = new AtomicInteger(0);
    // Latest FileInfo per transfer ID. The progress timer forwards these
    // to the UI at a limited rate, so only the freshest progress value is sent.
    private final Map<String, FileInfo> progressSnapshot = new ConcurrentHashMap<>();

    // JavaFX-thread timer, stopped when no transfers remain
    private final AnimationTimer progressTimer = new AnimationTimer() {
        // Stores the timestamp in nanoseconds, the unit AnimationTimer passes in. Frames less than
        // 100_000_000 ns (0.1 s) apart are skipped.
        private long lastUpdate = 0;
        @Override
        public void handle(long now) {
            // Cap to ~10 fps
            if (now - lastUpdate < 100_000_000L) return;
            lastUpdate = now;
            if (progressSnapshot.isEmpty()) return;
            // copy the values so the map may change while notifying
            List<FileInfo> snapshot = new ArrayList<>(progressSnapshot.values());
            for (FileInfo fi : snapshot) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("messageInfo", fi);
                ClientSingleton.getInstance().doNotify(IntentConstants.FILE_TRANSFER_PROGRESS, data);
            }
        }
    };

    private FileListener() {
    }

    public static FileListener getInstance() {
        return INSTANCE;
    }

    public boolean addFileInfoToLoad(FileInfo fileInfo) {
        final String id = fileInfo.getId();
        // Returns false for an ID that is already running or already queued, so a file is never
        // queued twice.
        if (activeIds.contains(id)) return false;
        for (FileInfo pending : pendingQueue) {
            if (id.equals(pending.getId())) return false;
        }
        pendingQueue.offer(fileInfo);
        drainQueue();
        return true;
    }

    public boolean addFileInfoToLoadPriority(FileInfo fileInfo) {
        final String id = fileInfo.getId();
        if (activeIds.contains(id)) return false;
        // Any queued copy is removed before the file is pushed to the head, so a priority request
        // moves the file forward instead of duplicating it.
        pendingQueue.removeIf(fi -> id.equals(fi.getId()));
        pendingQueue.addFirst(fileInfo);
        drainQueue();
        return true;
    }

    public boolean isFileInfoLoading(FileInfo fileInfo) {
        final String id = fileInfo.getId();
        if (activeIds.contains(id)) return true;
        for (FileInfo fi : pendingQueue) {
            if (id.equals(fi.getId())) return true;
        }
        return false;
    }

    private void drainQueue() {
        // Pulls work only while fewer than four transfers are active. For example, with 4 active
        // the loop exits at once, and queued files wait until transferEnded decrements the count.
        while (activeCount.get() < MAX_CONCURRENT) {
            FileInfo next = pendingQueue.poll();
            if (next == null) break;
            final String id = next.getId();
            // A polled file whose ID is already active is dropped from the queue rather than
            // started a second time.
            if (activeIds.contains(id)) continue;
            activeIds.add(id);
            activeCount.incrementAndGet();
            next.addTransfrerListener(this);
        }
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        // keep latest snapshot updated — timer will forward it to UI at ~10 fps
        progressSnapshot.put(fileInfo.getId(), fileInfo);
        // The timer is started through runLater so it runs on the FX thread.
        ClientSingleton.getInstance().runLater(() -> progressTimer.start());
        ClientSingleton.toLog(this.getClass().getSimpleName(), "transferStarted " + fileInfo);
        // notify once on start, on the FX thread
        final HashMap<String, Object> data = new HashMap<>();
        data.put("messageInfo", fileInfo);
        ClientSingleton.getInstance().runLater(() ->
            ClientSingleton.getInstance().doNotify(IntentConstants.FILE_TRANSFER_STARTED, data));
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        // only update the snapshot; the progress timer forwards it to the UI
        progressSnapshot.put(fileInfo.getId(), fileInfo);
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "transferEnded " + fileInfo);
        final String id = fileInfo.getId();
        // remove from snapshot so the timer stops forwarding progress for this ID
        progressSnapshot.remove(id);
        // Releasing the slot, stopping the timer and draining all happen inside the same runLater,
        // so drainQueue sees the freed slot. The timer stops only when no other transfer still has
        // a progress snapshot.
        ClientSingleton.getInstance().runLater(() -> {
            fileInfo.removeTransfrerListener(this);
            activeIds.remove(id);
            activeCount.decrementAndGet();
            if (progressSnapshot.isEmpty()) progressTimer.stop();
            final HashMap<String, Object> data = new HashMap<>();
            data.put("messageInfo", fileInfo);
            ClientSingleton.getInstance().doNotify(IntentConstants.FILE_TRANSFER_ENDED, data);
            drainQueue();
        });
    }
}
