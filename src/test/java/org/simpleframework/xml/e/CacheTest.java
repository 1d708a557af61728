/*
 * Checks both Cache implementations of this package through the shared interface, and checks the
 * order in which the size-bounded one evicts entries.
 */
package org.simpleframework.xml.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.simpleframework.xml.util.Cache;

public class CacheTest {

    @Test
    public void bothCachesStoreReplaceAndFind() {
        // Both must keep only the latest value for a key and answer null and false for a key never
        // cached.
        for (Cache<String> cache : new Cache[]{new ConcurrentCache<String>(), new LimitedCache<String>()}) {
            cache.cache("key", "first");
            cache.cache("key", "second");
            assertEquals("second", cache.fetch("key"));
            assertTrue(cache.contains("key"));
            assertFalse(cache.contains("other"));
            assertNull(cache.fetch("other"));
        }
    }

    @Test
    public void limitedCacheDropsTheEldestPastItsLimit() {
        LimitedCache<String> cache = new LimitedCache<>(2);
        cache.cache("one", "1");
        cache.cache("two", "2");
        // Replacing "one" must not move it forward: with a limit of 2, caching "three" still
        // evicts "one", so eviction follows first insertion order.
        cache.cache("one", "1 again");
        cache.cache("three", "3");
        assertFalse(cache.contains("one"));
        assertTrue(cache.contains("two"));
        assertTrue(cache.contains("three"));
    }
}
