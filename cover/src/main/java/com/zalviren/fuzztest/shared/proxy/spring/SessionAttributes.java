/*
 * Stores attribute types and names as two public arrays; note that the constructor takes the types
 * first.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public class SessionAttributes {
  public final String[] names;
  public final Class<?>[] types;

  public SessionAttributes(Class<?>[] types, String[] names) {
    this.types = types;
    this.names = names;
  }
}
