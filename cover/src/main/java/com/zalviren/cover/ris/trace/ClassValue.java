package com.zalviren.cover.ris.trace;

/** A class object recorded in the trace, by its name. */
public class ClassValue implements TraceElement {
  public final String className;

  public ClassValue(String className) {
    this.className = className;
  }

  @Override
  public String getDescription() {
    return className + ".class";
  }

  @Override
  public String toString() {
    return getDescription();
  }
}
