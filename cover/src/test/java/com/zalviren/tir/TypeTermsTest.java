package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Solution;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.VariableTypeTerm;
import com.zalviren.tir.types.constraint.ConstraintSolver;
import com.zalviren.tir.types.constraint.FreshTypeVariable;
import com.zalviren.tir.types.constraint.SolverContext;
import com.zalviren.tir.types.constraint.SubtypeConstraint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

/** The rules of the type model over reflection: equality, printing, supertypes, inference. */
class TypeTermsTest {

  @SuppressWarnings("serial")
  static class Names extends ArrayList<String> {
  }

  static Map<? extends Number, ? super Integer> bounded() {
    return null;
  }

  private static ClassTypeTerm type(final Class<?> cls, final Class<?>... arguments) {
    final Term[] terms = new Term[arguments.length];
    for (int i = 0; i < arguments.length; i++) {
      terms[i] = Term.of(arguments[i]);
    }
    return ClassTypeTerm.of(cls).buildWithArguments(terms);
  }

  @Test
  void typesAreEqualByClassAndArguments() throws Exception {
    assertEquals(type(List.class, String.class), type(List.class, String.class));
    assertEquals(type(List.class, String.class).hashCode(),
        type(List.class, String.class).hashCode());
    assertNotEquals(type(List.class, String.class), type(List.class, Integer.class));
    // A class as a reflected type is the raw type, not the generic declaration.
    assertEquals(type(List.class), Term.of(List.class));
    assertNotEquals(ClassTypeTerm.of(List.class).build(), Term.of(List.class));

    assertEquals("java.util.Map<? extends java.lang.Number, ? super java.lang.Integer>",
        Term.of(TypeTermsTest.class.getDeclaredMethod("bounded").getGenericReturnType())
            .toString());
    assertEquals("int[][]", Term.of(int[][].class).toString());
  }

  @Test
  void supertypesCarryTheTypeArguments() {
    assertEquals(Optional.of(type(Collection.class, String.class)),
        type(ArrayList.class, String.class).findSupertype(Collection.class));
    assertEquals(Optional.of(type(Iterable.class, String.class)),
        ((ClassTypeTerm) Term.of(Names.class)).findSupertype(Iterable.class));
    assertEquals(Optional.of(type(Map.class, String.class, Integer.class)),
        type(HashMap.class, String.class, Integer.class).findSupertype(Map.class));
    assertFalse(type(ArrayList.class, String.class).findSupertype(Runnable.class).isPresent());

    // The other way: the arguments that make a subclass a subtype.
    assertEquals(type(ArrayList.class, String.class), type(List.class, String.class).specialize(ArrayList.class));
    assertEquals(null, type(List.class, String.class).specialize(Integer.class));
  }

  @Test
  void solverBindsVariablesFromSubtypeConstraints() {
    final FreshTypeVariable<?> t = new FreshTypeVariable<>();
    final Term collectionOfT =
        ClassTypeTerm.of(Collection.class).buildWithArguments(new VariableTypeTerm(t));

    final Optional<Solution> solution = new ConstraintSolver(SolverContext.create())
        .add(new SubtypeConstraint(type(List.class, String.class), collectionOfT))
        .solve();
    assertEquals(Term.of(String.class), solution.get().asMap().get(t));

    assertFalse(new ConstraintSolver(SolverContext.create())
        .add(new SubtypeConstraint(type(List.class, String.class), collectionOfT))
        .add(new SubtypeConstraint(type(List.class, Integer.class), collectionOfT))
        .solve()
        .isPresent());
  }
}
