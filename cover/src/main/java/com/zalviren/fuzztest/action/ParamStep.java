/*
 * Builds a neighbour test in which the referenced request step is replaced by a call to the
 * builder's param method on that step. The parameter name is passed as a literal and the value as
 * a one-element string array. Non-string values are first turned into strings through
 * String.valueOf, with the overload chosen from the value's type. The builder class comes from a
 * WebFramework, which is DEFAULT for the public constructor. Equality and hashing treat the value
 * handle with sameAs and structuralHash.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.web.WebFramework;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.engine.ActionSet;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.arrays.ArrayExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.VisibleForTesting;

/** Append a value to the HTTP form params to an action step */
public class ParamStep extends StepAction {

  static {
    LoggerFactory.getLogger(ParamStep.class);
  }

  private final String paramName;
  private final CookieHandle paramValue;
  /**
   * Names the request builder class whose param method is used.
   */
  private final WebFramework owner;

  public ParamStep(
      TestCase test,
      Expression.Reference controller,
      String paramName,
      CookieHandle paramValue,
      int distributionMu,
      int distributionSigma,
      int steps,
      InitialAction initAction,
      int ordinal,
      int tests,
      int calls,
      Map<Integer, Integer> lengthDistribution) {
    // Fixes the framework to WebFramework.DEFAULT.
    this(test, controller, paramName, paramValue, distributionMu, distributionSigma,
        steps, initAction, ordinal, tests, calls, lengthDistribution, WebFramework.DEFAULT);
  }

  @VisibleForTesting
  private ParamStep(
      TestCase test,
      Expression.Reference controller,
      String paramName,
      CookieHandle paramValue,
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
    this.paramName = paramName;
    // Stores the result of copy() rather than the caller's handle.
    this.paramValue = paramValue.copy();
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
                () -> new AssertionError("Step reference " + step + " expected to exist in TIR"));
    final TestWriter w = TestCaseWriter.forStep(newTest, tirStep);
    final Expression paramName = ((Expression) w.literal(this.paramName)).resolve();
    // Declared first, because both the raw value and any valueOf call refer to it.
    w.declare(paramValue);
    // Strings are used as they are; everything else goes through String.valueOf
    final MatcherExpression paramValQuantifier;
    // Case one: the value's class can be assigned to String, so paramValQuantifier stays null and
    // the value is used directly.
    if (paramValue.type().matches((Class clazz) -> String.class.isAssignableFrom(clazz))) {
      paramValQuantifier = null;
    } else {
      // Case two: a primitive value, such as an int, calls the String.valueOf overload whose
      // parameter descriptor is taken from the value's type. Any other type, case three, uses
      // valueOf(Object).
      if (paramValue.type().matches((Class clazz) -> clazz.isPrimitive())) {
        paramValQuantifier =
            w.invokeStatic(
                String.class,
                "valueOf",
                "("
                    + ModelAttributeNames.descriptor(paramValue.type())
                    + ")Ljava/lang/String;",
                new Expression[] {paramValue});
      } else {
        paramValQuantifier =
            w.invokeStatic(String.class, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;",
                new Expression[] {paramValue});
      }
    }

    // The null check picks the raw value for strings and the valueOf call otherwise; either way
    // the array holds exactly one element.
    final ArrayExpression paramVal =
        w.newArray(
            ModelAttributeNames.STRING,
                new Expression[] {paramValQuantifier == null ? paramValue : paramValQuantifier}
        );
    final TypeFactory typeFactory =
        TypeFactory.of(
            w.types().forName(owner.requestBuilderClass().getQualifiedClassName()));

    // The descriptor selects param(String, String[]) with a void result. The invocation replaces
    // tirStep and is made on tirStep.
    w.replace(
        tirStep,
        w.invoke(
            ExecutableInvocation.of(
            w.types()
                .method(
                    typeFactory.reference(),
                    "param",
                    "(Ljava/lang/String;[Ljava/lang/String;)V",
                    Collections.emptyList())),
            tirStep, new Expression[] {paramName, paramVal}));
    return new ActionSet(newTest);
  }

  @Override
  protected final void appendDetails(StringBuilder b) {
    super.appendDetails(b);
    b.append(": set param '");
    b.append(paramName);
    b.append("' to '");
    b.append(paramValue);
    b.append("'");
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)
        || !paramName.equals(((ParamStep) obj).paramName)
        || !paramValue.sameAs(((ParamStep) obj).paramValue)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), paramName.hashCode(), paramValue.structuralHash());
  }
}
