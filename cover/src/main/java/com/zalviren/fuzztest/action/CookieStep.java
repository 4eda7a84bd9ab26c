/*
 * Builds a neighbour test in which the referenced request step is replaced by a call to a cookie
 * method on that step. The call passes a one-element array holding one newly constructed
 * CookieParam-type object, made from the cookie name and value. The request builder class comes
 * from a WebFramework, which is DEFAULT unless the private constructor is used. Equality compares
 * the value handle with sameAs and hashing uses its structuralHash, so those two must agree for
 * handles judged the same.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.web.WebFramework;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.engine.ActionSet;
import com.zalviren.fuzztest.mockmvc.request.MockMvcRequestBuilder;
import com.zalviren.fuzztest.binding.params.CookieParam;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.arrays.ArrayExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.VisibleForTesting;

/** Append a cookie definition to an action step */
public class CookieStep extends StepAction {

  static {
    LoggerFactory.getLogger(CookieStep.class);
  }

  private final String cookieName;
  private final CookieHandle cookieValue;
  /**
   * Supplies the request builder class whose cookie method is looked up.
   */
  private final WebFramework owner;

  public CookieStep(
      TestCase test,
      Expression.Reference controller,
      String cookieName,
      CookieHandle cookieValue,
      int distributionMu,
      int distributionSigma,
      int steps,
      InitialAction initAction,
      int ordinal,
      int tests,
      int calls,
      Map<Integer, Integer> lengthDistribution) {
    // Public entry point; it fixes the framework to WebFramework.DEFAULT.
    this(test, controller, cookieName, cookieValue, distributionMu, distributionSigma,
        steps, initAction, ordinal, tests, calls, lengthDistribution, WebFramework.DEFAULT);
  }

  @VisibleForTesting
  private CookieStep(
      TestCase test,
      Expression.Reference controller,
      String cookieName,
      CookieHandle cookieValue,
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
    this.cookieName = cookieName;
    // Keeps the result of copy() rather than the caller's handle, so this action holds its own
    // instance.
    this.cookieValue = cookieValue.copy();
    this.owner = owner;
  }

  @Override
  public final ActionSet expand(int numNeighbors) {
    TestCase newTest = testCase.copyWithOwnSteps();
    Expression tirStep =
        newTest.stepIndex().find(step)
            .orElseThrow(
                () ->
                    new AssertionError("Step reference " + step + " expected to exist in TIR"));

    TestWriter w = TestCaseWriter.forStep(newTest, tirStep);
    // The name becomes a literal expression in the test, and resolve() gives the expression used
    // as the first constructor argument.
    Expression cookieName = ((Expression) w.literal(this.cookieName)).resolve();
    // The value is declared in the test before any conversion call refers to it.
    w.declare(cookieValue);
    // If toStringCall yields a conversion, it is declared too and takes the raw value's place as
    // the second constructor argument; when it is empty, the handle itself is passed.
    Optional<Expression> cookieValQuantifier =
        MockMvcRequestBuilder.toStringCall(cookieValue, w.types());
    cookieValQuantifier.ifPresent(w::declare);

    MatcherExpression cookieInit =
        w.construct(ExecutableInvocation.of(CookieParam.typeSystem),
            new Expression[] {cookieName, cookieValQuantifier.orElse(cookieValue)}
        );
    ArrayExpression cookieCall =
        w.newArray(TypeFactory.of(CookieParam.typeSystem.declaringType()),
            new Expression[] {cookieInit});
    // The method is found on the builder class named by owner with descriptor "([" plus the
    // element descriptor plus ")V", meaning one array parameter of the CookieParam declaring type
    // and a void result. The new invocation takes tirStep's place and has tirStep as its target.
    w.replace(
        tirStep,
        w.invoke(
            ExecutableInvocation.of(
            w.types()
                .method(
                    w.types().forName(owner.requestBuilderClass().getQualifiedClassName()),
                    "cookie",
                    "(["
                        + CookieParam.typeSystem.declaringType().getTypeDescriptor()
                        + ")V",
                    Collections.emptyList())),
            tirStep, new Expression[] {cookieCall}));
    return new ActionSet(newTest);
  }

  @Override
  protected final void appendDetails(StringBuilder b) {
    super.appendDetails(b);
    b.append(": append '");
    b.append(".cookie(new Cookie(");
    b.append(cookieName);
    b.append(", ");
    b.append(cookieValue);
    b.append("))'");
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)
        || !cookieName.equals(((CookieStep) obj).cookieName)
        || !cookieValue.sameAs(((CookieStep) obj).cookieValue)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), cookieName.hashCode(), cookieValue.structuralHash());
  }
}
