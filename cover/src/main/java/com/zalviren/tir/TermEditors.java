package com.zalviren.tir;

import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.core.Term;

/** Makes the editors that put terms into tests. */
public final class TermEditors {

  private TermEditors() {
  }

  /** An editor that writes right after the step of the test. */
  public static TermEditor forTerm(final TestCase test, final Term step) {
    return new TermEditor(test, (Step) step);
  }
}
