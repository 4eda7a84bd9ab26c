/*
 * Wraps another test generator and passes every test case it produces through a TestAssembler,
 * returning the assembled cases in the same order. The assembler is built once in the constructor
 * from the controller settings, reporter, request generator and proxy, and is then shared by every
 * generate call.
 */
package com.zalviren.fuzztest.spring.replay;

import com.zalviren.cover.spring.mvc.SpringLiteProxy;
import com.zalviren.cover.spring.mvc.TestMethodInfo;
import com.zalviren.fuzztest.generator.BaseTestGenerator;
import com.zalviren.fuzztest.generator.MethodCall;
import com.zalviren.fuzztest.generator.TestGenerator;
import com.zalviren.fuzztest.generator.spring.support.AssemblyReporter;
import com.zalviren.fuzztest.generator.spring.support.TestAssembler;
import com.zalviren.tir.TestCase;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;

/** Given a test generator, it tweaks each of its tests. */
public final class MappingTestGenerator implements TestGenerator {

  private final BaseTestGenerator source;
  private final TestAssembler
      assembler;

  /** Wraps the given generator so that each of its tests gets assembled. */
  @VisibleForTesting
  public MappingTestGenerator(
      BaseTestGenerator source,
      TestMethodInfo settings,
      AssemblyReporter reporter,
      RequestGenerator generator,
      SpringLiteProxy proxy) {
    this.source = source;
    this.assembler =
        new TestAssembler(
            TestAssembler.forController(settings, generator),
            reporter,
            generator,
            proxy);
  }

  @Override
  public final List<TestCase> generate(MethodCall methodCall, int testNumber) {
    List<TestCase> methodCalls = source.generate(methodCall, testNumber);

    // Each test is assembled on its own, so the result has exactly as many entries as the source
    // produced, and an empty source list gives an empty result.
    return methodCalls.stream().map(assembler::assemble).collect(Collectors.toList());
  }
}
