package com.zalviren.tir.code.mocks.parts;

import com.zalviren.tir.steps.base.mocking.DoNothingSpec;

/** The stubbed method does nothing. */
public class DoNothingAction extends DoNothingSpec {
}
