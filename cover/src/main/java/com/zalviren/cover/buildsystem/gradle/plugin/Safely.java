package com.zalviren.cover.buildsystem.gradle.plugin;

import java.util.Optional;
import java.util.function.Supplier;

import org.gradle.api.UnknownDomainObjectException;
import org.gradle.api.logging.Logger;

/**
 * Tries each supplier in turn and returns the first non-null result, so that Gradle APIs which
 * differ between versions can be reached. Missing domain objects and missing methods are logged
 * at debug level and the next supplier is tried.
 */
final class Safely {

  private final Logger logger;

  Safely(Logger logger) {
    this.logger = logger;
  }

  @SafeVarargs
  final <Result> Optional<Result> getFirst(Supplier<Result>... implementations) {
    // the caller's frame, used to identify the call site in log messages
    StackTraceElement level = new Exception().getStackTrace()[1];
    for (int i = 0; i < implementations.length; i++) {
      Supplier<Result> implementation = implementations[i];
      // Only the two caught types move on to the next supplier; any other exception or error
      // reaches the caller.
      try {
        Result value = implementation.get();
        // Null counts as unavailable, so a supplier cannot return null as a real result.
        if (value != null) {
          return Optional.of(value);
        }
      } catch (UnknownDomainObjectException e) {
        // The index is zero-based: "action #1" is the second supplier.
        logger.debug("{} action #{}: {}", level, i, e.getMessage());
      } catch (NoSuchMethodError e) {
        logger.debug("{} action #{} no such method: {}", level, i, e.getMessage());
      }
    }

    logger.debug("{} all {} actions failed", level, implementations.length);
    // Also empty when no suppliers were passed.
    return Optional.empty();
  }

  /**
   * Runs the actions in turn until one completes; the same two failures move on to the next.
   */
  void runFirst(Runnable... actions) {
    for (int i = 0; i < actions.length; i++) {
      try {
        actions[i].run();
        return;
      } catch (UnknownDomainObjectException e) {
        logger.debug("action #{}: {}", i, e.getMessage());
      } catch (NoSuchMethodError e) {
        logger.debug("action #{} no such method: {}", i, e.getMessage());
      }
    }
    logger.debug("all {} actions failed", actions.length);
  }
}
