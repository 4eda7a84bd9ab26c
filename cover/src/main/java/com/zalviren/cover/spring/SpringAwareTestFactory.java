/*
 * Builds the execution environment for one test by picking the first dependency-injection
 * framework in the list that supports the first DI attribute, and falls back to the default
 * ExecutionEnvironment builder when none does. Two flags, set through chained setters, are passed
 * into both paths. A dirties-context annotation on the test model sets the shared SpringProxy's
 * dirty flag, so its next context is built fresh.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.mockito.MockitoInjector;
import com.zalviren.cover.isolation.proxy.ProxyLoader;
import com.zalviren.tir.AnnotationEntry;
import com.zalviren.tir.DependencyInjectionFramework;
import com.zalviren.tir.DiAttribute;
import com.zalviren.tir.TestModel;
import com.zalviren.tir.environment.EnvironmentFactory;
import com.zalviren.tir.environment.creation.ExecutionEnvironment;
import com.zalviren.tir.environment.creation.TestFactory;
import com.zalviren.tir.model.TestSubjectUtils;
import com.zalviren.tir.model.subject.types.ConfiguredTestSubject;
import com.zalviren.tir.model.subject.types.TestSubject;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Encapsulates all the behaviour required by a class that knows how to create a test
 * environment for Spring code under test.
 */
public class SpringAwareTestFactory implements TestFactory {

  private final SpringProxy springProxy;

  /**
   * Order matters: only the first framework whose supports check passes is used.
   */
  private final List<DependencyInjectionFramework> testRunners;
  private final MessageFormatter messageFormatter;

  public SpringAwareTestFactory(
      SpringProxy springProxy, List<DependencyInjectionFramework> testRunners, MessageFormatter messageFormatter) {
    this.springProxy = springProxy;
    this.testRunners = testRunners;
    this.messageFormatter = messageFormatter;
  }

  /**
   * The entry flag starts on and the exit flag off. Both are read at each createEnvironment call,
   * so a later setter call affects only environments built after it.
   */
  private boolean flagOnce = true;
  private boolean flagTwice = false;

  public final SpringAwareTestFactory setDirtyOnEntry(boolean isDirty) {
    // the argument decides whether the flag is enabled
    flagOnce = isDirty;
    return this;
  }

  public final SpringAwareTestFactory setDirtyOnExit(boolean isDirty) {
    // the argument decides whether the flag is enabled
    flagTwice = isDirty;
    return this;
  }

  public final ExecutionEnvironment createEnvironment(TestModel testModel,
      List<DiAttribute> diAttributes, TestSubject testSubject,
      RecordingFilter filter) {

    // markContextClean sets the proxy's dirty flag, so its next makeContext builds a clean context
    // instead of going to makeTestContext.
    if (testModel.getAnnotations().contains(AnnotationEntry.dirtiesContext())) {
      springProxy.markContextClean();
    }

    // This is only checked when assertions are enabled. Otherwise an empty list fails at get(0)
    // once any framework is asked, and with no frameworks at all the call reaches the default
    // builder.
    assert !diAttributes.isEmpty() : "Expected diAttributes to have at least one entry";

    Optional<?> environmentFactory = testRunners.stream()
              .filter(x -> x.supports(diAttributes.get(0)))
              .findFirst()
              .map(x -> x.createEnvironmentFactory(diAttributes.get(0),
                             TestSubjectUtils.describe(testSubject),
                             testModel.findTestClass().orElse(null)));

    // A supporting framework requires the subject to be a ConfiguredTestSubject, or this cast
    // throws ClassCastException; the factory it produced is cast to EnvironmentFactory.
    if (environmentFactory.isPresent()) {
      return ExecutionEnvironment.create(flagOnce, flagTwice, ((ConfiguredTestSubject) testSubject).getConfiguration(), filter, (EnvironmentFactory) environmentFactory.get());
    }
    // no framework supports the attribute, so the default builder is used
    return new ExecutionEnvironment.Builder().flagOnce(flagOnce).flagTwice(flagTwice)
        .build(testModel, diAttributes, testSubject, filter);
  }

  /**
   * Spring injection is listed before Mockito, so it wins when both support the attribute. The
   * suppliers look up the proxy and the Mockito proxy (null when absent) each time they are
   * called.
   */
  @Deprecated  // Use constructor with a List<DependencyInjectionFramework> instead
  public SpringAwareTestFactory(SpringProxy springProxy, ClassLoader targetClassLoader, MessageFormatter messageFormatter) {
    this(springProxy, 
        Arrays.asList(
                new SpringDependencyInjectionFramework(() -> springProxy,
                        () -> ProxyLoader.forClassLoader(targetClassLoader)
                                .getMockitoProxy().orElse(null), messageFormatter),
                new MockitoInjector(targetClassLoader)
        ),
        messageFormatter);
  }
}
