/*
 * Decider that chains other deciders in the order SimpleStack iterates them. It returns the first
 * method verdict that is not MAYBE and the first class decision that is not UNKNOWN. When no
 * delegate decides, the result is MAYBE with no reason, or unknown.
 */
package com.zalviren.shaded.cover.ris.transform.decision;

import com.zalviren.shaded.cover.ris.runtime.util.SimpleStack;

public final class CompositeDecider implements Decider {
  private final SimpleStack<Decider> delegates;

  public CompositeDecider() {
    this.delegates = new SimpleStack<>();
  }

  public final void add(final Decider delegate) {
    this.delegates.add(delegate);
  }

  @Override
  public final MethodDecision decide(
      final String className,
      final String methodName,
      final String methodDescriptor) {
    // With no delegates added the loop is skipped and the result is MAYBE.
    for (final Decider delegate : this.delegates) {
      final MethodDecision delegateDecision =
          delegate.decide(className, methodName, methodDescriptor);
      if (delegateDecision.decision != MethodDecision.Verdict.MAYBE) {
        return delegateDecision;
      }
    }
    // Yeah, this is just a null. Mainly for readability:
    final String noReason = null;
    return new MethodDecision(MethodDecision.Verdict.MAYBE, noReason);
  }

  @Override
  public final ClassDecision classify(final String className) {
    // SOME also stops the search, and a delegate that keeps the interface's default classify
    // always returns SOME.
    for (final Decider delegate : this.delegates) {
      final ClassDecision delegateDecision = delegate.classify(className);
      if (delegateDecision.coverage != ClassDecision.Coverage.UNKNOWN) {
        return delegateDecision;
      }
    }
    return ClassDecision.unknown();
  }
}
