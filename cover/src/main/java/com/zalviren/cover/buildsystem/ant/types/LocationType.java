/*
 * Ant path for the project location; only its first entry is used, and every module, aggregate or
 * leaf, requires it.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Path to the project's location
 */
public class LocationType extends Path {

  @SuppressWarnings("unused")
  public LocationType(Project project) {
    super(project);
  }

  public LocationType(Project p, String path) {
    super(p, path);
  }
}
