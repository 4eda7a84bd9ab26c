/*
 * Ant path for the JaCoCo execution data; leaf modules require it, and it is passed on as raw path
 * strings.
 */
package com.zalviren.cover.buildsystem.ant.types;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Path to jacoco.exec
 */
public class JacocoDestFileType extends Path {
  @SuppressWarnings("unused")
  public JacocoDestFileType(Project project) {
    super(project);
  }

  public JacocoDestFileType(Project p, String path) {
    super(p, path);
  }
}
