package com.zalviren.cover.analysis.assertion;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Finds the methods whose class checks itself with Java {@code assert} statements. javac gives
 * each class that holds an {@code assert} the synthetic static field {@code $assertionsDisabled}.
 */
public final class AllOutAssertDetector {

  private static final String ASSERTIONS_DISABLED = "$assertionsDisabled";

  private AllOutAssertDetector() {
  }

  public static boolean matches(final MethodIdentifier method, final SandboxClassLoader loader) {
    for (final Field field : method.getClass(loader).getDeclaredFields()) {
      if (field.isSynthetic() && Modifier.isStatic(field.getModifiers())
          && ASSERTIONS_DISABLED.equals(field.getName())) {
        return true;
      }
    }
    return false;
  }
}
