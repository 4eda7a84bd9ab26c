package com.zalviren.tir.types.term;

import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.TypeVariable;
import java.util.Objects;

import javax.annotation.Nullable;

/** A type variable with the term it is bound to, or with one of its bounds. */
public final class VariableBinding {

  private final TypeVariable<?> variable;
  @Nullable private final Term value;
  @Nullable private final Term bound;

  private VariableBinding(final TypeVariable<?> variable, @Nullable final Term value,
      @Nullable final Term bound) {
    this.variable = variable;
    this.value = value;
    this.bound = bound;
  }

  public static VariableBinding of(final TypeVariable<?> variable) {
    return new VariableBinding(variable, null, null);
  }

  /** The variable bound to the term. */
  public VariableBinding bindTo(final Term term) {
    return new VariableBinding(variable, term, bound);
  }

  /** The variable with an upper bound. */
  public VariableBinding withBound(final Term term) {
    return new VariableBinding(variable, value, term);
  }

  @Override
  public boolean equals(final Object other) {
    if (!(other instanceof VariableBinding)) {
      return false;
    }
    final VariableBinding that = (VariableBinding) other;
    return variable.equals(that.variable) && Objects.equals(value, that.value)
        && Objects.equals(bound, that.bound);
  }

  @Override
  public int hashCode() {
    return Objects.hash(variable, value, bound);
  }

  @Override
  public String toString() {
    return variable.getName() + (value != null ? " := " + value : "")
        + (bound != null ? " <: " + bound : "");
  }
}
