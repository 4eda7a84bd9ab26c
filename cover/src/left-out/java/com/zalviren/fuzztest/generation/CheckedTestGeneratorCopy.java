/*
 * Produces tests for a single method on each generate call. It sets up a class builder, a value
 * generator, a selection filter and an invocation context, then creates the method's TIR spec and
 * adds annotations chosen by whether a checked exception can be thrown. A coverage evaluator then
 * runs the spec and feeds its results into the inherited results collection. transform sends specs
 * through TirTransformer with these options.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.common.ClassScope;
import com.zalviren.common.Configuration;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.naming.NamingFallback;
import com.zalviren.fuzztest.core.analysis.AnnotationSupport;
import com.zalviren.fuzztest.core.analysis.ExceptionAnalysis;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.execution.CoverageEvaluator;
import com.zalviren.fuzztest.execution.InvokeGeneratorContext;
import com.zalviren.fuzztest.options.GenerationOptions;
import com.zalviren.fuzztest.selection.SelectionFilter;
import com.zalviren.fuzztest.tir.TirTransformer;
import com.zalviren.fuzztest.values.generator.ValueGenerator;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.TirSpec;
import com.zalviren.tir.types.MethodRef;
import org.slf4j.Logger;

class CheckedTestGeneratorCopy extends BaseTestGenerator {

  private static final Logger logger = LoggerFactory.getLogger(CheckedTestGeneratorCopy.class);

  CheckedTestGeneratorCopy(
      Configuration config, ErrorReport errorReport, GenerationOptions options) {
    super(config, errorReport, options);
  }

  /**
   * Declared final, so every spec this generator transforms goes through TirTransformer.
   */
  @Override
  protected final TirSpec transform(TirSpec tir) {
    return TirTransformer.transform(tir, options);
  }

  @Override
  final void generate(MethodRef methodRef) {

    ClassBuilder builder = new ClassBuilder(options.getLoadContext());
    ValueGenerator valueGenerator = new ValueGenerator();
    // The filter applies the selection from the options to the method's class.
    SelectionFilter filter = new SelectionFilter(options.getSelection(), methodRef.getClassName());
    InvokeGeneratorContext nameProvider = InvokeGeneratorContext.create(
        builder,
        valueGenerator,
        filter,
        options.getRandom(),
        options.getStrategy(),
        options.getEnvironment(),
        options.isGenerateVariations(),
        ClassScope.of(methodRef.getMethod().getDeclaringClass()));

    // Each test case gets a third of the overall runtime, rounded down: 300 gives 100, and 2 gives
    // 0.
    int maxRuntimePerTestCase = options.getMaxRuntime() / 3;
    boolean generateVariations = options.isGenerateVariations();
    NamingFallback namingFallback = new NamingFallback();

    CoverageEvaluator coverageEvaluator =
        new CoverageEvaluator(
            nameProvider, methodRef, maxRuntimePerTestCase, results::add, namingFallback);

    // Uses the context the evaluator exposes, which is why the evaluator is created before the
    // spec.
    TirSpec target = createTir(methodRef, coverageEvaluator.getContext());

    // The result decides which annotations are required on the next step.
    boolean canThrowCheckedException =
        ExceptionAnalysis.canThrowCheckedException(options, builder, target, methodRef, filter);

    // Mutates the spec in place ahead of evaluation.
    target.getClassAnnotations().addAll(
        AnnotationSupport.requiredAnnotations(options.getEnvironment(), target, canThrowCheckedException));

    coverageEvaluator.evaluate(target);
  }
}
