package com.zalviren.fuzztest.calls;

import com.zalviren.fuzztest.rules.CallBuilder;
import com.zalviren.fuzztest.rules.CallContext;
import com.zalviren.fuzztest.rules.CallRequest;
import com.zalviren.fuzztest.rules.CallResult;
import com.zalviren.fuzztest.rules.Rule;
import com.zalviren.fuzztest.rules.RuleSource;
import com.zalviren.indexer.MethodSignature;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.StepSequence;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.steps.Literal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Proposes invocations of API to build up without existing parent knowledge on the objects.
 *
 * <p>In other words, this provides a way to build up a base object purely using assignment and
 * methods.
 */
public final class Invocations {
  /**
   * Generates a single literal assignment.
   *
   * @param types The {@link TypeInfo} of the {@code value}.
   * @param value The literal value.
   * @param order The priority of the resulting {@link Rule}.
   * @param source The source that proposed this rule.
   */
  public static Rule singleInvocation(
      TypeInfo types, Object value, int order, RuleSource source) {
    // The literal is both the only step and the value of the sequence.
    Literal constant = new Literal(types, value);
    return new Rule(
        new StepSequence(Collections.singletonList(constant), constant),
        order,
        source);
  }

  /**
   * Generates literal assignments from an array of values.
   *
   * <p>Decrements the order by 1 for each value.
   *
   * @param types The {@link TypeInfo type} of the proposed {@code values}.
   * @param values The values to turn into {@link Rule rules}.
   * @param highestOrder The order of the first proposal.
   * @param source The source that proposed this rule.
   */
  public static List<Rule> invocationsFromArray(
      TypeInfo types, Object values[], int highestOrder, RuleSource source) {
    List<Rule> ret = new ArrayList<>();
    // Orders fall by one per value: highestOrder 10 with three values gives 10, 9 and 8. An empty
    // array gives an empty list.
    for (int i = 0; i < values.length; i++) {
      ret.add(singleInvocation(types, values[i], highestOrder - i, source));
    }
    return ret;
  }

  /**
   * Generates literal assignments from a list of values.
   *
   * <p>Decrements the order by 1 for each value.
   *
   * @param types The {@link TypeInfo type} of the proposed {@code values}.
   * @param values The values to turn into {@link Rule rules}.
   * @param highestOrder The order of the first proposal.
   * @param source The source that proposed this rule.
   */
  public static List<Rule> invocationsFromList(
      TypeInfo types, List<Object> values, int highestOrder, RuleSource source) {
    List<Rule> ret = new ArrayList<>();
    int i = 0;
    for (Object value : values) {
      // Post-increment gives the first value highestOrder itself, matching the array variant.
      ret.add(singleInvocation(types, value, highestOrder - i++, source));
    }
    return ret;
  }

  /**
   * Generates a member call chain to call the named member on the child object.
   *
   * <p>With assertions enabled, fails if the member cannot be loaded or no call to it can be
   * built.
   */
  public static StepSequence buildMethodCall(
      TypeInfo owner,
      MethodSignature target,
      CallContext context,
      ClassBuilder factory,
      CallBuilder builder) {
    Optional<MethodRef> loaded =
        MethodCallFactory.loadExecutableType(factory.getLoadContext(), owner, target);
    // Built before the assertion so its message can name the member. With assertions disabled, a
    // failed load surfaces as NoSuchElementException from loaded.get().
    String description = target.withOwner(owner.getInternalName()).toDescription();
    assert loaded.isPresent() : "failed to create ExecutableType for " + description;
    // Find the arguments.
    List<CallResult> fragments =
        builder.build(
            loaded.get(),
            CallRequest.of(context.getTarget())
                .withTypeContext(context.getTypeContext())
                .withOwnerClass(context.getOwnerClass())
                .withParameterName(context.getParameterName())
                .build());
    // With assertions disabled, an empty result surfaces as IndexOutOfBoundsException from get(0).
    // Only the first proposed call is used.
    assert !fragments.isEmpty() : "failed to create method call for " + description;
    return fragments.get(0).sequence;
  }

  private Invocations() {}
}
