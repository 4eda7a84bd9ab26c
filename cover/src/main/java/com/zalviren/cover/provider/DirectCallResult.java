package com.zalviren.cover.provider;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.core.Term;

import java.util.function.Function;

/**
 * A call that a provider makes on a receiver given later: the function that writes the call for a
 * receiver, its rank (higher is preferred), the provider, and whether the call sets the receiver's
 * value to null.
 */
public final class DirectCallResult implements Comparable<DirectCallResult> {
  public final Function<Expression, Term> call;
  public final int rank;
  public final CallProvider provider;
  public final boolean setToNull;

  public DirectCallResult(
      Function<Expression, Term> call, int rank, CallProvider provider, boolean setToNull) {
    this.call = call;
    this.rank = rank;
    this.provider = provider;
    this.setToNull = setToNull;
  }

  /** A call that is the same whatever the receiver. */
  public DirectCallResult(Term term, int rank, CallProvider provider, boolean setToNull) {
    this(receiver -> term, rank, provider, setToNull);
  }

  @Override
  public int compareTo(DirectCallResult other) {
    return Integer.compare(rank, other.rank);
  }
}
