package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.steps.model.Step;

import java.util.List;
import javax.annotation.Nullable;

/**
 * The writer of a whole test case: writes steps into a test, or into a list of steps of its own,
 * and builds the test from them. Every step it makes is added, in the order made, before the step
 * it writes for, else at the end, and is returned for later steps to use.
 */
public class TestCaseWriter extends TestWriter {

  TestCaseWriter(final TypeContext types, @Nullable final TestCase test, @Nullable final Step position) {
    super(types, test, position);
  }

  /** Writes at the end of the test. */
  public static TestCaseWriter forTest(final TestCase test) {
    return new TestCaseWriter(test.typeContext(), test, null);
  }

  /** Same as {@link #forTest(TestCase)}. */
  public static TestCaseWriter forTestCase(final TestCase test) {
    return forTest(test);
  }

  /** Same as {@link #forTest(TestCase)}. */
  public static TestCaseWriter of(final TestCase test) {
    return forTest(test);
  }

  /** Writes before the step of the test, so the step can use what is written. */
  public static TestCaseWriter forStep(final TestCase test, final Expression step) {
    return new TestCaseWriter(test.typeContext(), test, (Step) step);
  }

  /** Writes steps of no test yet, with the types of the context. */
  public static TestCaseWriter create(final TypeContext types) {
    return new TestCaseWriter(types, null, null);
  }

  /** Same as {@link #create(TypeContext)}. */
  public static TestCaseWriter create(final ClassLoaderTypes types) {
    return create(TypeContext.of(types));
  }

  /** Writes with the types the settings give. */
  public static TestCaseWriter create(final WriterSettings settings) {
    return create(settings.getTypes());
  }

  /** Writes with the types of the environment. */
  public static TestCaseWriter create(final TestEnvironment environment) {
    return create(environment.getEnvironment());
  }

  /** Writes with the types of the metadata; the tests built get a copy of the metadata. */
  public static TestCaseWriter create(final TestMetadata metadata) {
    final TestCaseWriter writer = create(metadata.getTypes());
    writer.setMetadata(metadata.copy());
    return writer;
  }

  /**
   * Writes after the steps of the test: the tests built hold its steps, then what is written. The
   * test itself stays as it is.
   */
  public static TestCaseWriter extend(final TestCase test) {
    final TestCaseWriter writer = create(test.typeContext());
    writer.copyFrom(test);
    writer.setMetadata(test.getMetadata().copy());
    test.getSteps().forEach(writer::include);
    return writer;
  }

  /** Same as {@link #extend(TestCase)}. */
  public static TestCaseWriter copyOf(final TestCase test) {
    return extend(test);
  }

  /** The test of the executable, acting by the steps. */
  public TestCase buildFor(final ExecutableInvocation target, final List<? extends Expression> act) {
    return buildCase(target, act);
  }

  /** Same as {@link #buildFor}. */
  public TestCase buildTestCase(final ExecutableInvocation target, final List<? extends Expression> act) {
    return buildFor(target, act);
  }

  /** Same as {@link #buildFor}. */
  public TestCase buildTest(final ExecutableInvocation target, final List<? extends Expression> act) {
    return buildFor(target, act);
  }

  /** The test acting by the steps, of the method the first of them calls. */
  public TestCase build(final List<? extends Expression> act) {
    return buildCase(null, act);
  }

  /** The test acting by the steps, with the name. */
  public TestCase build(final String name, final Iterable<? extends Expression> act) {
    final TestCase test = buildCase(null, act);
    test.getMetadata().addName(name);
    return test;
  }

  /** Same as {@link #buildFor}. */
  public TestCase build(final ExecutableInvocation target, final List<? extends Expression> act) {
    return buildFor(target, act);
  }

  /** The test of the executable with the name, acting by what is written that calls it. */
  public TestCase build(final ExecutableInvocation target, final String name) {
    final TestCase test = buildCase(target, actSteps(target));
    test.getMetadata().addName(name);
    return test;
  }
}
