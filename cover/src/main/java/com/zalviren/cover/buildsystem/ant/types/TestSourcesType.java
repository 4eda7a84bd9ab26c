/*
 * Ant path for test source roots; it is optional, and each entry is converted to a File.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Path to the project's test source code
 */
public class TestSourcesType extends Path {
  @SuppressWarnings("unused")
  public TestSourcesType(Project project) {
    super(project);
  }

  public TestSourcesType(Project p, String path) {
    super(p, path);
  }
}
