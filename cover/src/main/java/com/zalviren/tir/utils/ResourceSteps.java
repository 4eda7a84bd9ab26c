package com.zalviren.tir.utils;

import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.base.CallStep;
import com.zalviren.tir.steps.model.Step;

import java.util.Optional;

/** Steps that close a resource, which the source writer turns into try-with-resources. */
public final class ResourceSteps {

  private ResourceSteps() {
  }

  /** The step as a call of {@code close()} on an {@link AutoCloseable}, if it is one. */
  public static Optional<CallStep> closeCallOf(final Step step) {
    if (!(step instanceof InvocationStep) || ((InvocationStep) step).getReceiver() == null) {
      return Optional.empty();
    }
    final InvocationStep call = (InvocationStep) step;
    final boolean isClose = call.method().getName().equals("close")
        && call.method().getParameterCount() == 0
        && call.getReceiver().type().matches(AutoCloseable.class::isAssignableFrom);
    return isClose ? Optional.of(call) : Optional.empty();
  }
}
