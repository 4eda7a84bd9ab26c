/*
 * Holds a BiPredicate over a method identifier and its advice, stored once by the constructor,
 * under the MethodFilters.MethodFilter type.
 */
package com.zalviren.analysis.testability;

import com.zalviren.advice.MethodAdvice;
import com.zalviren.analysis.advice.methods.MethodFilters;
import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.function.BiPredicate;

@Deprecated
public final class MethodPredicateAdapter implements MethodFilters.MethodFilter {

  private BiPredicate<MethodIdentifier, MethodAdvice> predicate;

  public MethodPredicateAdapter(BiPredicate<MethodIdentifier, MethodAdvice> predicate) {
    this.predicate = predicate;
  }

}
