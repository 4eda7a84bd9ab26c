package com.zalviren.indexer.util;

/** Carries any throwable through code that only lets unchecked exceptions pass. */
public final class UncheckedThrowable extends RuntimeException {
  public UncheckedThrowable(Throwable cause) {
    super(cause);
  }

  /** Throws the carried throwable as it was. */
  public void rethrow() {
    throw UncheckedThrowable.<RuntimeException>sneaky(getCause());
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
