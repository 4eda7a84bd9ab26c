package com.zalviren.analysis;

import com.zalviren.analysis.testability.TestabilityReason;
import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.Map;

/**
 * A way to make a value of a class that the index found: the method (usually a constructor) and
 * what is known of its class.
 */
public final class MethodCandidate {
  public final MethodIdentifier methodId;
  public final ClassInfo classInfo;

  public MethodCandidate(final MethodIdentifier methodId, final ClassInfo classInfo) {
    this.methodId = methodId;
    this.classInfo = classInfo;
  }

  /** Whether the class can be named from the tests, and how worth a call each constructor is. */
  public static final class ClassInfo {
    public final boolean accessible;
    public final Map<MethodIdentifier, TestabilityReason> constructors;

    public ClassInfo(
        final boolean accessible, final Map<MethodIdentifier, TestabilityReason> constructors) {
      this.accessible = accessible;
      this.constructors = constructors;
    }
  }
}
