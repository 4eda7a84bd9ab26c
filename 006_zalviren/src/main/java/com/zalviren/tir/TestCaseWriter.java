package com.zalviren.tir;

import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.StaticMethodCall;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.steps.assertion.AssertEquals;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.List;
import javax.annotation.Nullable;

/**
 * Writes steps into a test case, or into a list of steps of its own: every step it makes is
 * added, in the order made, before the step it writes for, else at the end, and is returned for
 * later steps to use.
 */
public interface TestCaseWriter {

  /** Writes at the end of the test. */
  static TestWriter forTest(final TestCase test) {
    return new TestWriter(test.typeContext(), test, null);
  }

  /** Same as {@link #forTest(TestCase)}. */
  static TestWriter forTestCase(final TestCase test) {
    return forTest(test);
  }

  /** Same as {@link #forTest(TestCase)}. */
  static TestWriter of(final TestCase test) {
    return forTest(test);
  }

  /** Writes before the step of the test, so the step can use what is written. */
  static TestWriter forStep(final TestCase test, final Expression step) {
    return new TestWriter(test.typeContext(), test, (Step) step);
  }

  /** Writes steps of no test yet, with the types of the context. */
  static TestWriter create(final TypeContext types) {
    return new TestWriter(types, null, null);
  }

  /** Same as {@link #create(TypeContext)}. */
  static TestWriter create(final ClassLoaderTypes types) {
    return create(TypeContext.of(types));
  }

  TypeContext getTypeContext();

  /** The classes, types and members of the test, by name. */
  ClassLoaderTypes types();

  /** The steps written, in order. */
  List<Step> statements();

  CookieHandle literal(String value);

  CookieHandle stringLiteral(String value);

  CookieHandle literal(TypeModel type, @Nullable Object value);

  CookieHandle intLiteral(int value);

  CookieHandle longLiteral(long value);

  CookieHandle booleanLiteral(boolean value);

  ConstructorCall construct(ExecutableInvocation constructor, Expression... arguments);

  ConstructorCall newInstance(ExecutableInvocation constructor, Expression... arguments);

  InvocationStep invoke(ExecutableInvocation executable, @Nullable Expression receiver,
      Expression... arguments);

  InvocationStep invokeWithArguments(ExecutableInvocation executable,
      @Nullable Expression receiver, List<? extends Expression> arguments);

  StaticMethodCall invokeStatic(ExecutableInvocation method, Expression... arguments);

  ArrayLiteral newArray(TypeModel type, List<? extends Expression> elements);

  ArrayLiteral newArrayOf(TypeModel type, Expression... elements);

  /** Asserts that the actual value equals the expected one. */
  AssertEquals assertEquals(Expression expected, Expression actual, @Nullable String message);

  /** Asserts that the actual value equals, or if negated does not equal, the expected one. */
  AssertEquals assertEquals(Expression expected, Expression actual, @Nullable String message,
      boolean negated);

  /** Adds the step, made elsewhere, at the writer's place. */
  void include(Expression step);

  /** Removes the call from the test. */
  void removeCall(MatcherExpression call);
}
