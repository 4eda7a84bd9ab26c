package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.util.Optional;
import java.util.Set;

/**
 * Answers a service process's questions about the classes of the project, through the launching
 * process's callback server.
 */
public interface ClassAnalyzer {
  /**
   * @param className the binary name of a class
   * @return the methods that make instances of the class
   */
  Set<MethodIdentifier> findFactories(String className);

  /**
   * @param method a method of the project
   * @return the testability message of the method, if it has one
   */
  Optional<TestabilityMessage> findTestabilityMessage(MethodIdentifier method);
}
