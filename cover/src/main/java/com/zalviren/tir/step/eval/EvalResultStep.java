package com.zalviren.tir.step.eval;

import com.zalviren.tir.step.eval.EvalStep;

/** The result of an evaluated function. */
public interface EvalResultStep extends EvalStep {
}
