package com.zalviren.tir;

import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The classes steps refer to: the classes of their values and those declaring what they call. */
public final class ReferencedClasses {

  private ReferencedClasses() {
  }

  /** The classes the setup steps of a test refer to. */
  public static Set<Class<?>> fromSetup(final List<? extends Step> setup) {
    return fromStatements(setup);
  }

  /** The classes the statements refer to; every statement is a step. */
  public static Set<Class<?>> fromStatements(final List<?> statements) {
    final Set<Class<?>> classes = new LinkedHashSet<>();
    for (final Object statement : statements) {
      final Step step = (Step) statement;
      step.type().findJavaClass().filter(cls -> !cls.isPrimitive()).ifPresent(classes::add);
      if (step instanceof InvocationStep) {
        classes.add(((InvocationStep) step).method().getExecutable().getDeclaringClass());
      }
    }
    return classes;
  }
}
