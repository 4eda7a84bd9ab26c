package com.zalviren.cover.commons.adt;

import java.util.IdentityHashMap;
import java.util.Iterator;

/** A mutable set-like collection that uses object reference identity rather than equality. */
public final class IdentitySet implements Iterable<Object> {

  /**
   * Keys are compared with ==, so equal but distinct objects are kept separately.
   */
  private IdentityHashMap<Object, Boolean> identityMap = new IdentityHashMap<>();

  public final void add(Object key) {
    this.identityMap.put(key, Boolean.TRUE);
  }

  /**
   * @return true if and only if the given object is in this {@code IdentitySet}. This check is
   *     fully based on reference equality, relying on {@link System#identityHashCode(Object)}.
   */
  public final boolean contains(Object key) {
    // Unknown keys give FALSE instead of null, which avoids unboxing a null.
    return this.identityMap.getOrDefault(key, Boolean.FALSE);
  }

  public final void addAll(IdentitySet rhs) {
    // Merges rhs into this set and leaves rhs unchanged. Every stored value is TRUE, so the OR
    // always keeps TRUE.
    rhs.identityMap.forEach(
        (ref, value) ->
            this.identityMap.compute(
                ref,
                (k, v) ->
                    v == null
                        ? value
                        : v | value)); // Java will unbox the two boolean to perform bitwise OR
  }

  /**
   * Returns an iterator over the values contained in this collection.
   *
   * @return an iterator
   */
  @Override
  public final Iterator<Object> iterator() {
    // Order follows IdentityHashMap and is unspecified.
    return this.identityMap.keySet().iterator();
  }
}
