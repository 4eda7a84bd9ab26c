/*
 * Ant path for production source roots; every entry becomes a File, and a leaf module must supply
 * at least one.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Path to the project's source code
 */
public class ProductionSourcesType extends Path {
  @SuppressWarnings("unused")
  public ProductionSourcesType(Project project) {
    super(project);
  }

  public ProductionSourcesType(Project p, String path) {
    super(p, path);
  }
}
