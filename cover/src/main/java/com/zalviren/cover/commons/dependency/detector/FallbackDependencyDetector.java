/*
 * Chains detectors of one dependency type. Presence holds if any delegate reports it, and the
 * version comes from the first delegate, in constructor order, whose getVersion succeeds.
 */
package com.zalviren.cover.commons.dependency.detector;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.vdurmont.semver4j.Semver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Composite {@link DependencyDetector} that applies multiple fallback strategies when locating
 * dependency versions.
 */
public class FallbackDependencyDetector implements DependencyDetector {

  private final List<DependencyDetector> delegates;

  private final DependencyType type;

  FallbackDependencyDetector(DependencyDetector... delegates) {
    // These checks run only with assertions enabled. Without them, an empty argument list reaches
    // iterator().next() on an empty set and throws NoSuchElementException.
    assert delegates.length > 1 : "Expected multiple delegate detectors";
    this.delegates = Arrays.asList(delegates);
    Set<DependencyType> types =
        Stream.of(delegates).map(DependencyDetector::getDependencyType).collect(StreamCollectors.toSet());
    assert types.size() == 1
        : String.format("Expected a consistent type from delegates but found: %s", types);
    // When the assertion holds, the set has exactly one element, which is the type shared by all
    // delegates.
    type = types.iterator().next();
  }

  @Override
  public DependencyType getDependencyType() {
    return type;
  }

  @Override
  public String getName() {
    return type.getName();
  }

  @Override
  public boolean isPresent(ClassLoader classLoader) {
    return delegates.stream().anyMatch(delegate -> delegate.isPresent(classLoader));
  }

  @Override
  public Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException {
    List<DependencyDetectorException> exceptions = new ArrayList<>();

    for (DependencyDetector delegate : delegates) {
      try {
        return delegate.getVersion(classLoader);
      } catch (DependencyDetectorException e) {
        exceptions.add(e);
      }
    }

    // This is reached only if every delegate failed. The first delegate's exception is rethrown
    // and the later ones are not.
    throw exceptions.get(0);
  }
}
