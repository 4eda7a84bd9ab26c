package com.zalviren.tir.steps.core.actions;

import com.zalviren.tir.steps.base.mocking.ActionSpec;

/** The stubbed method runs an answer that the source writer writes as a lambda. */
public abstract class AnswerAction extends ActionSpec {
}
