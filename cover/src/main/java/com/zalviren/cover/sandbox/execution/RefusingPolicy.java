package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.agent.defender.Capability;
import com.zalviren.cover.agent.defender.Policy;
import com.zalviren.cover.agent.defender.TrackerStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.SandboxingPolicyViolationMessage;

import javax.annotation.Nullable;

/**
 * The defender's policy while the sandbox is on: the code under test may not use any capability
 * (write, create or delete files, end the JVM, open sockets and the like) unless a relaxation of
 * the {@link UserCodeExecutionPolicy} is open on its thread, as while Spring, Mockito or ByteBuddy
 * start. A refused call throws a {@link ForbiddenByPolicyException} into the code under test.
 */
public final class RefusingPolicy implements Policy {

  public static final RefusingPolicy INSTANCE = new RefusingPolicy();

  private RefusingPolicy() {}

  @Override
  public void check(Capability capability, String methodName, String description,
      @Nullable Object instance, Object... args) {
    if (!UserCodeExecutionPolicy.isRelaxed()) {
      throw new ForbiddenByPolicyException(new BaseException(new SandboxingPolicyViolationMessage(
          "User code tried " + description + " (" + capability + ": " + methodName + ")")));
    }
  }

  @Override
  public void track(String methodName, String description, Object value) {}

  @Override
  public TrackerStore<?> getTrackerStore() {
    return TrackerStore.NULL;
  }
}
