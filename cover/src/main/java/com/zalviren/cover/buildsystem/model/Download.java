package com.zalviren.cover.buildsystem.model;

import java.io.File;

/**
 * Tooling model of one downloaded artifact; its class name is the model name that the Gradle
 * plugin answers.
 */
public interface Download {
  /**
   * The resolved artifact file.
   */
  File getFile();
}
