/*
 * Generates tests for a method by following a replay plan. A ReplayHelper and a ClassBuilder are
 * made once in the constructor and shared by transform and every generate call. generate asks the
 * helper for a plan and builds an execution context around that plan. The helper then builds a TIR
 * spec from the context's generator, the spec is cleaned, and it gets the annotations that the
 * checked-exception analysis calls for. A coverage evaluator runs it and sends results to the
 * inherited results collection.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.common.ClassScope;
import com.zalviren.common.Configuration;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.naming.NamingFallback;
import com.zalviren.fuzztest.core.analysis.AnnotationSupport;
import com.zalviren.fuzztest.core.analysis.ExceptionAnalysis;
import com.zalviren.fuzztest.core.analysis.ReplayHelper;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.execution.CoverageEvaluator;
import com.zalviren.fuzztest.execution.ExecuteTirContext;
import com.zalviren.fuzztest.execution.ExecuteTirContextFactory;
import com.zalviren.fuzztest.options.GenerationOptions;
import com.zalviren.fuzztest.selection.SelectionFilter;
import com.zalviren.fuzztest.tir.TirCleaner;
import com.zalviren.fuzztest.values.generator.ValueGenerator;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.TirSpec;
import com.zalviren.tir.types.MethodRef;
import org.slf4j.Logger;

class MethodTestGenerator extends BaseTestGenerator {

  private static final Logger LOG = LoggerFactory.getLogger(MethodTestGenerator.class);

  /**
   * Created from the environment once, then reused for every method this generator handles.
   */
  private ReplayHelper replayHelper;

  /**
   * Shared class builder passed to planning, context creation, spec building and exception
   * analysis.
   */
  private ClassBuilder methodDescriptor;

  MethodTestGenerator(
      Configuration config, ErrorReport errorReport, GenerationOptions options) {
    super(config, errorReport, options);
    replayHelper = ReplayHelper.create(options.getEnvironment());
    methodDescriptor = new ClassBuilder(options.getLoadContext());
  }

  /**
   * Replays the spec through the helper with the shared builder and the variations flag from the
   * options.
   */
  @Override
  protected final TirSpec transform(TirSpec tir) {
    return replayHelper.transform(tir, methodDescriptor, options.isGenerateVariations());
  }

  @Override
  final void generate(MethodRef methodRef) {
    ReplayHelper.Plan plan =
        replayHelper.createPlan(
            methodRef.getSignature(),
            methodRef,
            methodDescriptor,
            config,
            options.isGenerateVariations(),
            options.getStrategy(),
            options.getRandom());
    SelectionFilter filter = new SelectionFilter(options.getSelection(), methodRef.getClassName());
    // The context carries the plan, so the same plan drives the values generated during execution.
    ExecuteTirContext executeTirContext =
        ExecuteTirContextFactory.create(
            methodDescriptor,
            new ValueGenerator(),
            filter,
            options.getRandom(),
            options.getStrategy(),
            options.getEnvironment(),
            options.isGenerateVariations(),
            ClassScope.of(methodRef.getMethod().getDeclaringClass()),
            plan);
    // Takes the plan and the generator of the context created just above, so that context must
    // exist first.
    TirSpec initialTir =
        replayHelper.buildTir(methodRef, methodDescriptor, plan, executeTirContext.getGenerator(), 5);
    TirSpec tir = TirCleaner.clean(initialTir);

    // Analysis and annotations apply to the cleaned spec, not the initial one.
    boolean canThrowCheckedException =
        ExceptionAnalysis.canThrowCheckedException(options, methodDescriptor, tir, methodRef, filter);

    tir.getClassAnnotations().addAll(
        AnnotationSupport.requiredAnnotations(options.getEnvironment(), tir, canThrowCheckedException));

    // A third of the runtime per test case, rounded down by integer division, so 90 gives 30.
    int maxRuntimePerTestCase = options.getMaxRuntime() / 3;
    boolean generateVariations = options.isGenerateVariations();
    NamingFallback namingFallback = new NamingFallback();

    // The evaluator reuses the plan-based execution context rather than building a new one.
    CoverageEvaluator builder =
        new CoverageEvaluator(executeTirContext, methodRef, maxRuntimePerTestCase, results::add, namingFallback);

    builder.evaluate(tir);
  }
}
