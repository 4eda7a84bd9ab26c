package com.zalviren.cover.sandbox.execution;

import javax.annotation.Nullable;

/**
 * A relaxation of the {@link UserCodeExecutionPolicy} on the current thread while open, if
 * {@code relax} is true; otherwise the policy stays as it is.
 */
public final class TemporarilyRelaxPolicy implements AutoCloseable {

  @Nullable private final UserCodeExecutionPolicy.Relaxation relaxation;

  public TemporarilyRelaxPolicy(boolean relax) {
    this.relaxation = relax ? new UserCodeExecutionPolicy.Relaxation() {} : null;
  }

  @Override
  public void close() {
    if (relaxation != null) {
      relaxation.close();
    }
  }
}
