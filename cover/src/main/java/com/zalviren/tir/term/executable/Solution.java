package com.zalviren.tir.term.executable;

import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A substitution of terms for type variables, as found by solving type constraints or as given
 * by the type arguments of a class.
 */
public final class Solution {

  private final Map<TypeVariable<?>, Term> bindings = new LinkedHashMap<>();

  public Solution() {
  }

  /**
   * Binds each variable to the term at the same index. No terms (a raw type) bind nothing.
   *
   * @throws CyclicSubstitutionException if a variable would be bound to a term that holds it
   */
  public static Solution of(final TypeVariable<?>[] variables, final Term[] terms)
      throws CyclicSubstitutionException {
    final Solution solution = new Solution();
    if (terms.length == 0) {
      return solution;
    }
    if (variables.length != terms.length) {
      throw new IllegalArgumentException(
          variables.length + " variables but " + terms.length + " terms");
    }
    for (int i = 0; i < variables.length; i++) {
      final Term term = terms[i];
      if (!term.equals(new VariableTypeTerm(variables[i]))
          && term.freeVariables().contains(variables[i])) {
        throw new CyclicSubstitutionException(variables[i].getName() + " occurs in " + term);
      }
      solution.put(variables[i], term);
    }
    return solution;
  }

  public static Solution singleton(final TypeVariable<?> variable, final Term term) {
    return new Solution().put(variable, term);
  }

  /** The binding of the type variables of the term's class to its type arguments. */
  public static Solution forTerm(final ClassTypeTerm term) {
    return term.getSubstitution();
  }

  public Solution put(final TypeVariable<?> variable, final Term term) {
    bindings.put(variable, term);
    return this;
  }

  /** Adds the bindings of the other solution to this one. */
  public Solution merge(final Solution other) {
    bindings.putAll(other.bindings);
    return this;
  }

  public Map<TypeVariable<?>, Term> asMap() {
    return Collections.unmodifiableMap(bindings);
  }

  /** Replaces every bound variable in the term by its binding, once. */
  /** Same as {@link #asMap()}. */
  public Map<TypeVariable<?>, Term> getAssignments() {
    return asMap();
  }

  /** Same as {@link #asMap()}. */
  public Map<TypeVariable<?>, Term> getBindings() {
    return asMap();
  }

  /** Same as {@link #apply(Term)}. */
  public Term substitute(final Term term) {
    return apply(term);
  }

  public Term apply(final Term term) {
    return term.accept(new Substitute());
  }

  private final class Substitute implements Term.TypeTermVisitor<Term> {

    private Term[] all(final Term[] terms) {
      final Term[] result = new Term[terms.length];
      for (int i = 0; i < terms.length; i++) {
        result[i] = terms[i].accept(this);
      }
      return result;
    }

    private List<Term> all(final List<Term> terms) {
      final List<Term> result = new ArrayList<>(terms.size());
      for (final Term term : terms) {
        result.add(term.accept(this));
      }
      return result;
    }

    @Override
    public Term visitClassTypeTerm(final ClassTypeTerm term) {
      if (bindings.isEmpty()) {
        return term;
      }
      final ClassTypeTerm enclosing = term.getEnclosingType();
      return new ClassTypeTerm(term.getTypeClass(), all(term.getTypeArguments()),
          enclosing == null ? null : (ClassTypeTerm) enclosing.accept(this));
    }

    @Override
    public Term visitArrayTypeTerm(final ArrayTypeTerm term) {
      return term.getComponentType().accept(this).arrayOf();
    }

    @Override
    public Term visitVariableTypeTerm(final VariableTypeTerm term) {
      return bindings.getOrDefault(term.getVariable(), term);
    }

    @Override
    public Term visitWildcardTypeTerm(final WildcardTypeTerm term) {
      return new WildcardTypeTerm(all(term.getUpperBounds()),
          term.getLowerBound().map(bound -> Collections.singletonList(bound.accept(this)))
              .orElse(Collections.emptyList()));
    }

    @Override
    public Term visitRawTypeTerm(final RawTypeTerm term) {
      return term;
    }
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof Solution && bindings.equals(((Solution) other).bindings);
  }

  @Override
  public int hashCode() {
    return bindings.hashCode();
  }

  @Override
  public String toString() {
    return bindings.entrySet().stream()
        .map(e -> e.getKey().getName() + " := " + e.getValue())
        .collect(Collectors.joining(", ", "{", "}"));
  }
}
