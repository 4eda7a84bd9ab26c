/*
 * Post-processes the tests ActionGenerator produces for a call site so they carry resolvers suited
 * to the dependency-injection attribute set from the constructor's TypeResolver. Depending on that
 * attribute, a test gets one of three treatments. It may get freshly solved resolvers minus the
 * values the attribute already assigns. It may have its receiver replaced by an autowired field of
 * a Spring test configuration. Otherwise it is copied with the attribute as its only resolver,
 * leaving out setup and context. Solving failures are recorded on the test rather than thrown.
 */
package com.zalviren.fuzztest.generator.core;

import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.commons.reflect.Identifiers;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.spring.BeanDependency;
import com.zalviren.cover.spring.MockBeanAttribute;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.cover.spring.lite.ControllerMethodRef;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.generator.ActionGenerator;
import com.zalviren.fuzztest.generator.CallSite;
import com.zalviren.fuzztest.generator.TestUtils;
import com.zalviren.tir.MethodSolver;
import com.zalviren.tir.TestArtifacts;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestOptions;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.step.DeclaredFieldStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.fuzztest.engine.GenerationConfig;
import com.zalviren.tir.mocking.MockingDecider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class FilteringScenarioGenerator extends ActionGenerator {
  /**
   * Solver for fresh resolvers; it may be null and is used only on the ControllerMethodRef path.
   */
  private final MethodSolver codeBuilder;
  /**
   * Decides which types are mocked when resolvers are solved.
   */
  private final MockingDecider visibilityChecker;

  public FilteringScenarioGenerator(
      final int unrollingLimit,
      final CallProvider callProvider,
      final ClassLoaderTypes target,
      final TypeResolver types,
      @Nullable final MethodSolver codeBuilder,
      final MockingDecider visibilityChecker, GenerationConfig config) {
    super(unrollingLimit, callProvider, target, config.getTypeInstantiator());
    this.codeBuilder = codeBuilder;
    this.visibilityChecker = visibilityChecker;
    // The TypeResolver becomes the inherited DI attribute that prepareScenario switches on.
    setDiAttribute(types);
  }

  public static FilteringScenarioGenerator create(
      final TypeResolver types,
      final FuzzTestComponents components,
      @Nullable final MethodSolver codeBuilder) {
    // The depth serves as the unrolling limit, and the components object is passed as the
    // generation config.
    return new FilteringScenarioGenerator(
        components.getDepth(),
        components.getCallProvider(),
        components.getTypes(),
        types,
        codeBuilder,
        components.getMockingDecider(), components);
  }

  private TestCase prepareScenario(final TestCase testCase) {
    // A ControllerMethodRef resolver gets freshly solved resolvers; a component's mocked-bean
    // configuration has the method called on its context's bean. Any other resolver is attached
    // as is, to a copy with new artifacts and with setup and context left out.
    if (this.diAttribute instanceof ControllerMethodRef) {
      return excludeExistingValues(testCase, (ControllerMethodRef) this.diAttribute);
    } else if (this.diAttribute instanceof MockBeanAttribute && testCase.getAct() != null
        && testCase.getAct().getReceiver() != null) {
      // A MockBeanAttribute must also be a SpringTestConfig here; a test whose act has no receiver
      // falls through to the plain copy below.
      return autowireReceiver(testCase.copy(), (SpringTestConfig) this.diAttribute);
    } else {
      TestArtifacts artifacts = testCase.getArtifacts();
      // The new test keeps content, statements and method under test, but starts with empty
      // artifacts.
      return new TestCase(
          new TestArtifacts(),
          artifacts.getContent(),
          testCase.getStatements(),
          testCase.getMethodUnderTest(),
          testCase.getOptions().with((Consumer<TestOptions.Builder>) builder -> builder.includeSetup(false).includeContext(false).resolvers(
              Collections.singletonList(this.diAttribute))));
    }
  }

  private TestCase excludeExistingValues(final TestCase testCase, ControllerMethodRef objectBeingTested) {
    // Changes are made on a copy, which is returned on both success and failure.
    TestCase result = testCase.copy();
    try {
      TypeResolver unit =
          codeBuilder.solve(
              testCase.getMethodUnderTest().getDeclaringType(),
              objectBeingTested,
              (Predicate<TypeFactory>) t ->
                  t.satisfies(
                      candidate ->
                          visibilityChecker.shouldMock(candidate, false)));
      result.setResolvers(Collections.singletonList(unit));
      // Autowiring applies only when the attribute is also a SpringTestConfig, the act has a
      // receiver, and the attribute resolves the declaring type.
      if (objectBeingTested instanceof SpringTestConfig && result.getAct() != null
          && result.getAct().getReceiver() != null
          && objectBeingTested.resolves(testCase.getMethodUnderTest().getDeclaringType())) {
        result = autowireReceiver(result, (SpringTestConfig) objectBeingTested);
      }
      // Only solved assignments the attribute does not already hold are applied, so configured
      // values are not written twice; e.g. solved {a, b} against existing {a} applies only b.
      TestUtils.applyEntries(
          result,
          unit.getAssignments().stream()
              .filter(
                  localAssignment -> {
                    // The cast assumes every ControllerMethodRef reaching this point is also a
                    // TestMethodInfo.
                    TestMethodInfo methodInfo =
                        (TestMethodInfo) objectBeingTested;
                    if (methodInfo.getAssignments().contains(localAssignment)) {
                      return false;
                    }
                    return true;
                  })
              .collect(Collectors.toList()));
    } catch (BaseException e) {
      // On failure, the unsolved attribute becomes the resolver and the error message marks the
      // test as failed.
      result.setResolvers(Collections.singletonList(objectBeingTested));
      result.failWith(e.getBaseMessage());
    }
    return result;
  }

  /**
   * The object under test is the bean of its type in the context of the Spring test
   * configuration: the test calls the method on the configuration's autowired field of that type
   * in place of the steps that made the object, and is replayed and written with the
   * configuration.
   */
  private static TestCase autowireReceiver(final TestCase test, final SpringTestConfig config) {
    final ClassTypeTerm type = test.getMethodUnderTest().getDeclaringType();
    // The field name comes from the class's simple name, and the bean dependency pairs it with the
    // type.
    final String name = Identifiers.toVariableName(type.getJavaClass().getSimpleName());
    final BeanDependency bean = BeanDependency.create(type, name);
    // The named field takes the place of an unnamed one of the type (a mocked-bean config's).
    config.getAutowiredDependencies().remove(BeanDependency.create(type, null));
    // The config's dependency list is mutated in place and outlives this test, so the contains
    // check keeps one entry per bean when several tests are autowired.
    if (!config.getAutowiredDependencies().contains(bean)) {
      config.getAutowiredDependencies().add(bean);
    }
    final InvocationStep act = test.getAct();
    // Identity sets match steps by reference, so distinct steps that happen to be equal are kept
    // apart.
    final Set<Step> made = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<Step> used = Collections.newSetFromMap(new IdentityHashMap<>());
    // made holds the old receiver's parts, collected before the receiver is replaced; used holds
    // the parts the act reaches once the field is its receiver.
    act.getReceiver().collectParts(made);
    final DeclaredFieldStep field = new DeclaredFieldStep(type, name);
    act.setReceiver(field);
    act.collectParts(used);
    final List<Step> steps = new ArrayList<>();
    // Rebuilds the statement list. The field step goes just before the act, and steps that only
    // built the old receiver are dropped. Steps the act still reaches are kept, such as a value
    // passed both to the old receiver and as an argument.
    for (final Step step : test.getStatements()) {
      if (step == act) {
        steps.add(field);
      }
      if (!made.contains(step) || used.contains(step)) {
        steps.add(step);
      }
    }
    final TestCase autowired = test.copyWith(steps);
    autowired.frameworks().add(config);
    return autowired;
  }

  @Override
  public final List<TestCase> generate(final CallSite callSite, int limit) {
    // Each test from ActionGenerator is prepared separately, keeping their order.
    List<TestCase> testCases = super.generate(callSite, limit);
    return testCases.stream()
        .map(this::prepareScenario)
        .collect(Collectors.toList());
  }
}
