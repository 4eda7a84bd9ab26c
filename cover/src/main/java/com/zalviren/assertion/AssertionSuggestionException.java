/*
 * Checked exception carrying a message and, optionally, a cause, both passed straight to
 * Exception.
 */
package com.zalviren.assertion;

public final class AssertionSuggestionException extends Exception {
  public AssertionSuggestionException(String message) {
    super(message);
  }

  public AssertionSuggestionException(String message, Throwable cause) {
    super(message, cause);
  }
}
