package net.calrora.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.calrora.client.views.tabs.speeddial.flow.utils.ThreeObjects;

/**
 * Links found in chat text: the href and its range end where the link ends.
 */
class MyUtilsTest {

    @Test
    void linkFollowedByACommaEndsBeforeTheComma() {
        List<ThreeObjects<String, Integer, Integer>> links = MyUtils.bindLink("see http://example.com/a, then more");
        assertEquals(1, links.size());
        assertEquals("http://example.com/a", links.get(0).getFirst());
        assertEquals(4, links.get(0).getSecond());
        assertEquals(24, links.get(0).getThird());
    }
}
