package com.zalviren.tir.steps.expr.answer;

import com.zalviren.tir.code.mocks.parts.DoNothingAction;

/** The stubbed method does nothing: the same as a {@link DoNothingAction}. */
public class DoNothingAnswer extends DoNothingAction {
}
