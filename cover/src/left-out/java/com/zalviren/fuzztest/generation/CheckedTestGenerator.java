/*
 * Generates tests one method at a time. generate wires a class builder, a fresh value generator, a
 * selection filter and an invocation context together, then builds a TIR spec for the method. It
 * adds the annotations that the checked-exception analysis calls for and hands the spec to a
 * coverage evaluator, which passes each result to the inherited results collection. transform runs
 * specs through TirTransformer with the same options.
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

class CheckedTestGenerator extends BaseTestGenerator {

  private static final Logger LOG = LoggerFactory.getLogger(CheckedTestGenerator.class);

  CheckedTestGenerator(
      Configuration config,
      ErrorReport report,
      GenerationOptions options) {
    super(config, report, options);
  }

  /**
   * Final, so subclasses cannot replace the TirTransformer step.
   */
  @Override
  protected final TirSpec transform(TirSpec tir) {
    return TirTransformer.transform(tir, options);
  }

  @Override
  final void generate(MethodRef methodRef) {
    ClassBuilder builder = new ClassBuilder(options.getLoadContext());
    ValueGenerator valueGenerator = new ValueGenerator();
    // Limits selection to the class named by the method reference.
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

    // Integer division gives each test case a third of the run budget, for example 1000 becomes
    // 333 and any value under 3 becomes 0.
    int maxRuntimePerTestCase = options.getMaxRuntime() / 3;
    boolean generateVariations = options.isGenerateVariations();
    NamingFallback namingFallback = new NamingFallback();

    CoverageEvaluator coverageEvaluator = new CoverageEvaluator(
        nameProvider, methodRef, maxRuntimePerTestCase, results::add, namingFallback);

    // The spec is built against the evaluator's own context, so the evaluator must exist first.
    TirSpec target = createTir(methodRef, coverageEvaluator.getContext());

    boolean canThrowCheckedException = ExceptionAnalysis.canThrowCheckedException(
        options,
        builder,
        target,
        methodRef,
        filter);

    // Annotations go onto the same spec object before evaluate runs, so the evaluated spec carries
    // them.
    target.getClassAnnotations().addAll(AnnotationSupport.requiredAnnotations(
        options.getEnvironment(), target, canThrowCheckedException));

    coverageEvaluator.evaluate(target);
  }
}
