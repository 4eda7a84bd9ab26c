/*
 * Builds a neighbour test in which the referenced request step is replaced by a call to the
 * builder's header method on that step. The header name goes in as a literal and the value is
 * wrapped in a one-element array. The builder class comes from a WebFramework, which is DEFAULT
 * for the public constructor. Equality checks the name with equals and the value handle with
 * sameAs, and hashing uses the name's hash and the handle's structuralHash.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.web.WebFramework;
import com.zalviren.fuzztest.engine.ActionSet;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.arrays.ArrayExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.VisibleForTesting;

/** Append a value to the HTTP headers to an action step */
public final class HeaderStep extends StepAction {

  private final String headerName;
  private final CookieHandle headerValue;
  /**
   * Names the request builder class on which header is looked up.
   */
  private final WebFramework owner;

  public HeaderStep(
      TestCase test,
      Expression.Reference controller,
      String headerName,
      CookieHandle headerValue,
      int distributionMu,
      int distributionSigma,
      int steps,
      InitialAction initAction,
      int ordinal,
      int tests,
      int calls,
      Map<Integer, Integer> lengthDistribution) {
    // Fixes the framework to WebFramework.DEFAULT.
    this(test, controller, headerName, headerValue, distributionMu, distributionSigma,
        steps, initAction, ordinal, tests, calls, lengthDistribution, WebFramework.DEFAULT);
  }

  @VisibleForTesting
  private HeaderStep(
      TestCase test,
      Expression.Reference controller,
      String headerName,
      CookieHandle headerValue,
      int distributionMu,
      int distributionSigma,
      int steps,
      InitialAction initAction,
      int ordinal,
      int tests,
      int calls,
      Map<Integer, Integer> lengthDistribution,
      WebFramework owner) {
    super(test, distributionMu, distributionSigma, steps, initAction, ordinal, tests, calls,
        lengthDistribution, controller);
    this.headerName = headerName;
    // Holds the result of copy(), not the caller's handle.
    this.headerValue = headerValue.copy();
    this.owner = owner;
  }

  @Override
  public final ActionSet expand(int numNeighbors) {
    final TestCase newTest = testCase.copyWithOwnSteps();
    final Expression tirStep =
        newTest
            .stepIndex()
            .find(this.step)
            .orElseThrow(
                () ->
                    new AssertionError("Step reference " + step + " expected to exist in TIR"));

    final TestWriter w = TestCaseWriter.forStep(newTest, tirStep);
    final Expression headerName = ((Expression) w.literal(this.headerName)).resolve();
    // Declared before the array is built, so the array element refers to an existing declaration.
    w.declare(headerValue);

    // The value goes into the array as it is, with no String conversion; the array's element type
    // is ModelAttributeNames.STRING.
    final ArrayExpression headerValues =
        w.newArray(
            ModelAttributeNames.STRING,
            new Expression[] {headerValue});

    // Type of the builder class named by owner; its reference is the owner of the looked-up
    // method.
    final TypeFactory typeFactory =
        TypeFactory.of(
            w.types().forName(owner.requestBuilderClass().getQualifiedClassName()));

    // The descriptor selects header(String, Object[]) with a void result. The invocation replaces
    // tirStep and uses tirStep as its target.
    w.replace(
        tirStep,
        w.invoke(
            ExecutableInvocation.of(
            w.types()
                .method(
                    typeFactory.reference(),
                    "header",
                    "(Ljava/lang/String;[Ljava/lang/Object;)V",
                    Collections.emptyList())),
            tirStep, new Expression[] {headerName, headerValues}));

    return new ActionSet(newTest);
  }

  @Override
  protected final void appendDetails(StringBuilder b) {
    super.appendDetails(b);
    b.append(": append '");
    b.append(headerName);
    b.append(" <- ");
    b.append(headerValue);
    b.append("'");
  }

  @Override
  public final boolean equals(Object obj) {
    if (!super.equals(obj)
        || !headerName.equals(((HeaderStep) obj).headerName)
        || !headerValue.sameAs(((HeaderStep) obj).headerValue)) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(super.hashCode(), headerName.hashCode(), headerValue.structuralHash());
  }
}
