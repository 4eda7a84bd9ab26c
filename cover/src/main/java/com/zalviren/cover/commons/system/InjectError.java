package com.zalviren.cover.commons.system;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Supplier;

/**
 * Test hooks enabled by system properties named "com.zalviren.inject." plus a key. Without the
 * property, every method here does nothing.
 */
public final class InjectError {

  /**
   * While the property is enabled, each step runs once, in the order it was added. After the queue
   * is empty, inject does nothing.
   */
  public static final class Scenario<E extends Throwable> {
    private final String errorInjectionKey;
    /**
     * The queue is the builder's own instance, so scenarios built from one builder drain the same
     * steps.
     */
    private final Queue<Supplier<E>> actions;

    private Scenario(final String errorInjectionKey, final Queue<Supplier<E>> actions) {
      this.errorInjectionKey = errorInjectionKey;
      this.actions = actions;
    }

    public void inject() throws E {
      if (shouldInject(errorInjectionKey) && !actions.isEmpty()) {
        // A step that returns null, as thenDoNothing and thenRun do, uses up its turn without
        // throwing.
        E maybeException = actions.poll().get();
        if (maybeException != null) {
          throw maybeException;
        }
      }
    }
  }

  public static final class Builder<E extends Throwable> {
    private final String errorInjectionKey;
    private final Queue<Supplier<E>> actions = new ArrayDeque<>();

    private Builder(final String errorInjectionKey) {
      this.errorInjectionKey = errorInjectionKey;
    }

    private Builder<E> addStep(final Supplier<E> potentialExceptionSupplier) {
      actions.add(potentialExceptionSupplier);
      return this;
    }

    public Builder<E> thenThrow(final Supplier<E> exceptionSupplier) {
      return addStep(exceptionSupplier);
    }

    public Builder<E> thenDoNothing() {
      return addStep(() -> null);
    }

    public Builder<E> thenRun(final Runnable runnable) {
      return addStep(
          () -> {
            runnable.run();
            return null;
          });
    }

    public Scenario<E> build() {
      return new Scenario<>(errorInjectionKey, actions);
    }
  }

  public static final String ERROR_INJECTION_PROPERTY_PREFIX = "com.zalviren.inject.";

  private InjectError() {
    throw new AssertionError("Class cannot be instantiated!");
  }

  public static <E extends Throwable> Builder<E> scenario(String errorInjectionKey) {
    return new Builder<>(errorInjectionKey);
  }

  /**
   * @param key sub-key of property {@value ERROR_INJECTION_PROPERTY_PREFIX}, e.g. passing {@code
   *     "foo"} will look at the value of system property {@value ERROR_INJECTION_PROPERTY_PREFIX}
   *     {@code foo}
   * @return {@code true} if the system property to test if error injection is enabled for {@code
   *     key} is set to {@code true}.
   */
  public static boolean shouldInject(String key) {
    // Boolean.getBoolean is true only when the value equals "true", ignoring case.
    return Boolean.getBoolean(ERROR_INJECTION_PROPERTY_PREFIX + key);
  }

  /**
   * @param key Name of the error injection property to check
   * @return {@code Optional.empty()} if there is no such key, an optional containing 0 if it was
   *     set to {@code true} and an optional containing the number if it was set to any other value.
   */
  public static Optional<Integer> hasIntOrDefaultKey(String key) {
    final String value = System.getProperty(ERROR_INJECTION_PROPERTY_PREFIX + key);
    if (value == null) {
      return Optional.empty();
    } else if ("true".equals(value)) {
      // "true" selects the caller's default, reported here as 0.
      return Optional.of(0);
    } else {
      try {
        return Optional.of(Integer.parseInt(value));
      } catch (NumberFormatException e) {
        // Any other value that is not an integer counts as unset.
        return Optional.empty();
      }
    }
  }

  public static void inject(String key, Runnable errorInjector) {
    if (shouldInject(key)) {
      errorInjector.run();
    }
  }

  public static <E extends Throwable> void injectException(
      String key, Supplier<E> exceptionSupplier) throws E {
    if (shouldInject(key)) {
      throw exceptionSupplier.get();
    }
  }

  public static void injectDelay(String key, Duration duration) {
    Optional<Integer> customDuration = hasIntOrDefaultKey(key);
    if (!customDuration.isPresent()) return;
    long remaining = customDuration.get();
    // Zero, negative or "true" falls back to the given duration. For example, "500" sleeps 500 ms.
    if (remaining <= 0) remaining = duration.toMillis();
    long startTime = System.currentTimeMillis();
    while (remaining > 0) {
      try {
        // An interrupt does not end the delay. Sleeping resumes for the time still left.
        Thread.sleep(remaining);
      } catch (InterruptedException ignored) {
        // Estimate how much longer we need to sleep for
        // in case the thread was interrupted.
      }
      long now = System.currentTimeMillis();
      // Subtracts the time since the last wake-up. For example, with 500 ms left and an interrupt
      // after 200 ms, the loop sleeps 300 ms more.
      remaining -= now - startTime;
      startTime = now;
    }
  }

  /**
   * @return Any property starting with {@value ERROR_INJECTION_PROPERTY_PREFIX} which is formatted
   *     like {@code key=value} or an empty list when no such property is set.
   */
  public static List<String> getInjectProperties() {
    final Enumeration<?> propKeys = System.getProperties().propertyNames();
    final List<String> result = new ArrayList<>();

    while (propKeys.hasMoreElements()) {
      // The cast assumes every system property name is a String.
      final String propKey = (String) propKeys.nextElement();
      if (propKey.startsWith(ERROR_INJECTION_PROPERTY_PREFIX)) {
        result.add(propKey + "=" + System.getProperty(propKey));
      }
    }
    return result;
  }
}
