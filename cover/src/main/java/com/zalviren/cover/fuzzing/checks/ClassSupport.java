package com.zalviren.cover.fuzzing.checks;

import com.zalviren.cover.commons.support.SupportLevel;

/** Whether the fuzzer can write tests for a class. */
public final class ClassSupport {

  private ClassSupport() {
  }

  /**
   * A class is supported when a test can name it: no primitive, array, synthetic, anonymous or
   * local class.
   */
  public static boolean isSupported(final Class<?> type, final SupportLevel level) {
    return !type.isPrimitive() && !type.isArray() && !type.isSynthetic()
        && !type.isAnonymousClass() && !type.isLocalClass();
  }
}
