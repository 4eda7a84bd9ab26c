package com.zalviren.cover.provider;

import com.zalviren.tir.term.core.Term;

/**
 * One call found by a {@link CallProvider}: the term that makes it, its rank (higher is preferred)
 * and the provider.
 */
public class CallResult implements Comparable<CallResult> {
  public final Term term;
  public final int rank;
  public final CallProvider provider;

  public CallResult(Term term, int rank, CallProvider provider) {
    this.term = term;
    this.rank = rank;
    this.provider = provider;
  }

  @Override
  public final int compareTo(CallResult other) {
    return Integer.compare(rank, other.rank);
  }

  @Override
  public String toString() {
    return term + " (" + rank + ")";
  }
}
