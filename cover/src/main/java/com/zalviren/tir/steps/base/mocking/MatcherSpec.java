package com.zalviren.tir.steps.base.mocking;

import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;

/** Which arguments a stubbed call accepts, as test files give it. */
public abstract class MatcherSpec implements ArgumentMatcher {
}
