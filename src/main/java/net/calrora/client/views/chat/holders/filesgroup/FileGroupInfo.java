package net.calrora.client.views.chat.holders.filesgroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

/**
 * A synthetic {@link MessageInfo} that represents two or more file messages shown together
 * as a single cell in the chat.
 *
 * The group is immutable from the outside: adding or removing a file builds a new FileGroupInfo
 * via withAdded() / withRemoved(). If the list would shrink below 2, withRemoved() returns null
 * and the caller must dissolve the group.
 */
public class FileGroupInfo extends MessageInfo {

    /** Maximum gap between two consecutive file messages for them to join a group. */
    public static final long GROUP_WINDOW_MS = 120_000; // 2 minutes

    private final String groupId;
    private final List<FileInfo> files;
    private final String senderId;
    private final long timestamp;

    /**
     * @param files list of ≥2 FileInfos that should be grouped.
     */
    public FileGroupInfo(List<FileInfo> files) {
        if (files == null || files.size() < 2) {
            throw new IllegalArgumentException("FileGroupInfo requires at least 2 files");
        }

        // Copy that preserves input order and drops nulls, null ids and duplicates
        List<FileInfo> deduped = new ArrayList<>();
        Set<String> seenIds = new LinkedHashSet<>();

        for (FileInfo fi : files) {
            // LinkedHashSet.add returns false for an id already seen, so the first occurrence wins
            // and input order is kept.
            if (fi != null && fi.getId() != null && seenIds.add(fi.getId())) {
                deduped.add(fi);
            }
        }

        // After deduplication we still must have at least 2 distinct files
        if (deduped.size() < 2) {
            throw new IllegalArgumentException("FileGroupInfo requires at least 2 distinct files");
        }

        this.files = new ArrayList<>(deduped); // mutable is fine here — internal use only
        // Sender and time come from the first file, so the group sorts at its first file's time.
        this.senderId = deduped.get(0).getSenderId();
        this.timestamp = deduped.get(0).getTime();


        // Stable group id derived from the sorted child ids.
        String sortedJoined = deduped.stream()
                .map(MessageInfo::getId)
                .sorted()
                .collect(Collectors.joining("|"));

        // Polynomial hash over the sorted ids in a 64-bit long, wrapping on overflow. Sorting
        // makes the id independent of file order. Example: ids "b","a" join to "a|b"; 97, then
        // 97*31+124=3131, then 3131*31+98=97159, giving "fgrp_97159".
        long hash = 0;
        for (char c : sortedJoined.toCharArray()) {
            hash = hash * 31L + c;
        }
        this.groupId = "fgrp_" + Long.toUnsignedString(hash);
    }
    @Override
    public String getId() {
        return groupId;
    }

    @Override
    public String getSenderId() {
        return senderId;
    }

    @Override
    public long getTime() {
        return timestamp;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<FileInfo> getFiles() {
        // A copy, so callers cannot change the group's list.
        return new ArrayList<>(files);
    }

    public int getTotalCount() {
        return files.size();
    }

    public FileInfo getFile(int index) {
        return files.get(index);
    }

    /**
     * @return aggregated status across the file list: the first file's status if it is 1 or 2;
     *         otherwise 3 if any file has status -1, 3 or 0, else 4.
     */
    @Override
    public int getStatus() {
        if ((files.get(0).getStatus() == 1 || files.get(0).getStatus() == 2)){
            return files.get(0).getStatus();
        }

        boolean hasError = files.stream().anyMatch(fi ->
                fi.getStatus() == -1 ||
                        fi.getStatus() == 3 ||
                        fi.getStatus() == 0
        );
        return hasError ? 3 : 4;
    }

    /**
     * @return true if {@code second} should join the group anchored by {@code first}. Criteria:
     *         same sender AND within GROUP_WINDOW_MS of {@code first}'s timestamp.
     */
    public static boolean canJoin(FileInfo first, FileInfo second) {
        if (first == null || second == null) return false;
        if (!first.getSenderId().equals(second.getSenderId())) return false;
        // abs makes argument order irrelevant; exactly 120000 ms still joins.
        long delta = Math.abs(second.getTime() - first.getTime());
        return delta <= GROUP_WINDOW_MS;
    }

    /**
     * @return true if {@code newFile} should also join the group. Uses the LAST element's time,
     *         not the first, so the group can keep growing as files keep arriving.
     */
    public boolean canJoin(FileInfo newFile) {
        // Comparing with the last file chains the group: each file must be within 2 minutes of the
        // previous one, so the whole group can span longer.
        FileInfo last = files.get(files.size() - 1);
        return canJoin(last, newFile);
    }

    /**
     * Build a new FileGroupInfo with {@code fi} added at the end. Returns {@code this} if already present
     * or if {@code fi} or its id is null.
     */
    public FileGroupInfo withAdded(FileInfo fi) {
        if (fi == null || fi.getId() == null) return this;
        for (FileInfo existing : files) {
            if (fi.getId().equals(existing.getId())) return this;
        }
        List<FileInfo> newList = new ArrayList<>(files);
        newList.add(fi);
        return new FileGroupInfo(newList);
    }

    /**
     * Build a new FileGroupInfo with a file removed by id.
     * Returns {@code this} if the file isn't in the group.
     * Returns a new group IF ≥2 files remain.
     * Returns {@code null} if the group would shrink below 2 files (caller must dissolve the group).
     */
    public FileGroupInfo withRemoved(String fileInfoId) {
        boolean found = files.stream().anyMatch(fi -> fi.getId().equals(fileInfoId));
        if (!found) {
            return this;
        }
        List<FileInfo> updated = files.stream()
                .filter(fi -> !fi.getId().equals(fileInfoId))
                .collect(Collectors.toList());
        // Removing one of exactly 2 files leaves 1, which returns null.
        if (updated.size() <= 1) {
            return null; // caller should dissolve
        }
        return new FileGroupInfo(updated);
    }

    /**
     * @return the first file whose id differs from {@code excludeId}. Used when a group would
     *         shrink to 1 and must dissolve. Returns null if no other file exists.
     */
    public FileInfo getSingleRemaining(String excludeId) {
        // Returns the earliest remaining file in list order.
        return files.stream().filter(fi -> !fi.getId().equals(excludeId)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return "FileGroupInfo{id='" + groupId + "', count=" + files.size() + ", sender='" + senderId + "', ts=" + timestamp + "}";
    }
}
