/*
 * Ant path for compiled test classes; it is optional, and only its first entry is used as a File.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Path to the project's test classes
 */
public class TestClassesType extends Path {
  @SuppressWarnings("unused")
  public TestClassesType(Project project) {
    super(project);
  }

  public TestClassesType(Project p, String path) {
    super(p, path);
  }
}
