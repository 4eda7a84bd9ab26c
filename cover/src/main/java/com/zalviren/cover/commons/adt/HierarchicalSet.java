/*
 * Builds sets as chains: each node keeps its own added elements plus a link to its parent, so
 * adding shares the parent instead of copying it. with and withAll keep only elements not already
 * present anywhere in the chain, and return the same instance when nothing is new. Levels
 * therefore stay disjoint, and size is a plain sum fixed at construction. Lookups and streams walk
 * up from a node through every parent.
 */
package com.zalviren.cover.commons.adt;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * A set that consists of the union of an optional parent set and a set of additional elements.
 *
 * <p>Adding elements does not copy the elements of the parent set.
 *
 * @param <T> the element type of the set.
 */
public final class HierarchicalSet<T> {

  private final @Nullable HierarchicalSet<T> parent;
  private final Set<T> additionalElements;
  private int size;

  /**
   * The caller must ensure the element is absent from the parent chain, or size would count it
   * twice.
   */
  private HierarchicalSet(HierarchicalSet<T> parent, T element) {
    this.parent = parent;
    this.additionalElements = Collections.singleton(element);
    this.size = parent.size + 1;
  }

  /**
   * Raw types are used here; s must hold only elements absent from the parent chain, which withAll
   * ensures.
   */
  private HierarchicalSet(HierarchicalSet parent, LinkedHashSet s) {
    this.parent = parent;
    this.additionalElements = s;
    this.size = parent.size + s.size();
  }

  private HierarchicalSet(Set<T> accessIdentifiers) {
    this.parent = null;
    // The root keeps the given set by reference, not as a copy.
    this.additionalElements = accessIdentifiers;
    this.size = this.additionalElements.size();
  }

  /** The size of this set. === ((parent == null) ? 0 : parent.size) + additionalElements.size() */
  public final int getSize() {
    return size;
  }

  public final Stream<T> stream() {
    Stream<T> additionals = additionalElements.stream();
    if (parent != null) {
      // Parent elements come first, so the stream runs from the root down to this node; recursion
      // depth equals chain length.
      Stream<T> parentElements = parent.stream();
      return Stream.concat(parentElements, additionals);
    }

    return additionals;
  }

  public final boolean contains(T needle) {
    // A miss checks every level up to the root, so the cost grows with chain depth.
    return additionalElements.contains(needle) || (parent != null && parent.contains(needle));
  }

  public static <T> HierarchicalSet<T> with(HierarchicalSet<T> set, T access) {
    // For example, adding x to {a} gives a new child node of size 2, while adding a again returns
    // the same set.
    return !set.contains(access) ? new HierarchicalSet<>(set, access) : set;
  }

  public static <T> HierarchicalSet<T> withAll(HierarchicalSet<T> x, Set<T> accessIdentifiers) {
    // Works on a copy so the caller's set is untouched; for {a} plus {a,b}, the new child holds
    // only {b}.
    LinkedHashSet<T> diff = new LinkedHashSet<>(accessIdentifiers);
    diff.removeIf(x::contains);
    return !diff.isEmpty() ? new HierarchicalSet<>(x, diff) : x;
  }

  public static <T> HierarchicalSet<T> of(Set<T> accessIdentifiers) {
    return new HierarchicalSet<>(accessIdentifiers);
  }

  public static <T> HierarchicalSet<T> empty() {
    return new HierarchicalSet<>(new LinkedHashSet<>());
  }

  @Override
  public final String toString() {
    // Sets with fewer than six elements print in full, including the parent chain. Larger sets
    // hide the parent, and also hide their own elements once those number six or more.
    return this.size < 6
        ? "HierarchicalSet{"
            + "size="
            + this.size
            + ", parent="
            + this.parent
            + ", additionalElements="
            + this.additionalElements
            + '}'
        : additionalElements.size() < 6
            ? "HierarchicalSet{"
                + "size="
                + this.size
                + ", parent="
                + (parent == null ? "null" : "[truncated]")
                + ", additionalElements="
                + this.additionalElements
                + '}'
            : "HierarchicalSet{"
                + "size="
                + this.size
                + ", parent="
                + (parent == null ? "null" : "non-null")
                + ", additionalElements=[truncated]}";
  }
}
