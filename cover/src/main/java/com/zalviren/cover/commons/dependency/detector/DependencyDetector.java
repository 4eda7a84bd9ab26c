package com.zalviren.cover.commons.dependency.detector;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.net.URLClassLoader;

/**
 * Interface for detectors that can identify presence of dependencies.
 */
public interface DependencyDetector {

  /**
   * Provides a name for this detector.
   *
   * @see DependencyType#getName()
   * @return detector name
   */
  default String getName() {
    // The name comes from the dependency type, so two detectors of the same type report the same
    // name.
    return getDependencyType().getName();
  }

  /**
   * Get the type of dependency this detector is capable to detect.
   *
   * @return dependency type
   */
  DependencyType getDependencyType();

  /**
   * Check whether dependency is present on the specified classloader or not.
   *
   * @param classLoader classloader to use for checking presence
   * @return true if present, false otherwise
   */
  boolean isPresent(ClassLoader classLoader);

  /**
   * Detect version of dependency from the specified classloader.
   *
   * @param classLoader classloader to use for detecting dependency
   * @return semantic version of dependency
   * @throws DependencyDetectorException if this detector cannot detect presence of dependency in
   *     specified loader
   */
  Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException;

  /**
   * Detect version of dependency from the specified {@link Classpath}.
   *
   * @param classpath classpath used for creating a classloader
   * @return semantic version of dependency
   * @throws DependencyDetectorException if this detector cannot detect presence of dependency in
   *     specified classpath
   */
  default Semver getVersion(Classpath classpath) throws DependencyDetectorException {
    // A null parent means the loader sees only this classpath and the bootstrap classes, not the
    // caller's own. The loader is closed once the version has been read.
    try (URLClassLoader classLoader = new URLClassLoader(classpath.toUrls(), null)) {
      return getVersion(classLoader);
    } catch (IOException e) {
      // An IOException, such as one from closing the loader, is rethrown as this interface's
      // checked exception, so callers only handle one type.
      throw new DependencyDetectorException("Failed to load classpath", e);
    }
  }

  /**
   * Builds a Dependency of this detector's type from a version that is already known. No detection
   * happens here.
   */
  default Dependency getDependency(Semver version) {
    return getDependencyType().makeDependency(version);
  }

  /**
   * Construct a {@link Dependency} this detector finds from a specified classloader.
   *
   * @param classLoader classloader for locating dependency
   * @return discovered dependency
   * @throws DependencyDetectorException if this detector cannot detect presence of dependency in
   *     specified loader
   */
  default Dependency getDependency(ClassLoader classLoader) throws DependencyDetectorException {
    return getDependency(getVersion(classLoader));
  }

  /**
   * Construct a {@link Dependency} this detector finds from a specified classpath.
   *
   * @param classpath used for creating a classloader
   * @return discovered dependency
   * @throws DependencyDetectorException if this detector cannot detect presence of dependency in
   *     specified classpath
   */
  default Dependency getDependency(Classpath classpath) throws DependencyDetectorException {
    // Uses the same isolated loader as getVersion(Classpath). The Dependency is built before the
    // loader is closed.
    try (URLClassLoader classLoader = new URLClassLoader(classpath.toUrls(), null)) {
      return getDependency(classLoader);
    } catch (IOException e) {
      throw new DependencyDetectorException("Failed to load classpath", e);
    }
  }
}
