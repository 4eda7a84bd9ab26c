package com.zalviren.tir.term.executable;

import com.zalviren.tir.types.constraint.FreshTypeVariable;

import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** A type variable, declared by a class or method, or fresh for solving constraints. */
public class VariableTypeTerm extends Term implements com.zalviren.tir.model.code.types.TypeVariable {

  private final TypeVariable<?> variable;
  /** Parsed on first use: bounds may refer back to the variable, as in {@code T extends Comparable<T>}. */
  private List<Term> bounds;

  public VariableTypeTerm(final TypeVariable<?> variable) {
    this.variable = variable;
  }

  /** A variable that occurs nowhere else. */
  public static VariableTypeTerm fresh() {
    return new VariableTypeTerm(new FreshTypeVariable<>());
  }

  @Override
  public <R> R accept(final TypeTermVisitor<R> visitor) {
    return visitor.visitVariableTypeTerm(this);
  }

  public TypeVariable<?> getVariable() {
    return variable;
  }

  /** The declared bounds; {@code Object} for an unbounded declared variable, none for a fresh one. */
  public List<Term> getBounds() {
    if (bounds == null) {
      bounds = Term.fromTypes(Arrays.asList(variable.getBounds()));
    }
    return bounds;
  }

  @Override
  public Optional<TypeVariable<?>> asTypeVariable() {
    return Optional.of(variable);
  }

  @Override
  void collectVariables(final Set<TypeVariable<?>> variables) {
    variables.add(variable);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof VariableTypeTerm
        && variable.equals(((VariableTypeTerm) other).variable);
  }

  @Override
  public int hashCode() {
    return variable.hashCode();
  }

  @Override
  public String toString() {
    return variable.getName();
  }
}
