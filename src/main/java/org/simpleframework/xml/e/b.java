package org.simpleframework.xml.e;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache whose entries can be accessed concurrently by many threads.
 * It is backed by a concurrent hash map and never evicts entries.
 */
public class b<T> extends ConcurrentHashMap<Object, T> implements a_2<T> {

   /**
    * Stores the value under the key and replaces any earlier one. As in ConcurrentHashMap, a null
    * key or value throws.
    */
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
}
