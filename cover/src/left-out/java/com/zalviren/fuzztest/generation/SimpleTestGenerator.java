/*
 * Generates tests for one method along the shortest path. It sets up a class builder, a value
 * generator, a selection filter and an invocation context, then builds the method's TIR spec from
 * that context. The spec goes straight to a coverage evaluator, which adds each result to the
 * inherited results collection. No exception analysis runs, and no class annotations are added.
 * transform passes specs through TirTransformer.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.common.ClassScope;
import com.zalviren.common.Configuration;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.naming.NamingFallback;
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

class SimpleTestGenerator extends BaseTestGenerator {

  private static final Logger LOG = LoggerFactory.getLogger(SimpleTestGenerator.class);

  SimpleTestGenerator(
      Configuration config,
      ErrorReport report,
      GenerationOptions options) {
    super(config, report, options);
  }

  @Override
  protected final TirSpec transform(TirSpec tir) {
    return TirTransformer.transform(tir, options);
  }

  @Override
  final void generate(MethodRef methodRef) {

    // A new builder and value generator are made for each call, so nothing carries over between
    // methods.
    ClassBuilder builder = new ClassBuilder(options.getLoadContext());
    ValueGenerator valueGenerator = new ValueGenerator();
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

    // Each test case gets the whole runtime budget, with no division.
    int maxRuntimePerTestCase = options.getMaxRuntime();
    boolean generateVariations = options.isGenerateVariations();
    NamingFallback namingFallback = new NamingFallback();

    CoverageEvaluator coverageEvaluator = new CoverageEvaluator(
        nameProvider, methodRef, maxRuntimePerTestCase, results::add, namingFallback);

    // The spec is built from the invocation context directly, so its creation does not depend on
    // the evaluator.
    TirSpec target = createTir(methodRef, nameProvider);

    coverageEvaluator.evaluate(target);
  }
}
