package net.calrora.client.views.tabs.utils;

import java.util.function.Function;
import java.util.function.Predicate;

import javafx.collections.ObservableList;

import net.calrora.client.connector.ClientSingleton;

/**
 * Targeted list updates.
 *
 * Replaces "clear and rebuild" with precise add/move/remove.
 * Every mutation uses the matching ObservableList operation directly
 * on the backing list, so only the affected positions change.
 *
 * @param <T> the data type of the list items
 */
public class SmartListUpdater<T> {

    private final ObservableList<T> list;
    private final Function<T, String> idExtractor;

    /**
     * Creates a new SmartListUpdater for the given list.
     *
     * @param list        the backing ObservableList
     * @param idExtractor function that extracts a unique string ID from an item
     */
    public SmartListUpdater(ObservableList<T> list, Function<T, String> idExtractor) {
        // Keeps a reference to the caller's list, so every change made here reaches that list's
        // listeners directly.
        this.list = list;
        this.idExtractor = idExtractor;
    }

    /**
     * Inserts an item at the specified index. If an item with the same
     * ID already exists, the insertion is skipped.
     *
     * @param index the position to insert at (clamped to [0, size])
     * @param item  the item to insert
     * @return true if inserted, false if skipped (duplicate)
     */
    public boolean insert(int index, T item) {
        String id = idExtractor.apply(item);
        // An item whose ID is null is never reported as a duplicate, so any number of such items
        // can be inserted.
        if (id != null && findIndex(id) >= 0) {
            ClientSingleton.toLog("SmartListUpdater", "insert skipped — item already exists: " + id);
            return false;
        }
        // Out-of-range positions are clamped rather than rejected: with 4 items, -2 inserts at 0
        // and 10 appends at 4.
        int safeIndex = Math.max(0, Math.min(index, list.size()));
        list.add(safeIndex, item);
        ClientSingleton.toLog("SmartListUpdater", "inserted at " + safeIndex + ": " + id);
        return true;
    }

    /**
     * Removes the item with the given ID from the list.
     *
     * @param id the ID of the item to remove
     * @return the removed item, or null if not found
     */
    public T remove(String id) {
        int index = findIndex(id);
        if (index < 0) {
            ClientSingleton.toLog("SmartListUpdater", "remove skipped — not found: " + id);
            return null;
        }
        T removed = list.remove(index);
        ClientSingleton.toLog("SmartListUpdater", "removed at " + index + ": " + id);
        return removed;
    }

    /**
     * Moves an item from its current position to a new index.
     * The item keeps the same object identity.
     *
     * @param id       the ID of the item to move
     * @param toIndex  the target index
     * @return true if moved, false if not found or already at target
     */
    public boolean move(String id, int toIndex) {
        int fromIndex = findIndex(id);
        if (fromIndex < 0) {
            ClientSingleton.toLog("SmartListUpdater", "move skipped — not found: " + id);
            return false;
        }
        // Already in place: nothing is removed or re-added and no change event fires.
        if (fromIndex == toIndex) {
            return false;
        }
        // The same instance is taken out and put back, so this fires a removal followed by an
        // addition.
        T item = list.remove(fromIndex);

        // After removal, indices shift — adjust toIndex if needed
        int adjustedIndex = fromIndex < toIndex ? toIndex - 1 : toIndex;
        // toIndex counts positions before the removal. With 5 items, moving 1 to 4 re-adds at 3,
        // just ahead of the item that was first at 4. Targets past the end append, and negative
        // targets go to 0.
        adjustedIndex = Math.max(0, Math.min(adjustedIndex, list.size()));

        list.add(adjustedIndex, item);
        ClientSingleton.toLog("SmartListUpdater", "moved " + id + ": " + fromIndex + " → " + adjustedIndex);
        return true;
    }

    /**
     * Replaces the item at the matched index with a new item.
     * Uses set() on the backing list.
     *
     * @param id      the ID of the item to replace
     * @param newItem the replacement item
     * @return true if replaced, false if not found
     */
    public boolean replace(String id, T newItem) {
        int index = findIndex(id);
        if (index < 0) {
            return false;
        }
        // The position is kept, and the new item's ID is not compared with id.
        list.set(index, newItem);
        ClientSingleton.toLog("SmartListUpdater", "replaced at " + index + ": " + id);
        return true;
    }

    /**
     * Finds the index of an item by its ID.
     *
     * @param id the ID to search for
     * @return the index, or -1 if not found
     */
    public int findIndex(String id) {
        // A null ID never matches, so remove, move, replace and contains treat it as absent.
        if (id == null) return -1;
        // Linear scan where the first match wins. Items whose extractor returns null never match.
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            String itemId = idExtractor.apply(item);
            if (id.equals(itemId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the index of the first item matching a predicate.
     *
     * @param predicate the condition to test
     * @return the index, or -1 if not found
     */
    public int findIndex(Predicate<T> predicate) {
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the current size of the list
     */
    public int size() {
        return list.size();
    }

    /**
     * Returns the item at the given index, or null if out of bounds.
     *
     * @param index the position
     * @return the item, or null
     */
    public T getAt(int index) {
        if (index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    /**
     * @return true if an item with the given ID exists
     */
    public boolean contains(String id) {
        return findIndex(id) >= 0;
    }
}
