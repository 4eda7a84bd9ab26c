package com.zalviren.tir;

import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Steps that make a value, and the step whose value it is. Scenarios chain: each step of a chain
 * is made from the value of the one before.
 */
public class Scenario {

  private final List<Step> steps;
  private final Step result;

  public Scenario(final List<? extends Step> steps, final Step result) {
    this.steps = new ArrayList<>(steps);
    this.result = result;
  }

  /** The single step, which is also the value. */
  public static Scenario of(final Step step) {
    return new Scenario(Collections.singletonList(step), step);
  }

  /** The steps so far and the step made from the value, which is the new value. */
  public Scenario map(final Function<? super Step, ? extends Step> next) {
    final Step step = next.apply(result);
    final List<Step> all = new ArrayList<>(steps);
    all.add(step);
    return new Scenario(all, step);
  }

  /** The steps so far and the scenario made from the value, whose value is the new value. */
  public Scenario flatMap(final Function<? super Step, Scenario> next) {
    final Scenario following = next.apply(result);
    final List<Step> all = new ArrayList<>(steps);
    all.addAll(following.steps);
    return new Scenario(all, following.result);
  }

  public List<Step> getSteps() {
    return Collections.unmodifiableList(steps);
  }

  public Step getResult() {
    return result;
  }
}
