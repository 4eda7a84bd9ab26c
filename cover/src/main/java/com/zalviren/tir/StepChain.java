package com.zalviren.tir;

import com.zalviren.tir.steps.values.LValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Steps in order, each made from the value of the step before it. */
public final class StepChain {

  private final List<LValue> steps = new ArrayList<>();

  private StepChain(final LValue first) {
    steps.add(first);
  }

  public static StepChain start(final LValue first) {
    return new StepChain(first);
  }

  private LValue last() {
    return steps.get(steps.size() - 1);
  }

  /** Adds the step made from the last step's value. */
  public StepChain map(final Function<LValue, LValue> next) {
    steps.add(next.apply(last()));
    return this;
  }

  /** Adds the steps made from the last step's value. */
  public StepChain flatMap(final Function<LValue, List<LValue>> next) {
    steps.addAll(next.apply(last()));
    return this;
  }

  public List<LValue> toList() {
    return new ArrayList<>(steps);
  }
}
