package org.simpleframework.xml.e;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache that holds at most a fixed number of entries. Entries are kept
 * in insertion order, and once the limit is exceeded the entry that was
 * inserted first is dropped.
 */
public class c<T> extends LinkedHashMap<Object, T> implements a_2<T> {

   private final int a;

   /**
    * Defaults to a limit of 50000 entries.
    */
   public c() {
      this(50000);
   }

   public c(int capacity) {
      this.a = capacity;
   }

   @Override
   public void a(Object key, T value) {
      put(key, value);
   }

   @Override
   public T a(Object key) {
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
      return size() > a;
   }
}
