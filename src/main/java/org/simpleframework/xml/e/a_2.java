package org.simpleframework.xml.e;

/**
 * A cache of values by key.
 */
public interface a_2<T> {

   void a(Object key, T value);

   T a(Object key);

   boolean contains(Object key);
}
