/*
 * Turns each call the CallProvider offers for a call site into its own test. The provided
 * declaration is added and, when the call has a receiver, the ValueProvider's configured values
 * are applied to that receiver before the call is written as the act. generate passes the
 * unrolling limit to the provider, fails with a BaseException when no calls come back, and applies
 * the configuration's types to each test.
 */
package com.zalviren.fuzztest.generator.core;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.construction.CallProvider;
import com.zalviren.cover.construction.ProvidedCall;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.spring.lite.ValueProvider;
import com.zalviren.fuzztest.generator.CallSite;
import com.zalviren.fuzztest.generator.TestSource;
import com.zalviren.fuzztest.generator.TestUtils;
import com.zalviren.tir.ConfiguredValue;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestOptions;
import com.zalviren.tir.analysis.setup.TestSetup;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.fuzztest.engine.GenerationConfig;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** This class generates one scenario for each call the call provider returns for the given CallSite. */
public final class ValueScenarioGenerator implements TestSource {
  private final ValueProvider valueProvider;
  private final ClassLoaderTypes target;
  private final int maxCount;
  private final CallProvider scenarioSource;
  private final GenerationConfig configuration;

  public ValueScenarioGenerator(
      final int unrollingLimit,
      final CallProvider callProvider,
      final ClassLoaderTypes target,
      final ValueProvider valueProvider,
      final GenerationConfig configuration) {
    this.scenarioSource = callProvider;
    this.maxCount = unrollingLimit;
    this.valueProvider = valueProvider;
    this.target = target;
    this.configuration = configuration;
  }

  final TestCase buildScenario(final ProvidedCall entry) {
    // The provided declaration's variable must be a MatcherExpression; its method is the call
    // under test, and the same expression becomes the act.
    final MatcherExpression initial = (MatcherExpression) entry.declaration.getVariable();
    final ExecutableInvocation call = initial.getMethod();

    TestOptions options = TestOptions.forTypes(this.target);
    TestCaseWriter writer = TestCaseWriter.create(options);
    TestSetup.prepare(writer, call);
    writer.addDeclaration(entry.declaration);
    // A call without a receiver is built at once, with no value-provider resolver and no
    // configured values.
    if (!initial.hasReceiver()) {
      return writer.build(call, Collections.singletonList(initial));
    }
    writer.addResolvers(Collections.singletonList(valueProvider));
    Expression subject = initial.getReceiver();

    // Each configured value for the receiver is applied in list order; an empty list leaves the
    // receiver as declared.
    List<ConfiguredValue> values = (List<ConfiguredValue>) (List) valueProvider.valuesFor(subject, target);
    for (final ConfiguredValue configuredValue : values) {
      writer.configure(subject, configuredValue);
    }

    return writer.build(call, Collections.singletonList(initial));
  }

  @Override
  @CallsUserCodeUnprotected
  public final List<TestCase> generate(final CallSite callSite, int limit) {
    ExecutableInvocation call = callSite.getCall();
    List<ProvidedCall> initialValues = scenarioSource.provideCalls(call, maxCount);
    // Getting no calls is an error naming the declaring type's raw class, which assumes a
    // ClassType.
    if (initialValues.isEmpty()) {
      throw new BaseException(
          new ClassInstantiationMessage(ClassNames.describe(((ClassType) call.getDeclaringType()).getRawClass())));
    }
    // Types are applied in place to each test as it passes through the stream, after buildScenario
    // has made it.
    return initialValues.stream()
        .map(this::buildScenario)
        .peek(values -> TestUtils.applyTypes(configuration, call, values, target))
        .collect(Collectors.toList());
  }
}
