package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.reflect.ClassSets;
import com.zalviren.tir.statements.GuardedCall;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.steps.core.TestStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility functions for handling thrown exceptions.
 */
public final class ThrownExceptions {

  /**
   * Extract all the exception types declared by the methods and constructors
   * called in a sequence of statements. The resulting list is sorted by type name.
   *
   * @param statements Collection of TIR statements
   * @return a sorted list of reflective exception types
   */
  public static List<Class<?>> collectExceptionTypes(List<? extends TestStep> statements) {
    // The set drops duplicate types declared by several calls.
    Set<Class<?>> exceptionTypes = new LinkedHashSet<>();
    for (TestStep statement : statements) {
      if (statement instanceof MethodCall) {
        MethodCall call = (MethodCall)statement;
        // A guarded call contributes no declared exceptions.
        exceptionTypes.addAll(
          (call instanceof GuardedCall &&
            ((GuardedCall)call).isGuarded()) ?
            Collections.emptyList() :
            Arrays.asList(call.getMethod().toMethod().getExceptionTypes()));
      }
      if (statement instanceof ConstructorCall) {
        exceptionTypes.addAll(Arrays.asList(
          ((ConstructorCall) statement).getConstructor().toConstructor().getExceptionTypes()));
      }
    }
    // reduce is applied to the collected set, and the result is sorted by canonical name so the
    // order does not depend on statement order.
    return ClassSets.reduce(exceptionTypes).stream()
      .sorted(Comparator.comparing(Class::getCanonicalName))
      .collect(Collectors.toList());
  }
}
