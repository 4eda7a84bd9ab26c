/*
 * Ant path for the build directory; AntProjectModuleTask uses only its first entry and requires
 * the element for leaf modules.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Project's build directory.
 */
public class BuildDirectoryType extends Path {
  @SuppressWarnings("unused")
  public BuildDirectoryType(Project project) {
    super(project);
  }

  @SuppressWarnings("unused")
  public BuildDirectoryType(Project p, String path) {
    super(p, path);
  }
}
