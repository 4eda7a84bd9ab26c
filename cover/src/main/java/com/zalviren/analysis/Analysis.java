package com.zalviren.analysis;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.util.Optional;
import java.util.Set;

/** What the analysis of a class path knows about the methods in it. */
public interface Analysis {
  /**
   * @param method a method on the class path
   * @return why the method is or isn't to be tested, if that is known
   */
  Optional<TestabilityMessage> testabilityOf(MethodIdentifier method);

  /**
   * @param clazz the name of a class on the class path
   * @return the methods and constructors of the class
   */
  Set<MethodIdentifier> methodsOf(String clazz);
}
