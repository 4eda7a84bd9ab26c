/*
 * Ant path for the JaCoCo report location; leaf modules require it, and it is passed on as raw
 * strings.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Path to the project's jacoco report
 */
public class JacocoReportType extends Path {

  @SuppressWarnings("unused")
  public JacocoReportType(Project project) {
    super(project);
  }

  public JacocoReportType(Project p, String path) {
    super(p, path);
  }
}
