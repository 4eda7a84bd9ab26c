/*
 * Holds the source file encoding value, read through the PropertyTask base.
 */
package com.zalviren.cover.buildsystem.ant.types;

/**
 * File encoding (example: UTF-8)
 */
public class EncodingType extends PropertyTask {
  @SuppressWarnings("unused")
  public String getFileEncoding() {
    return getValue();
  }
}
