/*
 * Maps each key to an ordered list of values in a LinkedHashMap, appending on put and putAll. get
 * returns the live list or null. getOrEmpty returns a new, unstored empty list for absent keys.
 * asMap exposes the backing map itself, so edits through returned lists change the map.
 */
package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MultiMap<K, V> {

  private final Map<K, List<V>> map = new LinkedHashMap<>();

  public final List<V> get(K k) {
    return map.get(k);
  }

  public final List<V> getOrEmpty(K k) {
    List<V> result = this.get(k);
    return result == null ? new ArrayList<>() : result;
  }

  public final Map<K, List<V>> asMap() {
    return map;
  }

  public final void put(K k, V v) {
    List<V> existing = map.get(k);
    if (existing != null) {
      existing.add(v);
    } else {
      List<V> toPut = new ArrayList<>();
      toPut.add(v);
      map.put(k, toPut);
    }
  }

  public final void putAll(K k, List<V> v) {
    List<V> existing = map.get(k);
    if (existing != null) {
      existing.addAll(v);
    } else {
      // Copies v so later changes to the caller's list don't alter the stored list.
      map.put(k, new ArrayList<>(v));
    }
  }

  public final boolean containsKey(K k) {
    return map.containsKey(k);
  }

  public final void clear() {
    map.clear();
  }
}
