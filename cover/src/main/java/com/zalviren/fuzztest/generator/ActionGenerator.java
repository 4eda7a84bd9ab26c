/*
 * Turns a call site into test cases, one per instantiation path. generate asks CoverageCollector
 * for paths to the resolved call within the configured depth and fails when there are none. For
 * each of the first count paths it writes a test whose arrange is the path's term and whose act is
 * the site's call on the path's result. The DI attribute is optional mutable state read while each
 * test is written, so setDiAttribute must come before generate to affect its tests.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.tir.ArrangeResult;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.WriterSettings;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.execution.validation.ExpressionValidator;
import com.zalviren.tir.context.TypeArgumentResolver;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.reflection.model.elements.ConstructorTirMethod;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Builds test cases that instantiate the call site's target through each available
 * instantiation path.
 */
public class ActionGenerator implements TestSource {
  private ClassLoaderTypes tirContext;

  /**
   * Search depth passed to CoverageCollector.collectPaths.
   */
  private final int depth;
  private final CallProvider resolver;
  /**
   * When null, tests are written without DI attributes.
   */
  @Nullable protected TypeResolver diAttribute;
  private final TypeArgumentResolver recorder;

  /** Initialisation of the parameters to build the test case. */
  public ActionGenerator(
      int depth,
      CallProvider resolver,
      ClassLoaderTypes tirContext,
      TypeArgumentResolver recorder) {
    this.depth = depth;
    this.resolver = resolver;
    this.tirContext = tirContext;
    this.recorder = recorder;
  }

  /**
   * Built from the components' depth, call provider, types and type instantiator; the instantiator
   * becomes the recorder later passed to applyTypes.
   */
  public static ActionGenerator create(FuzzTestComponents context) {
    return new ActionGenerator(
        context.getDepth(),
        context.getCallProvider(),
        context.getTypes(),
        context.getTypeInstantiator());
  }

  /** {@inheritDoc} */
  @CallsUserCodeUnprotected
  @Override
  public List<TestCase> generate(CallSite site, int count) {
    ExecutableInvocation call = site.getCall();
    // Paths are searched for the resolved call, while each test acts on the unresolved call taken
    // from the site.
    ExecutableInvocation cut = site.getResolvedCall();

    List<CallResult> paths =
        CoverageCollector.collectPaths(cut, this.resolver, depth);

    // With no path, the class named in the error is that of the call's declaring type, which must
    // then be a ConstructorTirMethod or the cast fails.
    if (paths.isEmpty()) {
      throw new BaseException(
          new ClassInstantiationMessage(
              ClassName.of(((ConstructorTirMethod) call.getDeclaringType()).getJavaClass())));
    }

    // Only the first count paths become tests: with five paths and count 3 the result has three
    // tests, count 0 gives an empty list, and a negative count makes limit throw
    // IllegalArgumentException.
    return paths
        .stream()
        .limit(count)
        .map(
            point -> {
              TypeResolver attribute = diAttribute;
              ClassLoaderTypes types = tirContext;
              ArrangeResult ars = new ArrangeResult(point.term.getStatements(), point.term.getResult());
              WriterSettings wSettings = WriterSettings.of(types);
              TestCaseWriter testBuilder = TestCaseWriter.create(wSettings);
              ExpressionValidator.validate(testBuilder, call);
              ((TestWriter) testBuilder).addArrange(ars);
              if (attribute != null) {
                ((TestWriter) testBuilder).addDiAttributes(Collections.singletonList(attribute));
              }
              MatcherExpression expr = (MatcherExpression) ars.getResult();
              // Pointing the result expression at the site's call makes it the single act step
              // passed to buildFor.
              expr.setExecutable(call);
              TestCase actionTest =
                  testBuilder.buildFor(call, Collections.singletonList(expr));
              TestUtils.applyFirst(actionTest);
              TestUtils.applyTypes(recorder, call, actionTest, types);
              return actionTest;
            })
        .collect(Collectors.toList());
  }

  /** Sets dependency injection attribute. */
  public final void setDiAttribute(@Nullable TypeResolver diAttribute) {
    this.diAttribute = diAttribute;
  }
}
