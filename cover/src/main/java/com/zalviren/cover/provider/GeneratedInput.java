package com.zalviren.cover.provider;

import com.zalviren.tir.term.core.Term;

/**
 * One stubbing found by a {@link CaseGenerator}: the term that makes it, its rank (higher is
 * preferred) and the generator.
 */
public final class GeneratedInput implements Comparable<GeneratedInput> {
  public final Term term;
  public final int rank;
  public final CaseGenerator generator;

  public GeneratedInput(Term term, int rank, CaseGenerator generator) {
    this.term = term;
    this.rank = rank;
    this.generator = generator;
  }

  @Override
  public int compareTo(GeneratedInput other) {
    return Integer.compare(rank, other.rank);
  }

  @Override
  public String toString() {
    return term + " (" + rank + ")";
  }
}
