package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.analysis.ClassRepository;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.remote_ai.client.SourceCodeIndex;

import java.util.Set;

/**
 * Collects the dependencies of a method that the source code index reports and the class filter
 * accepts.
 **/
public final class VisibleDependencyCollector {

  private final ClassRepository classFilter;
  private final SourceCodeIndex methodFinder;

  public VisibleDependencyCollector(ClassRepository classFilter, SourceCodeIndex methodFinder) {
    this.classFilter = classFilter;
    this.methodFinder = methodFinder;
  }

  /**
   * Help function to get classes dependency referenced by the given {@link MethodIdentifier}.
   *
   * @param methodId The method who's dependencies are collected.
   *
   * @return The set of dependency types.
   *
   */
  public final Set<ClassName> visibleDependencies(MethodIdentifier methodId) {

    // Keeps the order the source code index reports. Types the class filter rejects are dropped,
    // so the result can be empty even when the method references types.
    return methodFinder.findReferencedTypes(methodId).stream()
        .filter(clazz -> classFilter.isIncluded(clazz.getBinaryClassName()))
        .collect(StreamCollectors.toSet());
  }
}
