package com.zalviren.tir.step.eval;

import com.zalviren.tir.step.eval.EvalStep;

/** An evaluated function. */
public interface EvalFunctionStep extends EvalStep {
}
