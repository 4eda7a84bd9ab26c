/*
 * Pairs session attribute names with their types; the constructor takes types before names and
 * stores both arrays as given.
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
