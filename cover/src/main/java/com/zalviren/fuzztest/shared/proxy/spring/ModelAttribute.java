/*
 * Immutable holder of a single public attribute name.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public class ModelAttribute {
  public final String name;

  public ModelAttribute(String name) {
    this.name = name;
  }
}
