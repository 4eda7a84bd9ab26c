package com.zalviren.cover.ris.trace;

/** A property source of a Spring bean recorded in the trace: its kind and its location. */
public class Advisor {
  public final String name;
  public final String source;

  public Advisor(String name, String source) {
    this.name = name;
    this.source = source;
  }

  @Override
  public String toString() {
    return name + " " + source;
  }
}
