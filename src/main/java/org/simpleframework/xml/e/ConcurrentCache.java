package org.simpleframework.xml.e;

import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.xml.util.Cache;

/**
 * Cache whose entries can be accessed concurrently by many threads.
 * It is backed by a concurrent hash map and never evicts entries.
 */
public class ConcurrentCache<T> extends ConcurrentHashMap<Object, T> implements Cache<T> {

   /**
    * Stores the value under the key and replaces any earlier one. As in ConcurrentHashMap, a null
    * key or value throws.
    */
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
}
