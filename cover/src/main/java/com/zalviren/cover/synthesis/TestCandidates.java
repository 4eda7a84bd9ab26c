package com.zalviren.cover.synthesis;

import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.tir.StepSequence;
import com.zalviren.tir.TestBody;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.core.Term;

/** The candidate values that the providers offer, as the seeds of test bodies. */
public final class TestCandidates {

  private TestCandidates() {
  }

  /** The steps of the candidate's term, with the term's result as the root. */
  public static TestBody toBody(final ObjectProviderResult candidate) {
    final Term term = candidate.term();
    final Step root = term.result() instanceof Step ? (Step) term.result() : null;
    return new TestBody(new StepSequence(term.statements(), root));
  }
}
