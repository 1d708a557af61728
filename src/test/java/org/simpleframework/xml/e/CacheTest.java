package org.simpleframework.xml.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CacheTest {

    @Test
    public void bothCachesStoreReplaceAndFind() {
        for (a_2<String> cache : new a_2[]{new b<String>(), new c<String>()}) {
            cache.a("key", "first");
            cache.a("key", "second");
            assertEquals("second", cache.a("key"));
            assertTrue(cache.contains("key"));
            assertFalse(cache.contains("other"));
            assertNull(cache.a("other"));
        }
    }

    @Test
    public void limitedCacheDropsTheEldestPastItsLimit() {
        c<String> cache = new c<>(2);
        cache.a("one", "1");
        cache.a("two", "2");
        cache.a("one", "1 again");
        cache.a("three", "3");
        assertFalse(cache.contains("one"));
        assertTrue(cache.contains("two"));
        assertTrue(cache.contains("three"));
    }
}
