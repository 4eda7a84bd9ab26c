/*
 * Ant path for the JUnit report location; validation does not require it, and it is passed on as
 * raw strings.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Property with Junit report location
 */
public class JunitReportType extends Path {

  @SuppressWarnings("unused")
  public JunitReportType(Project project) {
    super(project);
  }

  public JunitReportType(Project p, String path) {
    super(p, path);
  }
}
