package com.zalviren.tir.steps.base.mocking;

import com.zalviren.tir.code.mocks.parts.MockAction;

/** What a stubbed method does, as test files give it. */
public abstract class ActionSpec implements MockAction {
}
