package com.zalviren.analysis;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * What the index of the project's code tells the environment checks and the session: the Spring
 * profiles its configuration declares, whether it uses Spring, how often a type (such as a test
 * annotation) is used, whether a method is worth a test, the methods of a class and the source
 * lines of a method.
 */
public interface AnalysisBackend {
  List<String> getSpringProfiles();

  boolean usesSpring();

  long countUsages(ClassName type);

  /** @return why the method is or isn't to be tested, if the index knows */
  Optional<TestabilityMessage> getTestability(MethodIdentifier method);

  /** @return the methods and constructors of the named class */
  Set<MethodIdentifier> findMethods(String className);

  /** @return the source lines of the method's code, from its class file */
  List<Integer> lineNumbers(MethodIdentifier method);
}
