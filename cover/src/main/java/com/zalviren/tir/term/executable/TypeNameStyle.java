/*
 * Renders a type term as a Java type name through the term visitor, and the two constants differ
 * only in how a class is named: simple or canonical. Array terms add "[]" to their component's
 * name, and class terms list their arguments in angle brackets. Type variables render as the class
 * ConcreteTypeTerm.erasureOf gives for them, and wildcards render as one of their bounds. Raw
 * terms are rejected.
 */
package com.zalviren.tir.term.executable;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

enum TypeNameStyle implements Term.TypeTermVisitor<String> {
  SIMPLE_NAME {
    @Override
    final String nameFromTerm(final ClassTypeTerm classTerm) {
      return classTerm.getTypeClass().getSimpleName();
    }
  },
  SOURCE_NAME {
    @Override
    final String nameFromTerm(final ClassTypeTerm classTerm) {
      return classTerm.getTypeClass().getCanonicalName();
    }
  };

  abstract String nameFromTerm(final ClassTypeTerm classTerm);

  @Override
  public String visitArrayTypeTerm(final ArrayTypeTerm arrayTerm) {
    return arrayTerm.getComponentType().accept(this) + "[]";
  }

  @Override
  public String visitClassTypeTerm(final ClassTypeTerm classTerm) {
    final StringBuilder buffer = new StringBuilder(this.nameFromTerm(classTerm));

    final Term[] typeArguments = classTerm.getTypeArguments();

    // If any argument is raw, the whole argument list is omitted, so a term with arguments String
    // and raw renders as just its class name.
    if (typeArguments.length > 0
        && Stream.of(typeArguments).noneMatch(RawTypeTerm.class::isInstance)) {
      buffer.append("<");
      for (int index = 0; index < typeArguments.length; index++) {
        if (index > 0) {
          // Separates arguments with a comma and no space, as in "Map<String,Integer>".
          buffer.append(",");
        }
        buffer.append(typeArguments[index].accept(this));
      }
      buffer.append(">");
    }

    return buffer.toString();
  }

  @Override
  public String visitRawTypeTerm(final RawTypeTerm rawTypeTerm) {
    throw new UnsupportedOperationException("Cannot compute source name for raw types");
  }

  @Override
  public String visitVariableTypeTerm(final VariableTypeTerm variableTerm) {
    return ConcreteTypeTerm.of(ConcreteTypeTerm.erasureOf(variableTerm)).build().accept(this);
  }

  @Override
  public String visitWildcardTypeTerm(final WildcardTypeTerm wildcardTerm) {
    Optional<Term> upperBound = wildcardTerm.getUpperBound();
    // The upper bound is preferred over the lower one, so ? super Integer renders as Integer, and
    // "?" is used only when neither bound is present.
    if (upperBound.isPresent()) {
      return upperBound.get().accept(this);
    } else {
      Optional<Term> lowerBound = wildcardTerm.getLowerBound();
      if (lowerBound.isPresent()) {
        return lowerBound.get().accept(this);
      } else {
        return "?";
      }
    }
  }
}
