package com.zalviren.cover.buildsystem.ant.types;

/**
 * Nested element holding one text value, for example {@code <encoding>UTF-8</encoding>}.
 */
public class PropertyTask {
  private String value;

  /**
   * Ant passes the element's text here, with properties already expanded.
   */
  @SuppressWarnings("unused")
  public void addText(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public boolean isEmpty() {
    return value == null || value.isEmpty();
  }

  @Override
  public String toString() {
    return value;
  }
}
