/*
 * Holds the Ant version value, read through the PropertyTask base's getValue.
 */
package com.zalviren.cover.buildsystem.ant.types;

/**
 * Version of Ant.
 */
public class AntVersionType extends PropertyTask {
  public String getVersion() {
    return getValue();
  }
}
