/*
 * Adds assertions to a generated test by running an AssertionGenerator over it, with a backend
 * built from the session's Spring proxy. Before any generation, addAssertions builds the test's
 * application context. An unresolvable property is then reported as a SpringValueLookupMessage
 * that carries the test's context configurations and active profiles. For methods whose owner kind
 * is a repository, it appends a call that reads back the target type's contents and generates
 * assertions against that call's result. If no such call can be formed, it falls back to ordinary
 * generation.
 */
package com.zalviren.fuzztest.g.assertion;

import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.assertion.generator.core.AssertionOptions;
import com.zalviren.assertion.generator.core.AssertionRecorder;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.message.limitation.SpringValueLookupMessage;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.spring.ApplicationProperties;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.context.TestCaseBuilder;
import com.zalviren.cover.spring.context.TestContextFactory;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.fuzztest.generator.AssertionAdder;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.execution.backend.BackendProvider;
import com.zalviren.tir.expr.MethodCallExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Automatically add assertions into a {@link TestCase Test Case}.
 */
public class AssertionAugmenter implements AssertionAdder {

  private final MethodIndex methodIndex;
  /**
   * Per-method soft timeout from the session configuration, in milliseconds, passed to every
   * generate call.
   */
  private final long timeoutMillis;
  private final InstantiateTypeParameters typeInstantiator;
  private final TirMethod targetType;
  private final TirMethod referenceType;
  /**
   * Null until the first addAssertions call and replaced by a new TestCaseBuilder on every call,
   * so it is state shared across calls rather than held per test.
   */
  @Nullable
  private BackendProvider backendProvider;
  private final SpringProxy springProxy;
  private final MessageFormatter messageFormatter;

  private AssertionAugmenter(
      MethodIndex methodIndex, long timeoutMillis,
      InstantiateTypeParameters typeInstantiator, TirMethod targetType, TirMethod referenceType,
      SpringProxy springProxy,
      MessageFormatter messageFormatter) {
    this.methodIndex = methodIndex;
    this.timeoutMillis = timeoutMillis;
    this.typeInstantiator = typeInstantiator;
    this.targetType = targetType;
    this.referenceType = referenceType;
    this.springProxy = springProxy;
    this.messageFormatter = messageFormatter;
  }

  /**
   * Create a new {@link AssertionAugmenter}.
   *
   * @param targetType the Entity/Component/Model/Class against which assertions will be made
   * @param referenceType the inner Entity/Component/Model/Class associated with the targetType which will also be used to
   *     make assertions (only for Entity repositories)
   * @param session the FuzzTestSession corresponding to the test generation.
   * @return a new {@link AssertionAugmenter}.
   */
  public static AssertionAugmenter create(FuzzTestSession session, TirMethod targetType, TirMethod referenceType) {
    // The type instantiator is bound to the target type's name and to the session's user class
    // loader and observer index, the same index that is stored as methodIndex.
    return new AssertionAugmenter(
        session.getObserverIndex(),
        session.getConfiguration()
            .getPerMethodTimeouts()
            .getSoftTimeout()
            .toMillis(),
        new InstantiateTypeParameters(
            targetType.getName(),
            session.getUserClassLoader(),
            session.getObserverIndex()
        ),
        targetType,
        referenceType,
        session.getSpringProxy(),
        session.getConfiguration().getMessageFormatter()
    );
  }

  @Override
  public TestCase addAssertions(
      TestCase testCase,
      @Nullable ResultMatcherSettings resultMatcherSettings,
      @Nullable SpringProxy messageFormatter) {
    // The context is built only to surface property resolution failures; beyond the non-null check
    // its result is not used.
    try {
      ApplicationContext testContext = TestContextFactory
          .createContext(springProxy, testCase.getSetup(),
              testCase.getMethodUnderTest().getOwner().getName(),
              springProxy.getClassLoader()
          );
      assert Objects.nonNull(testContext) : "Expected non-null test context";
    } catch (PropertyResolveException e) {
      List<String> contextConfigs = Collections.emptyList();
      List<String> activeProfiles = Collections.emptyList();

      // When the test has a TestMethodInfo stage, the first one supplies the context
      // configurations and active profiles for the message; otherwise both stay empty lists.
      if (testCase.getStages().stream()
              .anyMatch(stage -> stage instanceof TestMethodInfo)) {
        final TestMethodInfo info =
            (TestMethodInfo)
                testCase.getStages().stream()
                    .filter(stage -> stage instanceof TestMethodInfo)
                    .findFirst()
                    .get();

        contextConfigs = info.getContextConfigurations();
        activeProfiles = info.getActiveProfiles();
      }
      // Path prefixes are stripped from both lists before they go into the message, together with
      // the field text taken from the exception.
      throw new BaseException(
          new SpringValueLookupMessage(
              e.getFieldStringRepresentation(),
              ApplicationProperties.stripPathPrefixes(contextConfigs),
              ApplicationProperties.stripPathPrefixes(activeProfiles)));
    }

    // The backend provider is created anew for each test case.
    backendProvider =
        new TestCaseBuilder(
            this.springProxy, this.springProxy.getClassLoader(), this.messageFormatter);
    // The context built from the test and the method index configures the generator, which is then
    // attached to this call's fresh backend.
    AssertionContext config =
        AssertionContext.create(
            testCase, methodIndex);
    assert backendProvider != null : "Backend provider should have been initialized";
    final AssertionGenerator assertionGenerator =
        new AssertionGenerator(methodIndex, config)
            .withBackend(backendProvider);

    // Handle repositories differently the code to add assertions is different
    if (testCase.getMethodUnderTest().getTypeInfo().getKind().isRepository()) {
      // The read-back call reuses the receiver of the test's call under test.
      Expression receiverExpression = testCase.getCall().getReceiver();
      // A read-back call is sought only when referenceType is set. findAll is tried first; failing
      // that, the first method of the target class, in ClassUtils.getMethods order, that has no
      // parameters and returns neither void nor Void.
      Optional<MethodCallExpression> methodCall = referenceType == null
          ? Optional.empty()
          : getFindAllMethod(targetType)
          .or(() -> ClassUtils.getMethods(((ClassType) targetType).getJavaClass()).stream()
              .filter(m -> m.getParameterCount() == 0)
              .filter(m -> !m.getReturnType().equals(Void.class) && !m.getReturnType().equals(void.class))
              .findFirst()
          )
          .map((m) -> {
                ExecutableInvocation executableInvocation;
                // A generic method with exactly one type parameter gets referenceType as its type
                // argument. A method with two or more type parameters yields no call, and the test
                // falls back to ordinary generation.
                if (ReflectionUtils.isMethodGeneric(m)) {
                  // If the method is generic it will have a return type parameter that needs to be specified
                  if (m.getTypeParameters().length == 1) {
                    executableInvocation = ExecutableInvocation.of(
                        m,
                        targetType,
                        new TypeFactory[]{referenceType}
                    );
                  } else {
                    return Optional.<MethodCallExpression>empty();
                  }
                } else {
                  executableInvocation = ExecutableInvocation.of(
                      m,
                      targetType,
                      new TypeFactory[]{}
                  );
                }
                // The map yields an Optional inside an Optional; the orElse below flattens it, so
                // both "no method found" and "method not usable" end as an empty result.
                return Optional.of(
                    new MethodCallExpression(
                        executableInvocation,
                        receiverExpression,
                        Collections.emptyList()));
              }
          )
          .orElse(Optional.empty());

      // The read-back call is appended as the last statement of a copy of the test body, and the
      // generator is pointed at that one expression, with default options, the target type name
      // and a fresh recorder.
      return methodCall.map(matcherExpression -> {
            TestCase testCaseWithEntityFindAllAssertion =
                testCase.withStatements(
                    CollectionUtils.concat(testCase.getBody().getStatements(), new Expression[]{matcherExpression})
                );
            AssertionOptions assertionContext = AssertionOptions.defaults();
            String className = targetType.getName();
            AssertionRecorder aRepositoryEntityAssertion = new AssertionRecorder(assertionContext);
            return assertionGenerator.generateForRepository(
                testCaseWithEntityFindAllAssertion,
                Collections.singleton(matcherExpression),
                true,
                typeInstantiator,
                timeoutMillis,
                assertionContext,
                className,
                aRepositoryEntityAssertion);
          }
      ).orElseGet(() -> assertionGenerator.generate(testCase, false, typeInstantiator, timeoutMillis));
    }

    // Non-repository tests take ordinary generation with the same generator, type instantiator and
    // timeout.
    return assertionGenerator.generate(testCase, false, typeInstantiator, timeoutMillis);
  }

  @DoesNotCallUserCode
  private static Optional<Method> getFindAllMethod(TirMethod targetType) {
    try {
      return Optional.of(((ClassType) targetType).getJavaClass().getMethod("findAll"));
    } catch (NoSuchMethodException e) {
      return Optional.empty();
    }
  }
}
