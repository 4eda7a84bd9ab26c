package com.zalviren.cover.sandbox.execution;

/**
 * The policy under which user code runs. Frameworks that the user's code starts may need what
 * the policy forbids while they initialise; each relaxation holds on its thread until closed.
 */
public final class UserCodeExecutionPolicy {
  private static final ThreadLocal<Integer> RELAXED = ThreadLocal.withInitial(() -> 0);

  private UserCodeExecutionPolicy() {}

  /** Whether a relaxation is open on the current thread. */
  static boolean isRelaxed() {
    return RELAXED.get() > 0;
  }

  /** A relaxation of the policy on the current thread, until closed. */
  public abstract static class Relaxation implements AutoCloseable {
    Relaxation() {
      RELAXED.set(RELAXED.get() + 1);
    }

    @Override
    public void close() {
      RELAXED.set(RELAXED.get() - 1);
    }
  }

  /** While ByteBuddy installs its agent. */
  public static final class RelaxPermissionsForByteBuddyInitialization extends Relaxation {
  }

  /** While Mockito initialises its mock maker. */
  public static final class RelaxPermissionsForMockitoInitialization extends Relaxation {
  }

  /** While a Spring application context starts. */
  public static final class RelaxPermissionsForSpringStartup extends Relaxation {
  }
}
