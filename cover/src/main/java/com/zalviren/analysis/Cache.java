package com.zalviren.analysis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Values computed once per key. */
public final class Cache<K, V> {
  private final Map<K, V> values = new ConcurrentHashMap<>();

  public V getOrCompute(K key, Function<K, V> compute) {
    final V known = values.get(key);
    if (known != null) {
      return known;
    }
    final V value = compute.apply(key);
    values.put(key, value);
    return value;
  }
}
