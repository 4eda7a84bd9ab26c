package com.zalviren.tir;

import com.zalviren.tir.step.CastStep;
import com.zalviren.tir.step.DeclaredFieldStep;
import com.zalviren.tir.step.ImmediateStep;
import com.zalviren.tir.steps.ValueStep;
import com.zalviren.tir.step.InstanceInvocationStep;
import com.zalviren.tir.step.LambdaParameterStep;
import com.zalviren.tir.step.LambdaStep;
import com.zalviren.tir.step.MethodReferenceStep;
import com.zalviren.tir.step.StaticInvocationStep;
import com.zalviren.tir.step.ThisStep;
import com.zalviren.tir.step.array.ArrayLengthStep;
import com.zalviren.tir.step.array.ArrayLoadStep;
import com.zalviren.tir.step.array.ArrayStoreStep;
import com.zalviren.tir.step.assertion.ArrayEqualsAssertionStep;
import com.zalviren.tir.step.assertion.AssertionInvocationStep;
import com.zalviren.tir.step.assertion.EqualsAssertionStep;
import com.zalviren.tir.step.assertion.InstanceOfAssertionStep;
import com.zalviren.tir.step.assertion.SameAssertionStep;
import com.zalviren.tir.step.field.FieldReadStep;
import com.zalviren.tir.step.field.FieldWriteStep;
import com.zalviren.tir.step.field.StaticFieldReadStep;
import com.zalviren.tir.step.field.StaticFieldWriteStep;
import com.zalviren.tir.step.mock.ConstructionStubStep;
import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.step.mock.MockConstructionStep;
import com.zalviren.tir.step.mock.MockStaticStep;
import com.zalviren.tir.step.mock.MockedMethodStep;
import com.zalviren.tir.step.mock.StubStep;
import com.zalviren.tir.step.reflection.NewInstanceStep;
import com.zalviren.tir.step.reflection.ReflectiveFieldReadStep;
import com.zalviren.tir.step.reflection.ReflectiveFieldWriteStep;
import com.zalviren.tir.steps.Cast;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.steps.ConstructorStep;
import com.zalviren.tir.steps.InstanceMethodCall;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.StaticMethodCall;
import com.zalviren.tir.steps.ThisReference;
import com.zalviren.tir.steps.array.ArrayConstructor;
import com.zalviren.tir.steps.array.ArrayLength;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.steps.array.ArrayLiteralStep;
import com.zalviren.tir.steps.array.ArrayLoad;
import com.zalviren.tir.steps.array.ArrayStore;
import com.zalviren.tir.steps.array.NewArrayStep;
import com.zalviren.tir.steps.assertion.AssertArrayEquals;
import com.zalviren.tir.steps.assertion.AssertEquals;
import com.zalviren.tir.steps.assertion.AssertException;
import com.zalviren.tir.steps.assertion.AssertInstanceOf;
import com.zalviren.tir.steps.assertion.AssertInvoke;
import com.zalviren.tir.steps.assertion.AssertSame;
import com.zalviren.tir.steps.field.FieldGet;
import com.zalviren.tir.steps.field.FieldPut;
import com.zalviren.tir.steps.field.StaticFieldGet;
import com.zalviren.tir.steps.field.StaticFieldPut;
import com.zalviren.tir.steps.mock.MockClass;
import com.zalviren.tir.steps.mock.MockDeferToSystemLoader;
import com.zalviren.tir.steps.mock.MockInstance;
import com.zalviren.tir.steps.mock.MockInstanceMethod;
import com.zalviren.tir.steps.mock.MockStaticMethod;
import com.zalviren.tir.steps.mock.SpyInstance;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.reflection.ReflectiveConstructor;
import com.zalviren.tir.steps.reflection.ReflectiveFieldGet;
import com.zalviren.tir.steps.reflection.ReflectiveFieldPut;
import com.zalviren.tir.steps.reflection.ReflectiveMock;

/**
 * Visits the steps of a test case, one method per kind of step. The source writer overrides the
 * {@code visitX} methods, the test file tools the {@code visit} overloads; every method that is
 * not overridden hands the step to {@link #visitUnhandled(Step)}, and that to {@link #visit(Step)}.
 */
public abstract class StepVisitor {

  /** Called for steps of a kind without a visit method of its own. */
  public Object visitOther(final Step step) {
    return visitUnhandled(step);
  }

  /** Called for every step that no overridden visit method takes. */
  protected Object visitUnhandled(final Step step) {
    return visit(step);
  }

  /** The last resort for a step: fails, as the visitor cannot handle the step. */
  protected Object visit(final Step step) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not handle " + step);
  }

  public Object visitConstructor(final ConstructorStep step) {
    return visitUnhandled(step);
  }

  /** A method call made as such, neither an instance nor a static invocation step. */
  public Object visitMethodCall(final MethodCall step) {
    return visitUnhandled(step);
  }

  public Object visitInstanceInvocation(final InstanceInvocationStep step) {
    return visitUnhandled(step);
  }

  public Object visitStaticInvocation(final StaticInvocationStep step) {
    return visitUnhandled(step);
  }

  public Object visitAssertionInvocation(final AssertionInvocationStep step) {
    return visitUnhandled(step);
  }

  public Object visitImmediate(final ValueStep step) {
    return visitUnhandled(step);
  }

  public Object visitThis(final ThisStep step) {
    return visitUnhandled(step);
  }

  public Object visitCast(final CastStep step) {
    return visitUnhandled(step);
  }

  public Object visitDeclaredField(final DeclaredFieldStep step) {
    return visitUnhandled(step);
  }

  public Object visitLambdaParameter(final LambdaParameterStep step) {
    return visitUnhandled(step);
  }

  public Object visitLambda(final LambdaStep step) {
    return visitUnhandled(step);
  }

  public Object visitMethodReference(final MethodReferenceStep step) {
    return visitUnhandled(step);
  }

  public Object visitNewArray(final NewArrayStep step) {
    return visitUnhandled(step);
  }

  public Object visitArrayLength(final ArrayLengthStep step) {
    return visitUnhandled(step);
  }

  public Object visitArrayLiteral(final ArrayLiteralStep step) {
    return visitUnhandled(step);
  }

  public Object visitArrayLoad(final ArrayLoadStep step) {
    return visitUnhandled(step);
  }

  public Object visitArrayStore(final ArrayStoreStep step) {
    return visitUnhandled(step);
  }

  public Object visitFieldRead(final FieldReadStep step) {
    return visitUnhandled(step);
  }

  public Object visitFieldWrite(final FieldWriteStep step) {
    return visitUnhandled(step);
  }

  public Object visitStaticFieldRead(final StaticFieldReadStep step) {
    return visitUnhandled(step);
  }

  public Object visitStaticFieldWrite(final StaticFieldWriteStep step) {
    return visitUnhandled(step);
  }

  public Object visitReflectiveFieldRead(final ReflectiveFieldReadStep step) {
    return visitUnhandled(step);
  }

  public Object visitReflectiveFieldWrite(final ReflectiveFieldWriteStep step) {
    return visitUnhandled(step);
  }

  public Object visitNewInstance(final NewInstanceStep step) {
    return visitUnhandled(step);
  }

  public Object visitMock(final CreateMockStep step) {
    return visitUnhandled(step);
  }

  public Object visitMockStatic(final MockStaticStep step) {
    return visitUnhandled(step);
  }

  public Object visitMockConstruction(final MockConstructionStep step) {
    return visitUnhandled(step);
  }

  public Object visitStub(final StubStep step) {
    return visitUnhandled(step);
  }

  public Object visitMockedMethod(final MockedMethodStep step) {
    return visitUnhandled(step);
  }

  public Object visitConstructionStub(final ConstructionStubStep step) {
    return visitUnhandled(step);
  }

  public Object visitAssertEquals(final EqualsAssertionStep step) {
    return visitUnhandled(step);
  }

  public Object visitAssertSame(final SameAssertionStep step) {
    return visitUnhandled(step);
  }

  public Object visitAssertArrayEquals(final ArrayEqualsAssertionStep step) {
    return visitUnhandled(step);
  }

  public Object visitAssertInstanceOf(final InstanceOfAssertionStep step) {
    return visitUnhandled(step);
  }

  public Object visit(final ConstructorCall step) {
    return visitConstructor(step);
  }

  public Object visit(final InstanceMethodCall step) {
    return visitInstanceInvocation(step);
  }

  public Object visit(final StaticMethodCall step) {
    return visitStaticInvocation(step);
  }

  public Object visit(final AssertInvoke step) {
    return visitAssertionInvocation(step);
  }

  public Object visit(final ReflectiveConstructor step) {
    return visitUnhandled(step);
  }

  public Object visit(final Literal step) {
    return visitImmediate(step);
  }

  public Object visit(final ThisReference step) {
    return visitThis(step);
  }

  public Object visit(final Cast step) {
    return visitCast(step);
  }

  public Object visit(final ArrayConstructor step) {
    return visitNewArray(step);
  }

  public Object visit(final ArrayLength step) {
    return visitArrayLength(step);
  }

  public Object visit(final ArrayLiteral step) {
    return visitArrayLiteral(step);
  }

  public Object visit(final ArrayLoad step) {
    return visitArrayLoad(step);
  }

  public Object visit(final ArrayStore step) {
    return visitArrayStore(step);
  }

  public Object visit(final FieldGet step) {
    return visitFieldRead(step);
  }

  public Object visit(final FieldPut step) {
    return visitFieldWrite(step);
  }

  public Object visit(final StaticFieldGet step) {
    return visitStaticFieldRead(step);
  }

  public Object visit(final StaticFieldPut step) {
    return visitStaticFieldWrite(step);
  }

  public Object visit(final ReflectiveFieldGet step) {
    return visitReflectiveFieldRead(step);
  }

  public Object visit(final ReflectiveFieldPut step) {
    return visitReflectiveFieldWrite(step);
  }

  public Object visit(final MockInstance step) {
    return visitMock(step);
  }

  public Object visit(final MockInstanceMethod step) {
    return visitStub(step);
  }

  public Object visit(final MockStaticMethod step) {
    return visitUnhandled(step);
  }

  public Object visit(final MockClass step) {
    return visitUnhandled(step);
  }

  public Object visit(final MockDeferToSystemLoader step) {
    return visitUnhandled(step);
  }

  public Object visit(final SpyInstance step) {
    return visitUnhandled(step);
  }

  public Object visit(final ReflectiveMock step) {
    return visitUnhandled(step);
  }

  public Object visit(final AssertEquals step) {
    return visitAssertEquals(step);
  }

  public Object visit(final AssertSame step) {
    return visitAssertSame(step);
  }

  public Object visit(final AssertArrayEquals step) {
    return visitAssertArrayEquals(step);
  }

  public Object visit(final AssertInstanceOf step) {
    return visitAssertInstanceOf(step);
  }

  public Object visit(final AssertException step) {
    return visitUnhandled(step);
  }
}
