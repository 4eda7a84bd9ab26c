package com.zalviren.tir.steps.expr.answer;

import com.zalviren.tir.steps.core.actions.CallRealMethodAction;
import com.zalviren.tir.steps.core.actions.CallRealMethodAction;

/** The stubbed method calls the real method: the same as a {@link CallRealMethodAction}. */
public class CallRealMethodAnswer extends CallRealMethodAction {
}
