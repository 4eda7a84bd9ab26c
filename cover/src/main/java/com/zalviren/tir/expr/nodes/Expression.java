package com.zalviren.tir.expr.nodes;

import com.zalviren.tir.expr.refs.ValueRef;
import com.zalviren.tir.term.executable.Term;

/**
 * An expression of a test: a step, or a term made of steps, as the fuzz engine builds and rewrites
 * it. Every step is one. The hints ({@link #inline()}, {@link #toLocal()}) tell the source writer
 * whether the value is written where it is used or held in a local variable of its own.
 */
public interface Expression {

  /** The type of the value. */
  Term type();

  /** Same as {@link #type()}. */
  Term getType();

  /** The name that tells the step apart from every other step, also in copies of its test. */
  Reference getReference();

  /** Same as {@link #getReference()}. */
  Handle getHandle();

  /** Same as {@link #getReference()}: where the step stands in its test. */
  Handle getLocation();

  /** Same as {@link #getReference()}: the place of the step in its test. */
  default Handle getPosition() {
    return getHandle();
  }

  /** The expression that refers to the value: this one. */
  default Expression toReference() {
    return this;
  }

  /** Where the source writer puts the value. */
  Placement getPlacement();

  /** Has the value written where it is used; returns this expression. */
  Expression inline();

  /** Same as {@link #inline()}. */
  Expression inlined();

  /** Same as {@link #inline()}: the value is written as the argument it is passed as. */
  Expression asArgument();

  /** Has the value held in a local variable of its own; returns this expression. */
  Expression toLocal();

  /** Same as {@link #toLocal()}. */
  Expression toVariable();

  /** Same as {@link #toLocal()}. */
  Expression asVariable();

  /** Same as {@link #toLocal()}: the value is assigned to a variable. */
  Expression assign();

  /** The expression to use for the value: this one. */
  Expression resolve();

  /**
   * Has the value take the place of the target: it gets the target's reference, so what refers to
   * the target by reference finds this value instead.
   */
  void bindTo(Expression target);

  /** Records that other code refers to the value, so it is kept in a variable. */
  void markReferenced();

  /** Same as {@link #markReferenced()}. */
  void markUsed();

  /** Whether other code refers to the value. */
  boolean isReferenced();

  /** Where the source writer puts a value. */
  enum Placement {
    /** As the writer sees fit. */
    DEFAULT,
    /** Where the value is used. */
    INLINE,
    /** In a local variable of its own. */
    LOCAL
  }

  /** The name of a step, equal for the same step in every copy of a test. */
  class Reference implements ValueRef, com.zalviren.tir.blocks.keys.BlockKey {

    private final int index;

    protected Reference(final int index) {
      this.index = index;
    }

    public int id() {
      return index;
    }

    public int getIndex() {
      return index;
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof Reference && ((Reference) other).index == index;
    }

    @Override
    public int hashCode() {
      return index;
    }

    @Override
    public String toString() {
      return "s" + index;
    }
  }

  /** The reference of a step, handed out by the step itself. */
  final class Handle extends Reference {

    public Handle(final int index) {
      super(index);
    }
  }
}
