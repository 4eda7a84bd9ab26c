package com.zalviren.tir.code.statements;

import com.zalviren.tir.code.mocks.parts.MockAction;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.List;

/** Stubs a method of a mock: {@code when(target.method(...)).then(actions)}. */
public interface StubStatement {

  ExecutableTerm method();

  /** The step whose value is the mock. */
  Step target();

  List<MockAction> actions();
}
