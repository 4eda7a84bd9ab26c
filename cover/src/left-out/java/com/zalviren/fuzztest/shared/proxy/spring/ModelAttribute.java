/*
 * Immutable holder for a single model attribute name that is fixed at construction.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public class ModelAttribute {
  public final String name;

  public ModelAttribute(String name) {
    this.name = name;
  }
}
