/*
 * Answers which libraries are visible to a given class loader by looking up each dependency's
 * version once and remembering the result. Every has* method maps to one Dependency constant and
 * returns true only when the cached lookup is non-empty. VersionLoader turns a Dependency into a
 * detector, either one supplied by DependencyDetectors or a ManifestDetector built here, and asks
 * it for a version through the class loader. Absence and unreadable versions are both cached as
 * empty, so later calls do not probe again.
 */
package com.zalviren.fuzztest.generator.dependency;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.dependency.detectors.ManifestDetector;
import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.vdurmont.semver4j.Semver;

import java.util.Optional;
import java.util.concurrent.ExecutionException;

public final class DependencyChecker implements DependencyProbe {

  /**
   * The Guava cache is built with no size or expiry limit, so an entry stays for the life of this
   * checker once it has loaded.
   */
  private final LoadingCache<Dependency, Optional<Semver>> cache;

  @DoesNotCallUserCode
  public DependencyChecker(DependencyDetectors dependencyDetectors, ClassLoader classLoader) {
    // Nothing is loaded here; each key is computed lazily on its first get.
    this.cache = CacheBuilder.newBuilder()
        .build(new VersionLoader(dependencyDetectors, classLoader));
  }

  private Optional<Semver> getVersion(Dependency dependency) {
    try {
      return cache.get(dependency);
    } catch (ExecutionException e) {
      // cache.get throws ExecutionException only when the loader throws a checked exception; it is
      // rethrown unchecked so the has* methods need no throws clause.
      throw new RuntimeException(e);
    }
  }

  private boolean isAvailable(Dependency dependency) {
    // An empty Optional makes the dependency count as unavailable, whether it came from absence,
    // an unreadable version or the Derby version filter.
    return getVersion(dependency).isPresent();
  }

  @Override
  public final boolean hasSpringCore() {
    return isAvailable(Dependency.SPRING_CORE);
  }

  @Override
  public final boolean hasSpringBoot() {
    return isAvailable(Dependency.SPRING_BOOT);
  }

  @Override
  public final boolean hasSpringTest() {
    return isAvailable(Dependency.SPRING_TEST);
  }

  @Override
  public final boolean hasSpringTestAutoconfigure() {
    return isAvailable(Dependency.SPRING_TEST_AUTOCONFIGURE);
  }

  @Override
  public final boolean hasJacksonDatabind() {
    return isAvailable(Dependency.JACKSON_DATABIND);
  }

  @Override
  public final boolean hasSpringBootTest() {
    return isAvailable(Dependency.SPRING_BOOT_TEST);
  }

  @Override
  public final boolean hasHibernateCore() {
    return isAvailable(Dependency.HIBERNATE_CORE);
  }

  @Override
  public final boolean hasH2() {
    return isAvailable(Dependency.H2);
  }

  @Override
  public final boolean hasDerby() {
    return isAvailable(Dependency.DERBY);
  }

  @Override
  public final boolean hasDerbyCompatible() {
    return isAvailable(Dependency.DERBY);
  }

  @Override
  public final boolean hasHsqldb() {
    return isAvailable(Dependency.HSQLDB);
  }

  @Override
  public final boolean hasReactiveTest() {
    return isAvailable(Dependency.REACTOR_TEST);
  }

  @Override
  public final boolean hasReactiveWeb() {
    return isAvailable(Dependency.WEBFLUX);
  }

  @Override
  public final boolean hasReactiveStreams() {
    return isAvailable(Dependency.REACTOR_CORE);
  }

  /**
   * These are the cache keys, and each constant is handled by one case of VersionLoader.load.
   */
  enum Dependency {
    SPRING_BOOT,
    SPRING_CORE,
    SPRING_BOOT_TEST,
    SPRING_TEST,
    SPRING_TEST_AUTOCONFIGURE,
    JACKSON_DATABIND,
    HIBERNATE_CORE,
    DERBY,
    H2,
    HSQLDB,
    REACTOR_CORE,
    REACTOR_TEST,
    WEBFLUX
  }

  /**
   * Computes the version for each Dependency on a cache miss, using the detectors and class loader
   * given to the checker.
   */
  private static final class VersionLoader extends CacheLoader<Dependency, Optional<Semver>> {
    private final DependencyDetectors dependencyDetectors;
    private final ClassLoader classLoader;

    @DoesNotCallUserCode
    public VersionLoader(DependencyDetectors dependencyDetectors, ClassLoader classLoader) {
      this.dependencyDetectors = dependencyDetectors;
      this.classLoader = classLoader;
    }

    /**
     * Returns empty when the dependency is absent or its version cannot be read; only
     * DetectionException is caught.
     */
    private Optional<Semver> lookupVersion(VersionDetector dep) {
      // Presence is checked first, so a missing library yields empty without detectVersion ever
      // being called.
      if (!dep.isPresent(classLoader)) {
        return Optional.empty();
      }
      try {
        return Optional.of(dep.detectVersion(classLoader));
      } catch (DetectionException e) {
        return Optional.empty();
      }
    }

    @Override
    public final Optional<Semver> load(Dependency key) {
      Optional<Semver> derbyVersion;
      switch (key) {
        case SPRING_BOOT:
          return lookupVersion(dependencyDetectors.springBoot());
        case SPRING_CORE:
          return lookupVersion(dependencyDetectors.springCore());
        case SPRING_BOOT_TEST:
          return lookupVersion(dependencyDetectors.springBootTest());
        case SPRING_TEST:
          return lookupVersion(dependencyDetectors.springTest());
        case SPRING_TEST_AUTOCONFIGURE:
          return lookupVersion(dependencyDetectors.springBootTestAutoconfigure());
        case JACKSON_DATABIND:
          return lookupVersion(dependencyDetectors.jacksonDatabind());
        case HIBERNATE_CORE:
          // Hibernate, H2, HSQLDB and the Reactor libraries use a ManifestDetector built from a
          // class file path and the Implementation-Version attribute. A new detector is created
          // per load, which happens once per key while the entry stays cached.
          return lookupVersion(new ManifestDetector(DependencyType.HIBERNATE_CORE,
                  "org/hibernate/StatelessSession.class",
                  "Implementation-Version"));
        case DERBY:
          // A detected version newer than the recommended one is filtered to empty and cached like
          // a missing library, so hasDerby stays false for this checker.
          derbyVersion = lookupVersion(dependencyDetectors.derby());
          // Only Derby versions up to the recommended one count as available
          return derbyVersion
                  .filter(s -> s.isLowerThanOrEqualTo(CommonsDefaults.DERBY_RECOMMENDED_DEPENDENCY.getVersion()));
        case H2:
          return lookupVersion(new ManifestDetector(DependencyType.H2,
                  "org/h2/Driver.class",
                  "Implementation-Version"));
        case HSQLDB:
          return lookupVersion(new ManifestDetector(DependencyType.HSQLDB,
                  "org/hsqldb/jdbcDriver.class",
                  "Implementation-Version"));
        case REACTOR_CORE:
          return lookupVersion(new ManifestDetector(DependencyType.REACTOR_CORE,
                  "reactor/core/publisher/Flux.class",
                  "Implementation-Version"));
        case REACTOR_TEST:
          return lookupVersion(new ManifestDetector(DependencyType.REACTOR_TEST,
                  "reactor/test/StepVerifier.class",
                  "Implementation-Version"));
        case WEBFLUX:
          // The starter jar holds no classes, so WebFlux itself is looked for.
          return lookupVersion(new ManifestDetector(DependencyType.SPRING_BOOT_STARTER_WEBFLUX,
                  "org/springframework/web/reactive/DispatcherHandler.class",
                  "Implementation-Version"));
        default:
          // Should not be reachable
          return Optional.empty();
      }
    }
  }

}
