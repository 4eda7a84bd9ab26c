package com.zalviren.tir.code.statements;

import com.zalviren.tir.code.mocks.parts.MockAction;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.List;

/** Stubs a static method on a mocked class: {@code target.when(() -> method(...)).then(actions)}. */
public interface StaticStubStatement {

  ExecutableTerm method();

  /** The step whose value is the {@code MockedStatic} of the class. */
  Step target();

  List<MockAction> actions();
}
