package com.zalviren.cover.g.threading;

import com.zalviren.shaded.org.objectweb.asm.Label;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * Tracks, while a method's instructions are visited in order, which labels have been followed by a
 * method call, field access or allocation on the current path. A jump to such a critical label is
 * reported by {@link #enterLabels(Label, Label...)}.
 */
final class CriticalSectionTracker {
  /** The first label we enter. */
  private static final Label initialLabel = new Label();
  /** Labels reached on the current path. */
  private final CriticalLabelState activeState = new CriticalLabelState();
  /**
   * Labels on the current path that have been followed by a method call, field access or
   * allocation.
   */
  private final CriticalLabelState criticalState = new CriticalLabelState();

  /**
   * The shared initialLabel is never placed in bytecode or used as a jump target. Entering it
   * makes method entry active, so a call before the first label already marks the path critical.
   */
  CriticalSectionTracker() {
    this.enterLabel(initialLabel);
  }

  final void mergeActive() {
    criticalState.merge(activeState);
  }

  /**
   * Returns true if any of the jump targets is a critical label; the current state is recorded
   * under every other target.
   */
  final boolean enterLabels(Label main, Label... other) {
    // An AtomicBoolean lets the lambda set the result.
    final AtomicBoolean wasPresent = new AtomicBoolean(false);
    Stream.concat(Stream.of(main), Stream.of(other))
        .forEach(label -> {
          // A target that is already critical means a jump back into code containing a call, field
          // access or allocation. For example, label L, then a call, then GOTO L returns true.
          // Every other target stores the current state so it can resume there.
          if (criticalState.contains(label)) {
            wasPresent.set(true);
          } else {
            activeState.postpone(label);
            criticalState.postpone(label);
          }
        });
    return wasPresent.get();
  }

  final void reset() {
    // Used after unconditional jumps; state comes back only through postponed records.
    activeState.clear();
    criticalState.clear();
  }

  final void enterLabel(Label label) {
    // The label becomes active here but turns critical only after a later mergeActive. Only
    // restored labels that were already critical count as critical now.
    activeState.activate(label, /* includeActiveLabel = */ true);
    criticalState.activate(label, /* includeActiveLabel = */ false);
  }

  public final boolean isCritical() {
    return criticalState.isActive();
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof CriticalSectionTracker)) {
      return false;
    }
    final CriticalSectionTracker that = (CriticalSectionTracker) other;
    return this.activeState.equals(that.activeState) && this.criticalState.equals(that.criticalState);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(activeState, criticalState);
  }

  @Override
  public final String toString() {
    return String.format("{ all: %s, critical: %s }", activeState, criticalState);
  }
}
