package com.zalviren.tir.types.constraint;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ConcreteTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.VariableTypeTerm;

import java.lang.reflect.TypeVariable;

/**
 * The variable is the given class type, whose arguments (usually fresh variables) must meet the
 * bounds that the class declares for its type parameters.
 */
public class TypeConstraint extends EqualityConstraint {

  public TypeConstraint(final VariableTypeTerm variable, final ConcreteTypeTerm type) {
    super(variable, type);
  }

  @Override
  boolean reduce(final ConstraintSolver.State state) {
    if (!super.reduce(state)) {
      return false;
    }
    if (!(getRight() instanceof ClassTypeTerm)) {
      return true;
    }
    final ClassTypeTerm type = (ClassTypeTerm) getRight();
    final Term[] arguments = type.getTypeArguments();
    final TypeVariable<?>[] parameters = type.getTypeClass().getTypeParameters();
    for (int i = 0; i < arguments.length; i++) {
      for (final Term bound : new VariableTypeTerm(parameters[i]).getBounds()) {
        if (!state.subtype(arguments[i], type.getSubstitution().apply(bound))) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return getLeft() + " := " + getRight();
  }
}
