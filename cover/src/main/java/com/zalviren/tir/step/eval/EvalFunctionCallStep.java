package com.zalviren.tir.step.eval;

import com.zalviren.tir.step.eval.EvalStep;

/** A call of an evaluated function. */
public interface EvalFunctionCallStep extends EvalStep {
}
