package com.zalviren.cover.commons.reflect;

/** The method that a reference resolves to: the class that implements it and its name there. */
public final class ResolvedMethod {
  public final String className;
  public final String methodName;

  public ResolvedMethod(final String className, final String methodName) {
    this.className = className;
    this.methodName = methodName;
  }
}
