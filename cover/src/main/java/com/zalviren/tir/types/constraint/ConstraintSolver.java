package com.zalviren.tir.types.constraint;

import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ConcreteTypeTerm;
import com.zalviren.tir.term.executable.RawTypeTerm;
import com.zalviren.tir.term.executable.Solution;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.VariableTypeTerm;
import com.zalviren.tir.term.executable.WildcardTypeTerm;

import java.io.Serializable;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Finds types for the type variables in a set of equality and subtype constraints.
 *
 * <p>Every variable that occurs in a constraint is an unknown. Constraints are reduced to
 * bindings and to lower and upper bounds of the unknowns. A variable with lower bounds is bound
 * to the most general of them, one with only upper bounds to the most specific of them. The
 * resulting substitution is checked against every constraint again.</p>
 */
public final class ConstraintSolver {

  private static final List<Class<?>> WIDENING = Arrays.asList(
      byte.class, short.class, int.class, long.class, float.class, double.class);

  private final SolverContext context;
  private final List<Constraint> constraints = new ArrayList<>();

  public ConstraintSolver(final SolverContext context) {
    this.context = context;
  }

  public ConstraintSolver add(final Constraint constraint) {
    constraints.add(constraint);
    return this;
  }

  public ConstraintSolver addAll(final Collection<? extends Constraint> all) {
    constraints.addAll(all);
    return this;
  }

  /** The substitution that meets every constraint added so far, empty if there is none. */
  public Optional<Solution> solve() {
    final State state = new State();
    for (final Constraint constraint : constraints) {
      if (!constraint.reduce(state)) {
        return Optional.empty();
      }
    }
    if (!state.resolveBounds()) {
      return Optional.empty();
    }
    final Solution solution = new Solution();
    state.bindings.forEach((variable, term) -> solution.put(variable, state.close(term)));
    // Check the result: with every binding applied, each constraint must still hold.
    final State check = new State();
    for (final Constraint constraint : constraints) {
      if (!check.holds(constraint, solution)) {
        return Optional.empty();
      }
    }
    return Optional.of(solution);
  }

  /** Bindings and bounds found while reducing the constraints. */
  static final class State {
    final Map<TypeVariable<?>, Term> bindings = new LinkedHashMap<>();
    final Map<TypeVariable<?>, List<Term>> lower = new LinkedHashMap<>();
    final Map<TypeVariable<?>, List<Term>> upper = new LinkedHashMap<>();
    private int depth;

    /** Applies the bindings found so far, until no bound variable is left. */
    Term close(final Term term) {
      Term current = term;
      for (int i = 0; i <= bindings.size(); i++) {
        final Term next = substitution().apply(current);
        if (next.equals(current)) {
          break;
        }
        current = next;
      }
      return current;
    }

    private Solution substitution() {
      final Solution solution = new Solution();
      bindings.forEach(solution::put);
      return solution;
    }

    boolean holds(final Constraint constraint, final Solution solution) {
      final Term left = solution.apply(constraint.getLeft());
      final Term right = solution.apply(constraint.getRight());
      return constraint instanceof SubtypeConstraint ? subtype(left, right) : equal(left, right);
    }

    boolean equal(final Term first, final Term second) {
      final Term a = close(first);
      final Term b = close(second);
      if (a.equals(b) || a instanceof RawTypeTerm || b instanceof RawTypeTerm) {
        return true;
      }
      if (a instanceof VariableTypeTerm) {
        return bind(((VariableTypeTerm) a).getVariable(), b);
      }
      if (b instanceof VariableTypeTerm) {
        return bind(((VariableTypeTerm) b).getVariable(), a);
      }
      if (a instanceof ArrayTypeTerm && b instanceof ArrayTypeTerm) {
        return equal(((ArrayTypeTerm) a).getComponentType(), ((ArrayTypeTerm) b).getComponentType());
      }
      if (a instanceof ClassTypeTerm && b instanceof ClassTypeTerm) {
        final ClassTypeTerm x = (ClassTypeTerm) a;
        final ClassTypeTerm y = (ClassTypeTerm) b;
        if (!x.getTypeClass().equals(y.getTypeClass())) {
          return false;
        }
        return x.isRaw() || y.isRaw() || allEqual(x.getTypeArguments(), y.getTypeArguments());
      }
      if (a instanceof WildcardTypeTerm && b instanceof WildcardTypeTerm) {
        return allEqual(a.subterms(), b.subterms())
            && ((WildcardTypeTerm) a).getLowerBound().isPresent()
            == ((WildcardTypeTerm) b).getLowerBound().isPresent();
      }
      return false;
    }

    private boolean allEqual(final Term[] first, final Term[] second) {
      if (first.length != second.length) {
        return false;
      }
      for (int i = 0; i < first.length; i++) {
        if (!equal(first[i], second[i])) {
          return false;
        }
      }
      return true;
    }

    private boolean bind(final TypeVariable<?> variable, final Term term) {
      if (term.freeVariables().contains(variable)) {
        return false;
      }
      bindings.put(variable, term);
      final List<Term> lowers = lower.remove(variable);
      final List<Term> uppers = upper.remove(variable);
      if (lowers != null) {
        for (final Term bound : lowers) {
          if (!subtype(bound, term)) {
            return false;
          }
        }
      }
      if (uppers != null) {
        for (final Term bound : uppers) {
          if (!subtype(term, bound)) {
            return false;
          }
        }
      }
      return true;
    }

    boolean subtype(final Term sub, final Term sup) {
      if (depth > 64) {
        // Recursive bounds such as T extends Comparable<T> are not followed any further.
        return true;
      }
      depth++;
      try {
        return reduceSubtype(close(sub), close(sup));
      } finally {
        depth--;
      }
    }

    private boolean reduceSubtype(final Term a, final Term b) {
      if (a.equals(b) || a instanceof RawTypeTerm || b instanceof RawTypeTerm) {
        return true;
      }
      if (a instanceof VariableTypeTerm) {
        final TypeVariable<?> variable = ((VariableTypeTerm) a).getVariable();
        if (addBound(upper, variable, b)) {
          for (final Term bound : new ArrayList<>(lower.getOrDefault(variable, new ArrayList<>()))) {
            if (!subtype(bound, b)) {
              return false;
            }
          }
        }
        return true;
      }
      if (b instanceof VariableTypeTerm) {
        final TypeVariable<?> variable = ((VariableTypeTerm) b).getVariable();
        if (addBound(lower, variable, a)) {
          for (final Term bound : new ArrayList<>(upper.getOrDefault(variable, new ArrayList<>()))) {
            if (!subtype(a, bound)) {
              return false;
            }
          }
        }
        return true;
      }
      if (b instanceof WildcardTypeTerm) {
        return ((WildcardTypeTerm) b).getUpperBounds().stream().allMatch(bound -> subtype(a, bound));
      }
      if (a instanceof WildcardTypeTerm) {
        return subtype(((WildcardTypeTerm) a).getUpperBound().orElse(Terms.OBJECT), b);
      }
      if (a.isPrimitive() || b.isPrimitive()) {
        if (!a.isPrimitive() || !b.isPrimitive()) {
          return false;
        }
        final int from = WIDENING.indexOf(a.findClass().get());
        final int to = WIDENING.indexOf(b.findClass().get());
        return from >= 0 && to > from
            || char.class.equals(a.findClass().get()) && to >= WIDENING.indexOf(int.class);
      }
      if (a instanceof ArrayTypeTerm) {
        if (b instanceof ArrayTypeTerm) {
          final Term x = ((ArrayTypeTerm) a).getComponentType();
          final Term y = ((ArrayTypeTerm) b).getComponentType();
          return x.isPrimitive() || y.isPrimitive() ? x.equals(y) : subtype(x, y);
        }
        return b.matches(cls -> cls == Object.class || cls == Cloneable.class
            || cls == Serializable.class);
      }
      if (a instanceof ClassTypeTerm && b instanceof ClassTypeTerm) {
        final ClassTypeTerm target = (ClassTypeTerm) b;
        final Optional<ClassTypeTerm> supertype =
            ((ClassTypeTerm) a).findSupertype(target.getTypeClass());
        if (!supertype.isPresent()) {
          return false;
        }
        if (supertype.get().isRaw() || target.isRaw()) {
          return true;
        }
        final Term[] actual = supertype.get().getTypeArguments();
        final Term[] wanted = target.getTypeArguments();
        for (int i = 0; i < wanted.length; i++) {
          if (!contained(actual[i], wanted[i])) {
            return false;
          }
        }
        return true;
      }
      return false;
    }

    /** Whether the type argument {@code actual} fits the type argument {@code wanted}. */
    private boolean contained(final Term actual, final Term wanted) {
      if (wanted instanceof WildcardTypeTerm) {
        final WildcardTypeTerm wildcard = (WildcardTypeTerm) wanted;
        final Term upperOfActual = actual instanceof WildcardTypeTerm
            ? ((WildcardTypeTerm) actual).getUpperBound().orElse(Terms.OBJECT) : actual;
        if (wildcard.getLowerBound().isPresent()) {
          final Optional<Term> lowerOfActual = actual instanceof WildcardTypeTerm
              ? ((WildcardTypeTerm) actual).getLowerBound() : Optional.of(actual);
          return lowerOfActual.isPresent() && subtype(wildcard.getLowerBound().get(),
              lowerOfActual.get());
        }
        return wildcard.getUpperBounds().stream().allMatch(bound -> subtype(upperOfActual, bound));
      }
      return equal(actual, wanted);
    }

    private static boolean addBound(final Map<TypeVariable<?>, List<Term>> bounds,
        final TypeVariable<?> variable, final Term bound) {
      final List<Term> list = bounds.computeIfAbsent(variable, key -> new ArrayList<>());
      if (list.contains(bound)) {
        return false;
      }
      list.add(bound);
      return true;
    }

    /**
     * Binds the variables that only have bounds: to the most general lower bound, else to the
     * most specific upper bound. Variables whose bounds are all variables stay free.
     */
    boolean resolveBounds() {
      boolean progress = true;
      while (progress) {
        progress = false;
        final List<TypeVariable<?>> pending = new ArrayList<>(lower.keySet());
        upper.keySet().stream().filter(v -> !pending.contains(v)).forEach(pending::add);
        for (final TypeVariable<?> variable : pending) {
          if (bindings.containsKey(variable)) {
            continue;
          }
          final Optional<Term> choice = choose(variable);
          if (choice.isPresent()) {
            if (!bind(variable, choice.get())) {
              return false;
            }
            progress = true;
          }
        }
      }
      return true;
    }

    private Optional<Term> choose(final TypeVariable<?> variable) {
      final List<Term> lowers = concrete(lower.get(variable));
      if (!lowers.isEmpty()) {
        return Optional.of(extreme(lowers, false));
      }
      final List<Term> uppers = concrete(upper.get(variable));
      if (!uppers.isEmpty()) {
        return Optional.of(extreme(uppers, true));
      }
      return Optional.empty();
    }

    private List<Term> concrete(final List<Term> bounds) {
      final List<Term> result = new ArrayList<>();
      if (bounds != null) {
        for (final Term bound : bounds) {
          final Term closed = close(bound);
          if (!(closed instanceof VariableTypeTerm) && !(closed instanceof RawTypeTerm)) {
            result.add(closed);
          }
        }
      }
      return result;
    }

    /** The bound below (or above) all others, or the first one if there is none. */
    private Term extreme(final List<Term> bounds, final boolean lowest) {
      for (final Term candidate : bounds) {
        if (bounds.stream().allMatch(other -> lowest
            ? Terms.isSubclass(candidate, other) : Terms.isSubclass(other, candidate))) {
          return candidate;
        }
      }
      return bounds.get(0);
    }
  }

  /** Class-level checks on terms, without type arguments. */
  private static final class Terms {
    static final Term OBJECT = ClassTypeTerm.of(Object.class).build();

    static boolean isSubclass(final Term sub, final Term sup) {
      return sub instanceof ConcreteTypeTerm && sup instanceof ConcreteTypeTerm
          && ((ConcreteTypeTerm) sup).getTypeClass()
          .isAssignableFrom(((ConcreteTypeTerm) sub).getTypeClass());
    }
  }
}
