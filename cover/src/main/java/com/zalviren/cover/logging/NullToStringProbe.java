/*
 * Its toString always throws a NullPointerException, from throwing null.
 */
package com.zalviren.cover.logging;

public final class NullToStringProbe {
  @Override
  public final String toString() {
    throw null;
  }
}
