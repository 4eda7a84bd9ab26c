package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.ProjectComponent;

/**
 * Nested element holding one text value, for example {@code <encoding>UTF-8</encoding>}.
 */
public class PropertyTask extends ProjectComponent {
  private String value;

  /**
   * Ant passes the element's text here; properties in it, such as ${ant.version}, are expanded.
   */
  @SuppressWarnings("unused")
  public void addText(String value) {
    this.value = getProject().replaceProperties(value);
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
