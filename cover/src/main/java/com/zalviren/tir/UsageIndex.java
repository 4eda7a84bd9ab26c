package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.step.DeclaredFieldStep;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** For each step of a test, the steps that use it, as the steps were when the index was made. */
public final class UsageIndex implements ValueUsage {

  private final List<Step> steps;
  private final Map<Step, List<Step>> usages = new IdentityHashMap<>();

  public UsageIndex(final List<Step> steps) {
    this.steps = new ArrayList<>(steps);
    for (final Step user : steps) {
      for (final Step operand : user.getOperands()) {
        if (operand != null) {
          usages.computeIfAbsent(operand, key -> new ArrayList<>()).add(user);
        }
      }
    }
  }

  /** The steps that use the step. */
  public List<Step> getUsages(final Expression step) {
    return usages.getOrDefault(step, Collections.emptyList());
  }

  /** The steps that read the field of the test class. */
  public List<Step> getFieldUsages(final EncodedField field) {
    final List<Step> users = new ArrayList<>();
    for (final Step step : steps) {
      if (step instanceof DeclaredFieldStep && ((DeclaredFieldStep) step).fieldName().equals(field.name())) {
        users.add(step);
      }
    }
    return users;
  }

  @Override
  public boolean isUsed(final Expression value) {
    return !getUsages(value).isEmpty();
  }
}
