package com.zalviren.cover.provider;

import com.zalviren.tir.term.core.Term;

/**
 * One candidate value: the term that makes it, its rank (higher is preferred) and the provider that
 * offered it.
 */
public final class ObjectProviderResult implements Comparable<ObjectProviderResult> {
  private final Term term;
  private final int rank;
  private final ResultMatcherSettings provider;

  public ObjectProviderResult(Term term, int rank, ResultMatcherSettings provider) {
    this.term = term;
    this.rank = rank;
    this.provider = provider;
  }

  public Term term() {
    return term;
  }

  public int rank() {
    return rank;
  }

  public ResultMatcherSettings provider() {
    return provider;
  }

  @Override
  public int compareTo(ObjectProviderResult other) {
    return Integer.compare(rank, other.rank);
  }

  @Override
  public String toString() {
    return term + " (" + rank + ")";
  }
}
