/*
 * Generates fuzz tests for an encoder and its matching decoder, where each test calls the encoder
 * on fuzzed input and then passes the encoded value to the decoder. Each entry point first calls
 * choosePair, which uses the shared pairing to put the encoder first and the decoder second.
 * prepareInputs builds the fuzz components from the encoder alone. buildTests generates seeds from
 * encoder calls, appends the decoder call to each one and refines the result. The generator is
 * also its own assertion helper, so addAssertions adds an equality check to the tests it builds.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.timing.ResumeScope;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.support.TestCaseBuilder;
import com.zalviren.fuzztest.spring.replay.SpringReplayRecorder;
import com.zalviren.tir.DefaultTypeResolver;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestMetadata;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.utils.TestNames;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Test generator for encoder/decoder pairs. */
public class RoundTripTestGenerator extends AbstractTestGenerator implements AssertionAdder {

  static {
    LoggerFactory.getLogger(RoundTripTestGenerator.class);
  }

  /**
   * Classifies methods for choosePair: hasDependents marks an encoder and isDependency marks a
   * decoder.
   */
  private final TypeDependencies pairing;

  /** Whether a static encoder also gets the Spring replay source; nothing sets it in this build. */
  private boolean deferredFlag;

  public RoundTripTestGenerator(
      final MethodGroup methods,
      final Class<?> testedClass,
      final FuzzTestSession session,
      final TypeDependencies pairing) {
    super(methods, testedClass, session);

    this.pairing = pairing;
  }

  @Override
  protected final AssertionAdder createTestHelper() {
    // Returns this instance, so the addAssertions method below is the helper used for these tests.
    return this;
  }

  @Override
  public TestCase addAssertions(
      final TestCase testCase,
      @Nullable final ResultMatcherSettings resultMatcherSettings,
      @Nullable final SpringProxy springLiteProxy) {

    // The test is rebuilt rather than edited, so its imports, mocks, fields and annotations are
    // copied into the new writer before the assertion is added.
    TestCaseWriter builder = TestCaseWriter.create(testCase.getMetadata());
    builder.addImports(testCase.getImports());
    builder.addMocks(testCase.getMocks());
    builder.addFields(testCase.getFields());
    builder.addAnnotations(testCase.getAnnotations());

    // The first argument of the primary call is taken as the expected value and compared with the
    // test's result expression.
    Expression roundTripCall = (Expression) testCase.getPrimaryCall().getArguments().get(0);
    MatcherExpression expression = testCase.getResult();
    if (roundTripCall.getType().isPrimitive()) {
      // primitive-typed inputs use the assertion form that takes an extra flag
      builder.assertEquals(roundTripCall, expression, "Round-trip encoding should produce equal values", false);
    } else {
      builder.assertEquals(
          roundTripCall, expression, "Round-trip encoding should produce equal values");
    }

    // Keeps the original name and steps, so the only difference from the input test is the added
    // assertion.
    return builder.build(testCase.getName(), testCase.getSteps());
  }

  @Override
  public final Pair<FuzzTestComponents, TypeResolver> prepareInputs(final List<ExecutableInvocation> methods) {
    // Only the encoder of the pair builds the fuzz target, whichever position it arrives in.
    // An empty list throws.
    ExecutableInvocation primaryMethod = choosePair(methods).first;
    // The mocking decider gets the encoder and an empty array. Mocks are created only when flagged
    // is false and the MOCKING feature is enabled.
    FuzzTestComponents components =
        buildFuzzTarget(primaryMethod)
            .setMockingDecider(buildSpringRules(primaryMethod, new String[0]))
            .setCreateMocks(!flagged && configuration.isEnabled(Feature.MOCKING))
            .build();
    TypeResolver typeResolver = new DefaultTypeResolver();
    return Pair.of(components, typeResolver);
  }

  /**
   * Returns the pair as (encoder, decoder). The asserts run only when JVM assertions are enabled;
   * without them, the order depends only on whether the first element is marked as an encoder.
   */
  private Pair<ExecutableInvocation, ExecutableInvocation> choosePair(List<ExecutableInvocation> methods) {
    assert (methods.size() == 2) : String.format("Expected exactly 2 methods but got %d",
        methods.size());
    assert (methods.stream().anyMatch(pairing::hasDependents)) :
        "Expected one of the methods to be an encoder";
    assert (methods.stream().anyMatch(pairing::isDependency)) :
        "Expected one of the methods to be a decoder";

    // For example, given [decodeText, encodeText], hasDependents(decodeText) is false, so the pair
    // becomes (encodeText, decodeText).
    Pair<ExecutableInvocation, ExecutableInvocation> pair =
        pairing.hasDependents(methods.get(0)) ?
            Pair.of(methods.get(0), methods.get(1)) :
            Pair.of(methods.get(1), methods.get(0));
    assert (pairing.hasDependents(pair.first)) : "Expected the first method to be an encoder";
    assert (pairing.isDependency(pair.second)) : "Expected the second method to be a decoder";

    return pair;
  }

  @Override
  final List<TestCase> buildTests(
      final List<ExecutableInvocation> methods, final FuzzTestComponents components, final TypeResolver typeResolver) {
    Pair<ExecutableInvocation, ExecutableInvocation> pair = choosePair(methods);
    final ExecutableInvocation encoder = pair.first;
    final ExecutableInvocation decoder = pair.second;

    // A Spring replay recorder is added as a second source only when deferredFlag is set and the
    // encoder is static; otherwise the composite source holds just the action generator.
    boolean forcingSpring = deferredFlag && encoder.isStatic();
    CompositeSource root = new CompositeSource();
    root.add(ActionGenerator.create(components));
    if (forcingSpring) {
      SpringReplayRecorder recorder =
          new SpringReplayRecorder(typeFactory, context.getSpringProxy(), observerIndex, 0);
      root.add(
          new ActionGenerator(components.getDepth(), recorder, typeFactory, components.getTypeInstantiator()));
    }
    // The call site rebinds an interface's encoder to the tested class, and the engine finds the
    // implementations of an interface receiver.
    TestSource source = root;

    List<TestCase> seedTests;
    // Generation runs inside a ResumeScope on the shared cache scope, which is closed when the try
    // block ends, including when generation throws.
    try (ResumeScope ignored = new ResumeScope(caches.scope)) {
      CallSite callSite = CallSite.forCall(encoder, getImplementationType());
      // Integer.MAX_VALUE puts no limit on how many seeds are requested from the source for the
      // encoder's call site.
      seedTests =
          source.generate(callSite, Integer.MAX_VALUE)
              .stream()
              .map(
                  tc -> {
                    // Each seed is rebuilt with fresh metadata, keeping the seed's imports, mocks,
                    // fields and annotations.
                    TestCaseWriter result = TestCaseWriter.create(TestMetadata.create(typeFactory));
                    result.addImports(tc.getImports());
                    result.addMocks(tc.getMocks());
                    result.addFields(tc.getFields());
                    result.addAnnotations(tc.getAnnotations());

                    MatcherExpression encoded = tc.getPrimaryCall();
                    // A static decoder is called directly. An instance decoder runs on the same
                    // receiver as the encoder call. In both cases the encoded value is its only
                    // argument.
                    MatcherExpression decoded = (decoder.isStatic())
                        ? result.addStaticCall(decoder, new Expression[] {encoded})
                        : result.addInstanceCall(decoder, encoded.getReceiver(), new Expression[] {encoded});
                    decoded.markAsResult(); // Mark as the result of the function under test

                    // The steps are exactly the encoder call followed by the decoder call, so the
                    // decoder receives the value just encoded in that test.
                    return result.build(tc.getName(), Arrays.asList(encoded, decoded));
                  })
              .collect(Collectors.toList());
    }

    // Refinement starts from the seed tests and the encoder and runs for the configured number of
    // fuzzing iterations.
    RefinementLoop refinementLoop =
        new RefinementLoop(configuration, components, encoder, getTimeout());
    List<TestCase> generated =
        refinementLoop.refine(seedTests, configuration.getFuzzingIterations(), false);
    // Adds the combined encoder and decoder name to the metadata of every refined test.
    generated.forEach(tr -> addEqualityAssertion(tr, encoder, decoder));

    return generated;
  }

  @Override
  final List<TestCase> buildSkeletonTests(final List<ExecutableInvocation> methods) {
    Pair<ExecutableInvocation, ExecutableInvocation> pair = choosePair(methods);
    final ExecutableInvocation encoder = pair.first;
    final ExecutableInvocation decoder = pair.second;

    // Builds one test without fuzzing, using the same shape as the generated tests: an encoder
    // call followed by a decoder call.
    TestCaseBuilder result = new TestCaseBuilder(typeFactory);
    // The receiver value for the encoder may be null.
    Step encoderCall = result.nullableValueFor(encoder);
    Step encoded = (Step) result.addStep(result.createStatement(encoder, encoderCall, result.argumentValues(encoder)));
    // The decoder reuses encoderCall as its receiver, so both calls run on the same object, and
    // its only argument is the encoder's step.
    result.addStep(result.createStatement(decoder, encoderCall, Collections.singletonList(encoded)));

    TestCase testCase = result.build();
    addEqualityAssertion(testCase, encoder, decoder);
    return Collections.singletonList(testCase);
  }

  /**
   * Despite its name, this method only adds a name to the metadata, built by combining the encoder
   * and decoder names.
   */
  private static void addEqualityAssertion(
      final TestCase tc, final ExecutableInvocation encoder, final ExecutableInvocation decoder) {
    tc.updateMetadata(metadata -> metadata.addName(TestNames.combine(encoder.getName(), decoder.getName())));
  }

  @Override
  public final String describe() {
    // Short fixed label for this generator.
    return "EnD";
  }

}
