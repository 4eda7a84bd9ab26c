/*
 * On class load, builds the JUnit console dependency at version 1.9.2 through its dependency type.
 * It also offers a helper that turns a string into a file-system Path.
 */
package com.zalviren.cover.deps;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.logging.LoggerFactory;
import com.vdurmont.semver4j.Semver;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;

@SuppressWarnings("PMD")
public class JunitDependencies {
  private static final Logger log = LoggerFactory.getLogger(JunitDependencies.class);

  static {
    DependencyType.JUNIT_CONSOLE_DEPENDENCY.makeDependency(new Semver("1.9.2"));
  }

  private static Path toPath(String path) {
    return Paths.get(path);
  }
}
