package com.zalviren.cover.g.threading;

import com.zalviren.shaded.org.objectweb.asm.Label;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds a set of active labels and, for each jump target, the labels to restore when that target
 * is reached. CriticalSectionTracker keeps two of these.
 */
final class CriticalLabelState {
  /** Labels currently marked as active. */
  private final Set<Label> activeLabels = new LinkedHashSet<>();
  /**
   * For each jump target, the labels that were active when jumping there; they become active again
   * once that target label is reached.
   */
  private final Map<Label, Set<Label>> postponedLabels = new LinkedHashMap<>();

  /** Marks every label that is active in {@code other} as active here as well. */
  public final void merge(CriticalLabelState other) {
    activeLabels.addAll(other.activeLabels);
  }

  /** Returns true if the given label is currently marked as active. */
  public final boolean contains(Label label) {
    return activeLabels.contains(label);
  }

  /**
   * Records the currently active labels under the given label, so that they are reactivated when
   * that label is activated.
   */
  public final void postpone(Label label) {
    // Repeated jumps to the same target accumulate, so the stored set is the union of the labels
    // active at each jump.
    postponedLabels.computeIfAbsent(label, ignored -> new LinkedHashSet<>()).addAll(activeLabels);
  }

  /** Marks all labels as inactive. */
  public final void clear() {
    // Postponed records are kept, so labels cleared here can come back when a recorded target is
    // reached later.
    activeLabels.clear();
  }

  /**
   * Marks the given label as active if {@code includeActiveLabel} is true. Any labels recorded for
   * it via {@link #postpone(Label)} are marked as active as well.
   */
  public final void activate(Label label, boolean includeActiveLabel) {
    if (includeActiveLabel) {
      activeLabels.add(label);
    }
    // A target that has never been jumped to restores nothing.
    activeLabels.addAll(postponedLabels.getOrDefault(label, Collections.emptySet()));
  }

  /** Returns true if any label is currently marked as active. */
  public final boolean isActive() {
    return !activeLabels.isEmpty();
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof CriticalLabelState)) {
      return false;
    }
    final CriticalLabelState that = (CriticalLabelState) other;
    // Set and map equality ignore insertion order, so states built in different orders still
    // compare equal.
    return this.activeLabels.equals(that.activeLabels)
        && this.postponedLabels.equals(that.postponedLabels);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(activeLabels, postponedLabels);
  }

  @Override
  public final String toString() {
    return String.format("{ active: %s, postponed: %s }", activeLabels, postponedLabels);
  }
}
