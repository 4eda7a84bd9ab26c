package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/** Helpers on expressions. */
public final class Expressions {

  private Expressions() {
  }

  /** The steps the expression uses, directly or not, before it; without the expression itself. */
  public static Stream<Expression> subExpressions(final Expression expression) {
    final Set<Step> parts = new LinkedHashSet<>();
    for (final Step step : ((com.zalviren.tir.term.core.Term) expression).statements()) {
      step.collectParts(parts);
    }
    parts.remove(expression);
    return parts.stream().map(Expression.class::cast);
  }
}
