package net.calrora.client.utils.image;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.calrora.client.connector.utils.resources.ImageResource;

/**
 * A size-bounded image cache. Each entry weighs what sizeOf says (one per entry unless a
 * subclass overrides it); when the summed weight passes maxSize, the least recently used entries
 * are dropped until it fits again. A get counts as a use.
 */
public class ImageCacheHashMap {

    private final int maxSize;
    private final LinkedHashMap<String, ImageResource> map = new LinkedHashMap<>(16, 0.75f, true);
    private int size;

    public ImageCacheHashMap(int maxSize) {
        this.maxSize = maxSize;
    }

    protected int sizeOf(String key, ImageResource value) {
        return 1;
    }

    public synchronized boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public synchronized ImageResource get(String key) {
        return map.get(key);
    }

    public synchronized ImageResource put(String key, ImageResource value) {
        size += sizeOf(key, value);
        ImageResource previous = map.put(key, value);
        if (previous != null) {
            size -= sizeOf(key, previous);
        }
        trimToSize();
        return previous;
    }

    public synchronized ImageResource remove(String key) {
        ImageResource previous = map.remove(key);
        if (previous != null) {
            size -= sizeOf(key, previous);
        }
        return previous;
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, ImageResource>> iterator = map.entrySet().iterator();
        while (size > maxSize && iterator.hasNext()) {
            Map.Entry<String, ImageResource> eldest = iterator.next();
            size -= sizeOf(eldest.getKey(), eldest.getValue());
            iterator.remove();
        }
    }
}
