/*
 * Resolves a version fact for every dependency detector from the library-to-version map. A first
 * pass looks up each detector's artefact ID, reports each found dependency to the progress
 * listener, and records either the version or an empty Optional for that detector. A second pass
 * leaves any detected fact that is already present untouched, and otherwise sets it to the
 * recorded version or marks it absent. For example, a map holding the detector's artefact ID with
 * version 5.2.0 sets its fact to 5.2.0.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.config.ConfigurationKeys.*;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.DependencyDetector;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;
import com.vdurmont.semver4j.Semver;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

public class VersionResolver extends DetectorBase {

  static {
    LoggerFactory.getLogger(VersionResolver.class);
  }

  public VersionResolver() {
    super(builder().provides(DependencyDetector.getAllDetectedFacts().toArray(new Fact[0]))
      .requires(LIBRARY_TO_VERSION_MAP));
  }

  @Override
  protected final void execute(final Facts context, final Object listener) {
    final ProgressListener progressListener = (ProgressListener) listener;
    // Filled for every enum constant in the first loop, so the lookup in the second loop always
    // finds an entry.
    final EnumMap<DependencyDetector, Optional<Semver>> recommended = new EnumMap<>(DependencyDetector.class);
    for (final DependencyDetector dependencyDetector : DependencyDetector.values()) {
      final Optional<Dependency> foundDependencyOpt = findDetectedDependency(context, dependencyDetector);
      // Reporting happens in the first pass, so a found dependency is reported even when its fact
      // was already set and the second pass keeps the earlier value.
      foundDependencyOpt.ifPresent(dependency -> progressListener
        .reportDone(dependencyDetector.getDetectedFact(),
          new DetectedDependencyVersionMessage(dependency)));
      recommended.put(dependencyDetector, foundDependencyOpt.map(Dependency::getVersion));
    }
    for (final DependencyDetector dependencyDetector : DependencyDetector.values()) {
      final Fact detectedFact = dependencyDetector.getDetectedFact();
      if (detectedFact.find(context).isPresent()) {
        continue;
      }
      final Optional<Semver> recommendedVersion = recommended.get(dependencyDetector);
      if (!recommendedVersion.isPresent()) {
        dependencyDetector.getDetectedFact().setAbsent(context);
      } else {
        assert recommendedVersion.isPresent() : "recommended version should exist";
        assert !dependencyDetector.getDetectedFact().find(context).isPresent() : String
          .format("%s is already set", dependencyDetector.getDetectedFact());

        dependencyDetector.getDetectedFact().set(context, recommendedVersion.get());
      }
    }
  }

  private Optional<Dependency> findDetectedDependency(Facts context,
    DependencyDetector dependencyDetector) {
    final String artefactId = dependencyDetector.getType().getArtefactId();
    final Map<String, Semver> libsToVersion = LIBRARY_TO_VERSION_MAP.value(context).get();
    if (!libsToVersion.containsKey(artefactId)) {
      return Optional.empty();
    }
    final Semver version = libsToVersion.get(artefactId);
    return Optional.of(dependencyDetector.createDependency(version));
  }
}
