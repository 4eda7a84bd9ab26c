package com.zalviren.tir;

import com.zalviren.tir.term.executable.ExecutableTerm;

/** The unit a test is about: the method or constructor under test. */
public final class TestUnit {

  private final ExecutableTerm invocation;
  private final UnitInfo unitInfo;

  public TestUnit(final ExecutableTerm invocation, final UnitInfo unitInfo) {
    this.invocation = invocation;
    this.unitInfo = unitInfo;
  }

  public ExecutableTerm getInvocation() {
    return invocation;
  }

  /** Same as {@link #getInvocation()}. */
  public ExecutableTerm getMethod() {
    return getInvocation();
  }

  public UnitInfo getUnitInfo() {
    return unitInfo;
  }

  /** The class that declares the method under test. */
  public Class<?> getTargetClass() {
    return invocation.getExecutable().getDeclaringClass();
  }

  /** The type that declares the method under test. */
  public com.zalviren.tir.term.executable.ClassTypeTerm getOwner() {
    return invocation.getDeclaringType();
  }
}
