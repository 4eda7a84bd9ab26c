package com.zalviren.cover.health;

/**
 * Designed to check that the connected classes are alive.
 */
public interface Pinger {

  /**
   * Convenience method. Checks for alive and in case of a runtime exception returns false.
   *
   * @return indicates status of attached class: true if available, false if an exception was
   *     thrown or the class is not available.
   */
  default boolean isAlive() {
    // Only RuntimeException maps to false, so Errors still propagate. A ping that returns false
    // also gives false.
    try {
      return ping();
    } catch (RuntimeException ex) {
      return false;
    }
  }

  /**
   * Designed to check that the connected classes are alive.
   *
   * @return indicates status of attached class: may return true if available, or throw an exception
   *     or return false if the value is not available or cannot be retrieved.
   */
  boolean ping();
}
