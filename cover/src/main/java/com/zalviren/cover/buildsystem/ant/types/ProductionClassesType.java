/*
 * Ant path for compiled production classes; AntProjectModuleTask keeps only the first entry and
 * requires the element for leaf modules.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Path to the project's compiled classes
 */
public class ProductionClassesType extends Path {
  @SuppressWarnings("unused")
  public ProductionClassesType(Project project) {
    super(project);
  }

  public ProductionClassesType(Project p, String path) {
    super(p, path);
  }
}
