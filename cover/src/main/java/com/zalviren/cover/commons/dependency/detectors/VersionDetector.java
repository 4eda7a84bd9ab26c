/*
 * Common contract for finding which version of a dependency is on a classpath. Implementations
 * supply the type, a presence check and version detection, and the defaults build a Dependency
 * from the version found.
 */
package com.zalviren.cover.commons.dependency.detectors;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.net.URLClassLoader;

public interface VersionDetector {
  default String dependencyName() {
    return dependency().getName();
  }

  DependencyType dependency();

  boolean isPresent(ClassLoader loader);

  Semver detectVersion(ClassLoader loader) throws DetectionException;

  default Dependency toDependency(Semver version) {
    return dependency().makeDependency(version);
  }

  default Dependency detectDependency(ClassLoader loader) throws DetectionException {
    Semver version = detectVersion(loader);
    return toDependency(version);
  }

  default Dependency detectDependency(Classpath classpath) throws DetectionException {
    // A null parent leaves only the bootstrap loader above, so classes from the caller's own
    // classpath cannot mask the scanned entries; the loader is closed after detection.
    try (URLClassLoader loader = new URLClassLoader(classpath.toUrls(), null)) {
      return detectDependency(loader);
    } catch (IOException ex) {
      throw new DetectionException("Failed to load classpath", ex);
    }
  }
}
