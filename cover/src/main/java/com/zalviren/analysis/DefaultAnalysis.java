package com.zalviren.analysis;

import com.zalviren.analysis.context.AnalysisContext;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The analysis of a class path that finds the methods of a class by loading it from the class
 * path. It has no testability verdict of its own.
 */
public class DefaultAnalysis implements Analysis {
  private final Classpath classpath;

  public DefaultAnalysis(Classpath classpath, MethodSpecification specification,
                         @Nullable AnalysisContext context, boolean isJUnit5) {
    this.classpath = classpath;
  }

  @Override
  public Optional<TestabilityMessage> testabilityOf(MethodIdentifier method) {
    return Optional.empty();
  }

  @Override
  public Set<MethodIdentifier> methodsOf(String clazz) {
    try (URLClassLoader loader = new URLClassLoader(classpath.toUrls(), null)) {
      return new LinkedHashSet<>(MethodIdentifier.findAll(Class.forName(clazz, false, loader)));
    } catch (ClassNotFoundException | LinkageError | java.io.IOException e) {
      return Collections.emptySet();
    }
  }
}
