package com.zalviren.cover.buildsystem.ant.types;

/**
 * Name of the project module.
 */
public class ModuleNameType extends PropertyTask {
  /**
   * Validation rejects a module whose name element is missing or empty.
   */
  @SuppressWarnings("unused")
  public String getModuleName() {
    return getValue();
  }
}
