package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.framework.SpringFramework;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.spring.MockBeanAttribute;
import com.zalviren.cover.spring.SpringDependencyInjectionFramework;
import com.zalviren.cover.spring.SpringFactoryRegistry;
import com.zalviren.cover.spring.SpringMockAttribute;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.cover.spring.SpringTypeMatcher;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.code.classes.ClassModel;
import com.zalviren.tir.model.code.classes.ClassModelBuilder;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.term.executable.ClassTypeTerm;

import java.util.Collections;
import java.util.function.Predicate;

/**
 * The mocked collaborators of a Spring component: none in an integration test, otherwise those the
 * mocking decisions mock. Where Spring Boot's test support is on the project's class path, the
 * component is the bean of a Spring test context in which those collaborators are {@code @MockBean}
 * and the others its beans, made until it loads.
 */
public final class SpringMockDiAttributes implements DiAttributeFactory {

  private final SpringMockScenario scenario;

  public SpringMockDiAttributes(final SpringMockScenario scenario) {
    this.scenario = scenario;
  }

  @Override
  public TypeResolver createDiAttribute(
      final ExecutableInvocation methodUnderTest, final MockingDecider mocks) {
    // The scenario's implementation type, when set, takes precedence over the receiver type.
    final TirMethod component =
        scenario.getImplementationType() != null
            ? scenario.getImplementationType()
            : methodUnderTest.getReceiverType();
    final ClassTypeTerm testee = TirMethod.of(component.resolveClass());
    final SpringFactoryRegistry beans =
        SpringFactoryRegistry.create(testee, scenario.springFactories);
    final Predicate<ClassModel> mock = scenario.integration
        ? type -> false
        : type -> type.anyClassMatches(c -> mocks.shouldMock(c, true));
    final SpringMockAttribute mocked = SpringMockAttribute.fromMockDependencies(beans, mock);
    if (!loads(SpringFramework.CANONICAL.getMockBean())) {
      return mocked;
    }
    final MockBeanAttribute config = MockBeanAttribute.create(beans, mocked::hasDependency, true,
        new SpringTypeMatcher(), testee, testee, scenario.configuration.getActiveProfiles(),
        Collections.emptyList(), scenario.proxy, null);
    // A component's repository test (@DataJpaTest) needs Spring Data; else its context is plain.
    if (config.getTestKind() == SpringTestConfig.TestKind.REPOSITORY_TEST_KIND
        && !loads(SpringFramework.CANONICAL.getSpringRepositoryClass())) {
      config.setTestKind(SpringTestConfig.TestKind.SPRING_UNIT_TEST_KIND);
    }
    // The context is made until it loads, adding the project's property files and the missing
    // beans: mocked where the collaborators are, else the context's classes.
    return ((SpringDependencyInjectionFramework) scenario.context.findScenario(config).get())
        .resolveAttribute(new ClassModelBuilder(testee.getClassName().getClassName(),
            testee.getPackageName(), testee), config, mock);
  }

  /** Whether the project's class loader has the class. */
  private boolean loads(final ClassName name) {
    try {
      scenario.context.getUserClassLoader().loadClass(name.getQualifiedClassName());
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
