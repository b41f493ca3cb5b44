package net.calrora.client.views.chat.holders.imagesgroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

/**
 * A chat message that groups several images from the same sender.
 */
public class ImageGroupInfo extends MessageInfo {

    /** Maximum number of visible thumbnail tiles. */
    public static final int MAX_TILES = 4;

    /**
     * Maximum time gap between two consecutive photos to be grouped.
     * Default: 120 seconds.
     */
    public static final long GROUP_WINDOW_MS = 120 * 1000;

    /**
     * Group id, sender and timestamp are fixed at construction, so adding or removing an image
     * yields a new instance with a different id.
     */
    private final String       groupId;
    private final List<FileInfo> images;
    private final String       senderId;
    private final long         timestamp;

    public ImageGroupInfo(List<FileInfo> images) {
        if (images == null || images.size() < 2) {
            throw new IllegalArgumentException(
                    "ImageGroupInfo requires at least 2 images");
        }
        // Nulls and images without an id are dropped, and the first occurrence of a duplicate id
        // wins, keeping the input order.
        List<FileInfo> deduped = new ArrayList<>();
        Set<String> seenIds = new LinkedHashSet<>();
        for (FileInfo fi : images) {
            if (fi == null || fi.getId() == null) continue;
            if (seenIds.add(fi.getId())) {
                deduped.add(fi);
            }
        }
        // Checked again because nulls and duplicates can leave fewer than two images even when the
        // input had two or more.
        if (deduped.size() < 2) {
            throw new IllegalArgumentException(
                    "ImageGroupInfo requires at least 2 distinct images");
        }
        this.images   = new ArrayList<>(deduped);
        // Sender and time come from the first kept image, not the earliest one.
        this.senderId = deduped.get(0).getSenderId();
        this.timestamp = deduped.get(0).getTime();

        // The group id is derived from the sorted member ids, so it does not depend on their order
        String sortedJoined = deduped.stream()
                .map(MessageInfo::getId)
                .sorted()
                .collect(Collectors.joining("|"));
        // Java-style 31 hash that wraps on overflow. For ids "a" and "b" the joined string is
        // "a|b", giving 97159 and the id "grp_97159".
        long hash = 0;
        for (char c : sortedJoined.toCharArray()) {
            hash = 31 * hash + c;
        }
        // Printed unsigned so a wrapped negative hash never shows a minus sign.
        this.groupId = "grp_" + Long.toUnsignedString(hash);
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

    /** Returns a copy of the image list. */
    public List<FileInfo> getImages() {
        return new ArrayList<>(images);
    }

    /** Total number of images in this group. */
    public int getTotalCount() {
        return images.size();
    }

    /** Number of images actually displayed as tiles (capped at MAX_TILES). */
    public int getTileCount() {
        return Math.min(images.size(), MAX_TILES);
    }

    /** Number of images beyond MAX_TILES. */
    public int getOverflowCount() {
        return Math.max(0, images.size() - MAX_TILES);
    }

    public boolean hasOverflow() {
        return images.size() > MAX_TILES;
    }

    public FileInfo getImage(int index) {
        return images.get(index);
    }

    /**
     * Determines whether two images can be grouped
     * based on sender identity and time window.
     */
    public static boolean canJoin(FileInfo first, FileInfo second) {
        if (first == null || second == null) {
            return false;
        }
        // Math.abs makes the order of the two images irrelevant.
        return first.getSenderId().equals(second.getSenderId())
                && Math.abs(second.getTime() - first.getTime()) <= GROUP_WINDOW_MS;
    }

    public boolean canJoin(FileInfo newImage) {
        // Only the newest image is compared, so a chain of photos each within the window can span
        // more than the window in total.
        FileInfo last = images.get(images.size() - 1);
        return canJoin(last, newImage);
    }

    /**
     * Returns a new ImageGroupInfo with the added image.
     * If the image is already in the group (same id), returns this unchanged.
     */
    public ImageGroupInfo withAdded(FileInfo fi) {
        if (fi == null || fi.getId() == null) {
            return this;
        }
        for (FileInfo existing : images) {
            if (fi.getId().equals(existing.getId())) {
                return this; // already present
            }
        }
        List<FileInfo> newList = new ArrayList<>(images);
        newList.add(fi);
        // Goes through the constructor, so the new group gets a freshly computed id.
        return new ImageGroupInfo(newList);
    }

    @Override
    public int getStatus() {
        // Status 1 or 2 of the first image applies to the whole group
        if (images.get(0).getStatus() == 1 || images.get(0).getStatus() == 2) {
            return images.get(0).getStatus();
        }

        // Status -1, 0 or 3 on any image makes the group report 3; otherwise it reports 4.
        boolean hasPending = images.stream()
                .anyMatch(fileInfo -> fileInfo.getStatus() == -1
                        || fileInfo.getStatus() == 3
                        || fileInfo.getStatus() == 0);

        if (hasPending) {
            return 3;
        }

        return 4;
    }


    public ImageGroupInfo withRemoved(String fileInfoId) {
        boolean found = images.stream().anyMatch(fi -> fi.getId().equals(fileInfoId));
        if (!found) return this;

        List<FileInfo> updated = images.stream()
                .filter(fi -> !fi.getId().equals(fileInfoId))
                .collect(Collectors.toList());

            // Returns null when one image or none is left, since a group needs at least two.
            if (updated.size() <= 1) return null;


        return new ImageGroupInfo(updated);
    }

    /**
     * Returns the first image whose id differs from excludeId, or null if there is none.
     */
    public FileInfo getSingleRemaining(String excludeId) {
        return images.stream()
                .filter(fi -> !fi.getId().equals(excludeId))
                .findFirst()
                .orElse(null);
    }

    @Override
    public String toString() {
        return "ImageGroupInfo{" +
                "id='" + groupId + '\'' +
                ", count=" + images.size() +
                ", sender='" + senderId + '\'' +
                ", ts=" + timestamp +
                '}';
    }
}
