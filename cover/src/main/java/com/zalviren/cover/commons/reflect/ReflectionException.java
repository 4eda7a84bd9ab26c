/*
 * Unchecked wrapper whose getMessage returns the given message, or the cause's own message, rather
 * than the cause's toString.
 */
package com.zalviren.cover.commons.reflect;

public final class ReflectionException extends RuntimeException
{

  private final String message;

  public ReflectionException(String message, Throwable cause)
  {
    super(cause);
    this.message = message;
  }

  public ReflectionException(Throwable cause)
  {
    super(cause);
    this.message = cause.getMessage();
  }

  @Override
  public final String getMessage()
  {
    return message;
  }
}
