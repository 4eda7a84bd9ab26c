package com.zalviren.tir.code.statements;

import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.List;

/** Verifies how often a method of a mock was called: {@code verify(target, times(n)).method(...)}. */
public interface VerifyMockStatement {

  Step target();

  ExecutableTerm method();

  int expectedInvocations();

  List<ArgumentMatcher> argumentMatchers();
}
