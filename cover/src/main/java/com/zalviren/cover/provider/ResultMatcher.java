package com.zalviren.cover.provider;

import com.zalviren.cover.commons.adt.TriState;
import com.zalviren.tir.term.core.Term;

import java.util.List;

/**
 * Judges the values a chain of providers offers: whether one is good enough to take at once, and
 * which of several candidates to take.
 */
public interface ResultMatcher {

  /** YES takes the term at once, MAYBE keeps it as a candidate, NO drops it. */
  TriState matches(Term term);

  /** Picks one of the candidates, of which there are at least two. */
  Term select(List<Term> candidates);
}
