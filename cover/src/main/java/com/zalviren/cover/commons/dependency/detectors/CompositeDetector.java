package com.zalviren.cover.commons.dependency.detectors;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.streams.CollectorUtils;
import com.vdurmont.semver4j.Semver;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Tries several detectors for one dependency and reports the first version found.
 */
public class CompositeDetector implements VersionDetector {
  private final List<VersionDetector> detectors;
  private final DependencyType dependency;

  CompositeDetector(VersionDetector... detectors) {
    // These rules are asserts, checked only when assertions are enabled; all delegates must report
    // the same dependency.
    assert detectors.length > 1 : "Expected multiple delegate detectors";
    this.detectors = Arrays.asList(detectors);

    Set<DependencyType> delegateTypes =
        Stream.of(detectors).map(VersionDetector::dependency).collect(CollectorUtils.toOrderedSet());
    assert (delegateTypes.size() == 1)
        : String.format("Expected a consistent type from delegates but found: %s", delegateTypes);
    dependency = delegateTypes.iterator().next();
  }

  @Override
  public DependencyType dependency() {
    return dependency;
  }

  @Override
  public final String dependencyName() {
    return dependency.getName();
  }

  @Override
  public final boolean isPresent(ClassLoader loader) {
    // Present if any delegate's marker is found, even when that delegate later fails to detect a
    // version.
    return detectors.stream().anyMatch(detector -> detector.isPresent(loader));
  }

  @Override
  @SneakyThrows
  public Semver detectVersion(ClassLoader loader) {
    List<DetectionException> failures = new ArrayList<>();
    // The first delegate that succeeds wins; later ones are not tried.
    for (VersionDetector detector : detectors) {
      try {
        return detector.detectVersion(loader);
      } catch (DetectionException ex) {
        // Defer dealing with exceptions so we have the best chance of finding the version
        failures.add(ex);
      }
    }

    // Which detection failure acts as the "primary" error is arguable. As a guess, we'll select
    // the exception from the first detector that failed.
    DetectionException ex = failures.get(0);
    // Thrown undeclared via SneakyThrows, as the signature has no throws clause.
    throw ex;
  }
}
