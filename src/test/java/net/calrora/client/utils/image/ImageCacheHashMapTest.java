package net.calrora.client.utils.image;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.calrora.client.connector.utils.resources.ImageResource;

class ImageCacheHashMapTest {

    @Test
    void leastRecentlyUsedImagesGoWhenTheSummedSizePassesTheLimit() {
        // Sized like ImageUtil's caches: fit area / 1024, here 10 per image, limit 25.
        ImageCacheHashMap cache = new ImageCacheHashMap(25) {
            @Override
            protected int sizeOf(String key, ImageResource image) {
                return (int) ((image.getFitWidth() * image.getFitHeight()) / 1024.0);
            }
        };
        cache.put("a", new ImageResource(null, 128, 80));
        cache.put("b", new ImageResource(null, 128, 80));
        cache.get("a");
        cache.put("c", new ImageResource(null, 128, 80));

        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("c"));

        cache.remove("a");
        cache.put("d", new ImageResource(null, 128, 80));
        assertTrue(cache.containsKey("c"));
        assertTrue(cache.containsKey("d"));
    }
}
