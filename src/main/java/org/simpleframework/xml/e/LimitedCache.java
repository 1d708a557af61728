package org.simpleframework.xml.e;

import java.util.LinkedHashMap;
import java.util.Map;

import org.simpleframework.xml.util.Cache;

/**
 * Cache that holds at most a fixed number of entries. Entries are kept
 * in insertion order, and once the limit is exceeded the entry that was
 * inserted first is dropped.
 */
public class LimitedCache<T> extends LinkedHashMap<Object, T> implements Cache<T> {

   private final int capacity;

   /**
    * Defaults to a limit of 50000 entries.
    */
   public LimitedCache() {
      this(50000);
   }

   public LimitedCache(int capacity) {
      this.capacity = capacity;
   }

   @Override
   public void cache(Object key, T value) {
      put(key, value);
   }

   @Override
   public T take(Object key) {
      return remove(key);
   }

   @Override
   public T fetch(Object key) {
      return get(key);
   }

   @Override
   public boolean contains(Object key) {
      return containsKey(key);
   }

   /**
    * LinkedHashMap calls this after each put. Returning true drops the eldest entry, so with a
    * limit of 2 the third new key evicts the first. Re-putting an existing key keeps its position.
    */
   @Override
   protected boolean removeEldestEntry(Map.Entry<Object, T> value) {
      return size() > capacity;
   }
}
