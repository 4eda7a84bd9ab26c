package com.zalviren.fuzztest.calls;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.resolution.TypeContext;
import com.zalviren.fuzztest.rules.CallContext;
import com.zalviren.fuzztest.rules.CallRequest;
import com.zalviren.fuzztest.rules.Rule;
import com.zalviren.fuzztest.rules.RuleSource;
import com.zalviren.indexer.MethodSignature;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.StepSequence;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.loading.LoadContext;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Creates arguments for a method call based on the provided rules.
 */
public class MethodCallFactory {
  private static final Logger LOG = LoggerFactory.getLogger(MethodCallFactory.class);

  private MethodCallFactory() {}

  /**
   * Creates fragments representing the arguments to a method call.
   *
   * <p>If rules are found to provide arguments to the method then returns an optional containing
   * those fragments, otherwise returns {@code Optional.empty}.
   */
  public static Optional<CallAppender> createCallChain(
      RuleSource rules, ClassBuilder factory, MethodRef block, CallRequest request) {
    CallArguments context = resolveArguments(rules, block, request);
    if (context == null) {
      return Optional.empty();
    }
    // The receiver is not chosen yet, so the resolved arguments are kept and the call is built
    // later for whichever receiver is supplied.
    return Optional.of(new CallAppender(context, factory, block));
  }

  /**
   * Attempts to build a call to the member and use its return value as the input.
   *
   * <p>If rules are found to provide arguments to the method then returns an optional containing
   * the setup steps and the call, otherwise returns {@code Optional.empty}.
   *
   * <p>The returned value is an {@link ActStep}, i.e. the return value of the member.
   */
  public static Optional<StepSequence> createCallWithResult(
      RuleSource rules, ClassBuilder factory, MethodRef block, CallRequest request) {
    CallArguments context = resolveArguments(rules, block, request);
    if (context == null) {
      return Optional.empty();
    }
    ActStep stmt = ClassBuilder.createAct(block, context.values);
    // The call goes after all argument setup so every argument exists before use. The call is both
    // the last step and the result of the sequence.
    context.setup.add(stmt);
    return Optional.of(new StepSequence(context.setup, stmt));
  }

  /**
   * Contains the arguments to a call.
   *
   * <p>Arguments are generated using {@link RuleSource}s.
   */
  public static final class CallArguments {
    /** Argument steps. */
    public final List<Step> values;
    /** Setup steps for the arguments. */
    public final List<Step> setup;

    public CallArguments(List<Step> values, List<Step> setup) {
      this.values = values;
      this.setup = setup;
    }
  }

  /**
   * Returns a {@link CallArguments} for the provided {@link MethodRef member}.
   *
   * <p>Returns {@code null} if a {@link Rule} cannot be found for any of the {@link
   * MethodRef#getParameterTypes parameters}.
   */
  private static CallArguments resolveArguments(
      RuleSource rules, MethodRef block, CallRequest request) {
    TypeInfo[] actuals = block.getParameterTypes();
    List<Step> ret = new ArrayList<>(actuals.length);
    List<Step> context = new ArrayList<>();
    List<String> arguments = block.getParameterNames();
    // If fewer names than parameter types are reported, all names are dropped. Each parameter is
    // then matched without a name instead of indexing past the end of the list.
    if (arguments != null && arguments.size() < actuals.length) {
      arguments = null;
    }
    // The request's type context wins. Without one, types resolve in the context of the member's
    // owner.
    TypeContext typeContext =
        request.getTypeContext() == null
            ? TypeContext.of(block.getOwnerName())
            : request.getTypeContext();
    for (int i = 0; i < actuals.length; i++) {
      String name = arguments == null ? null : arguments.get(i);
      CallContext callContext =
          CallContext.of(request.getTarget())
              .withOwnerClass(block.getOwner().getJavaClass())
              .withTypeContext(typeContext)
              .withParameterName(name)
              .withExtra(request == null ? null : request.getExtra())
              .build();
      // Only the first matching rule is used for each parameter. A single parameter with no rule
      // makes the whole call unbuildable, so null is returned straight away.
      List<Rule> rule = rules.match(actuals[i], callContext);
      if (rule.isEmpty()) {
        Integer j = i;
        return null;
      } else {
        Object[] details = {i, block, rule.get(0).toString()};
        StepSequence f = rule.get(0).sequence;
        // Setup steps are appended in parameter order, so the setup for argument i always comes
        // before the setup for argument i+1.
        context.addAll(f.getSteps());
        ret.add(f.getResult());
      }
    }
    return new CallArguments(ret, context);
  }

  /**
   * Generic owners are loaded by name and descriptor together with the owner's type arguments.
   * Other owners are loaded by the signature moved onto the owner. Any exception while loading
   * gives an empty result.
   */
  public static Optional<MethodRef> loadExecutableType(
      LoadContext loadContext, TypeInfo owner, MethodSignature target) {
    try {
      if (owner.isGeneric()) {
        return Optional.of(
            loadContext.load(
                owner,
                target.name,
                target.descriptor,
                Arrays.asList(owner.getTypeArguments())));
      } else {
        return Optional.of(loadContext.load(target.withOwner(owner.getInternalName())));
      }
    } catch (Exception e) {
      target.withOwner(owner.getInternalName()).toDescription();
    }
    return Optional.empty();
  }
}
