/*
 * Ant path for the module classpath; each entry of the parsed path becomes one File, and leaf
 * modules must supply one.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Build's classpath, example value: classes:resources:libs:...
 */
public class ClasspathType extends Path {

  public ClasspathType(Project p, String path) {
    super(p, path);
  }

  @SuppressWarnings("unused")
  public ClasspathType(Project project) {
    super(project);
  }
}
