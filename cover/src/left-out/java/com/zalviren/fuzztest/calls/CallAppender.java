/*
 * Turns a receiver step into a step sequence: a fresh copy of the resolved argument setup steps,
 * then an act step calling the stored method on that receiver with the resolved argument values,
 * which becomes the sequence's result.
 */
package com.zalviren.fuzztest.calls;

import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.StepSequence;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Constructs a chain of calls. */
public final class CallAppender implements Function<Step, StepSequence> {
  private final MethodCallFactory.CallArguments context;
  private final ClassBuilder factory;
  private final MethodRef block;

  CallAppender(MethodCallFactory.CallArguments context, ClassBuilder factory, MethodRef block) {
    this.context = context;
    this.factory = factory;
    this.block = block;
  }

  @Override
  public final StepSequence apply(Step lhs) {
    // The copy gives each apply its own list, so the shared setup list in context never gains the
    // act step.
    List<Step> stmts = new ArrayList<>(context.setup);
    ActStep s = ClassBuilder.createAct(block, lhs, context.values);
    stmts.add(s);
    return new StepSequence(stmts, s);
  }
}
