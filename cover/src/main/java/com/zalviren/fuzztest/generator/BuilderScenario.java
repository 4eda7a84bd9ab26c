/*
 * Generates tests for a type produced through a build method. prepareInputs and buildTests each
 * pick the first candidate whose method id is a build method, so both must receive the same list
 * to agree. For the constructor found by findConstructors, buildTests instantiates the build
 * method's declaring type, registers that step, chains every method of the type that returns the
 * type itself onto the latest expression, and finally applies the build method. The test with the
 * build call is kept only when the components support it. buildSkeletonTests runs the same two
 * steps and flags the results as skeletons.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.message.limitation.NoSuitableConstructorMessage;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.generation.RankedMethod;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.DefaultTypeResolver;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.TirExpression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.reflection.model.elements.ConstructorTirMethod;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TirType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** Tests a SUT which has a builder. */
public class BuilderScenario extends BaseScenario {
  private static final Logger logger = LoggerFactory.getLogger(BuilderScenario.class);

  public BuilderScenario(
      MethodGroup methods, @Nullable Class<?> testedClass, FuzzTestSession session) {
    super(methods, testedClass, session);
  }

  /** {@inheritDoc} */
  @Override
  final Pair<FuzzTestComponents, TypeResolver> prepareInputs(
      List<ExecutableInvocation> candidates) {
    Optional<ExecutableInvocation> builderMethod =
        candidates
            .stream()
            .filter(candidate -> ReflectionUtils.isBuildMethod(candidate.getMethodId()))
            .findFirst();
    // A candidate list without a build method is reported as an unexpected error, not as a
    // limitation.
    if (!builderMethod.isPresent()) {
      throw new BaseException(
          new UnexpectedMessage("No build method in Builder scenario"));
    }
    ExecutableInvocation target = builderMethod.get();
    // The components are rooted at the build method, not at the constructor that will create the
    // builder.
    FuzzTestComponents components = createScenario(target);
    return Pair.of(components, new DefaultTypeResolver());
  }

  /**
   * {@inheritDoc}
   *
   * <p>Creates one test for each way of instantiating the type declaring the build method. Each
   * test applies the builder's methods to the instance and then calls the build method.
   */
  @Override
  final List<TestCase> buildTests(
      List<ExecutableInvocation> candidates,
      FuzzTestComponents components,
      TypeResolver typeResolver) {

    Optional<ExecutableInvocation> optional =
        candidates
            .stream()
            .filter(candidate -> ReflectionUtils.isBuildMethod(candidate.getMethodId()))
            .findFirst();
    if (!optional.isPresent()) {
      throw new BaseException(new UnexpectedMessage("No build method in Builder scenario"));
    }

    ExecutableInvocation builderMethod = optional.get();

    List<TestCase> tests = new ArrayList<>();
    // findConstructors calls findCandidate, which dispatches to this class's override, so a
    // candidate named builder wins; it returns either an empty list or a single constructor, so
    // the loop below runs exactly once.
    List<ExecutableInvocation> constructors = findConstructors(builderMethod.getDeclaringType());
    if (constructors.isEmpty()) {
      throw new BaseException(
          new NoSuitableConstructorMessage(
              ClassName.of(
                  ((ConstructorTirMethod) builderMethod.getDeclaringType()).getJavaClass())));
    }
    for (ExecutableInvocation currentConstructor : constructors) {
      // The instantiation is looked up with the build method as the context root; when there is
      // none, getExecution throws ClassInstantiationMessage.
      CallResult outcome = getExecution(currentConstructor, components, builderMethod);
      // buildAct registers the instantiation with the components; failures other than limitations
      // are rethrown as ArrangeThrowsMessage.
      TestCase beforeExec =
          buildAct(components, currentConstructor.getMethodId(), outcome.term);

      // Methods of the builder's type that return that same type, in a stable order.
      TirMethod declaringType = builderMethod.getDeclaringType();
      Map<MethodIdentifier, String> downwards =
          observerIndex.methodsOf(ModelAttributeNames.forType(declaringType));
      // Only non-constructors whose return type equals the declaring type are kept, sorted by
      // EXECUTABLE_ORDER so the chain is the same on every run; for a type T, a method returning T
      // stays and one returning void is dropped.
      List<ExecutableInvocation> apply =
          downwards
              .keySet()
              .stream()
              .map(
                  member ->
                      this.typeResolver.resolveInvocation(
                          declaringType, member.toExecutable(userClassLoader), new TirType[0]))
              .filter(next -> !next.isConstructor() && next.getReturnType().equals(declaringType))
              .sorted(TestGenerator.EXECUTABLE_ORDER)
              .collect(Collectors.toList());
      // The section starts with the matchers of the registered instantiation, so the constructor
      // step comes before every chained step.
      ActSection actBuilder = ActSection.forAct(beforeExec);
      /*
       * Starting with the initial state of the thing our builder is building, each applicable
       * method is run on the latest resulting expression.
       */
      Expression lastExpression = outcome.term.getResult();
      for (ExecutableInvocation nextCall : apply) {
        // Methods with no available execution are skipped, and the chain continues from the
        // previous expression.
        Optional<DirectCallResult> res = findExecution(nextCall, components, builderMethod);
        if (res.isPresent()) {
          // The call is applied to the previous result, and the term's last statement becomes the
          // next receiver: after methods a then b, b is applied to what a's term produced.
          Term nextArrange = res.get().call.apply(lastExpression);
          lastExpression =
              (Expression) nextArrange.getStatements().get(nextArrange.getStatements().size() - 1);
          // executeStep resolves the extended test and throws on any inputs, arrange or execution
          // error; nothing here catches it, so one failing chained method ends buildTests.
          executeStep(nextArrange, nextCall.getMethodId(), actBuilder, components);
        }
      }
      TestCase act = actBuilder.build();

      // Call the build method on the prepared builder.
      CallProvider provider = components.getCallProvider();
      int depth = components.getDepth();
      // The build call's context is rooted at the build method itself, and the highest result by
      // natural order is taken.
      Optional<DirectCallResult> buildCall =
          provider.provideFirst(
              builderMethod,
              ProviderContext.<ProviderContext>builder(depth, builderMethod)
                  .setMethodIdentifier(builderMethod.getMethodId())
                  .build())
              .stream().max(Comparator.naturalOrder());
      if (!buildCall.isPresent()) {
        throw new BaseException(
            new ClassInstantiationMessage(
                ClassName.of(((TirType) builderMethod.getDeclaringType()).getClassInfo().getName())));
      }
      // The build method is applied to the latest resulting expression of the prepared act.
      Term arrange = buildCall.get().call.apply(lastExpression);
      components.getTypes();
      TestCaseWriter actBuilder2 = TestCaseWriter.extend(act);
      ((TestWriter) actBuilder2).addArrange(arrange);
      MatcherExpression lastEx = (MatcherExpression) arrange.getResult();
      TestCase built =
          actBuilder2.buildFor(lastEx.getExecutable(), Collections.singletonList(lastEx));
      TestCase edge;
      // When the components do not support the test with the build call, the chained act without
      // it is kept instead.
      if (components.isSupported(built)) {
        edge = built;
      } else {
        ReflectionUtils.getJBMCSignature(builderMethod.getMember());
        components.getTypes();
        TestCaseWriter succBuilder = TestCaseWriter.copyOf(act);
        arrange.getStatements().forEach(succBuilder::addStatement);
        edge = act;
      }
      // Post-processing uses the components' exception matcher and applies to whichever test was
      // chosen.
      TestUtils.applyTypes(
          components.getExceptionMatcher(),
          builderMethod,
          edge,
          components.getTypes());

      tests.add(edge);
    }
    return tests;
  }

  /**
   * Finds the most suitable candidate for the executable to invoke.
   *
   * <p>A candidate named "builder" is preferred; otherwise the candidate matching the class name
   * of the given type is returned.
   */
  @Override
  final Optional<RankedMethod> findCandidate(
      List<RankedMethod> candidates, TirMethod executable) {
    // Matching is on the exact method name and the first such candidate in list order wins; only
    // without one does the base class's class-name match apply.
    Optional<RankedMethod> builder =
        candidates.stream().filter(candidate -> candidate.method.methodName.equals("builder")).findFirst();
    if (builder.isPresent()) {
      return builder;
    }
    return super.findCandidate(candidates, executable);
  }

  @Override
  final List<TestCase> buildSkeletonTests(List<ExecutableInvocation> executables) {
    // Skeleton tests go through the same preparation and building, including every execution and
    // registration, and differ only by the flag set afterwards.
    Pair<FuzzTestComponents, TypeResolver> preparation = prepareInputs(executables);
    List<TestCase> tests = buildTests(executables, preparation.first, preparation.second);
    tests.forEach(test -> test.setSkeleton(true));
    return tests;
  }

  @Override
  public final String describe() {
    return "B";
  }
}
