package com.zalviren.convert;

import com.zalviren.tir.steps.Cast;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.MethodCallStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.field.FieldGet;
import com.zalviren.tir.steps.reflection.ReflectiveConstructor;
import com.zalviren.tir.steps.reflection.ReflectiveMock;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.utils.ConversionSettings;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.List;
import java.util.Optional;

public final class StepFilter {

  private static boolean isSetupStep(Step step) {
    return step instanceof ConstructorCall
        || step instanceof ReflectiveConstructor
        || step instanceof ReflectiveMock;
  }

  /**
   * Matches by identity: step must be a method call whose receiver is the act step object itself.
   */
  private static boolean isActOf(Step step, Step act) {
    return (step instanceof MethodCallStep) && (((MethodCallStep) step).getReceiver() == act);
  }

  /**
   * Requires a ConstructorCall of a known, non-generic type whose first argument is act. get(0)
   * throws IndexOutOfBoundsException when the constructor has no arguments.
   */
  static boolean isSoleCallOf(Step step, Step act) {
    return step instanceof ConstructorCall
        && step.getTypeInfo().isKnown()
        && !step.getTypeInfo().isGeneric()
        && ((ConstructorCall) step).getArgs().get(0) == act;
  }

  private static StepGraph.StepInfo lookupStep(Step step, StepGraph stepInfo) {
    return stepInfo == null ? null : stepInfo.find(step);
  }

  /**
   * This is false when the graph is null, when it has no entry for the step, or when the entry
   * holds a null step.
   */
  private static boolean hasStepResult(Step step, StepGraph stepInfo) {
    StepGraph.StepInfo info = lookupStep(step, stepInfo);
    return (info == null ? null : info.getStep()) != null;
  }

  /**
   * Checks that a setup-only step has step info whose entries all have a result. Other steps
   * always pass.
   *
   * @param step given step
   * @param stepInfo map of steps containing their arguments
   * @return true if the step is not setup-only or all its entries have a result.
   */
  private static boolean hasRequiredArgs(Step step, StepGraph stepInfo) {
    if (!step.isSetupOnly()) {
      return true;
    }
    StepGraph.StepInfo info = lookupStep(step, stepInfo);
    if (info == null) {
      return false;
    }

    return info.getEntries().stream().allMatch(StepGraph.StepInfo.Entry::hasResult);
  }

  /**
   * Collects the type of each step. Optional literals that are to be included get null instead.
   *
   * @param allSteps the steps of the test
   * @param settings test rendering settings
   * @param stepInfo the step graph of the test
   * @return an array with the type infos of all steps, null for included optional literals.
   */
  public static TypeInfo[] buildStepArray(
      List<Step> allSteps, ConversionSettings settings, StepGraph stepInfo) {
    TypeInfo[] allStepTypes = new TypeInfo[allSteps.size()];
    for (int i = 0; i < allSteps.size(); ++i) {
      Step step = allSteps.get(i);

      boolean includeStep = false;
      if (step instanceof Literal && ((Literal) step).isOptional()) {
        // An empty optional (no decision) counts as include, so that slot is null.
        includeStep = shouldIncludeStep(step, stepInfo, settings).orElse(true);
      }

      // Index i of the result always matches index i of allSteps.
      allStepTypes[i] = includeStep ? null : step.getTypeInfo();
    }
    return allStepTypes;
  }

  /**
   * Determines if the given step should be included or not, according to the given rendering
   * settings and test specification.
   *
   * <p>Returning an empty optional means "all ok, just include it".
   *
   * @param step possible non-trivial step to skip if found to be not-renderable
   * @param info the step graph of the test
   * @param settings a setting that describe how we want to generate the test
   * @return explicitly exclude or include the step or leave ambiguous (empty optional)
   */
  public static Optional<Boolean> shouldIncludeStep(
      Step step, StepGraph info, ConversionSettings settings) {
    // The test-class forward declaration, and field reads on it, are kept before any other rule is
    // checked.
    if (step.getTypeInfo().equals(TestClassForwardDeclaration.TYPE)) {
      return Optional.of(true);
    }

    if (step instanceof FieldGet
        && ((FieldGet) step).getTarget() != null
        && ((FieldGet) step).getTarget().getTypeInfo() == TestClassForwardDeclaration.TYPE) {
      return Optional.of(true);
    }

    if (!hasRequiredArgs(step, info)) {
      return Optional.of(false);
    }

    StepGraph.StepInfo stepInfo = info.find(step);
    if (stepInfo == null) {
      // A step with no entry in the graph is excluded.
      return Optional.of(false);
    }
    List<StepGraph.StepInfo.Entry> usages = stepInfo.getEntries();
    StepGraph.Phase phase = stepInfo.getPhase();
    // With requireArrange, an Arrange step used in any other phase is dropped.
    if (phase == StepGraph.Phase.Arrange
        && settings.requireArrange
        && usages.stream().anyMatch(use -> use.getPhase() != StepGraph.Phase.Arrange)) {
      return Optional.of(false);
    }
    // With assertsRequired, an Arrange or Act step that feeds an Assert is dropped.
    if ((phase == StepGraph.Phase.Arrange || phase == StepGraph.Phase.Act)
        && settings.assertsRequired
        && usages.stream().anyMatch(use -> use.getPhase() == StepGraph.Phase.Assert)) {
      return Optional.of(false);
    }

    if (step instanceof Literal && ((Literal) step).isOptional()) {
      for (StepGraph.StepInfo.Entry use : usages) {
        // Skip literals used as the receiver of a method call.
        if (isActOf(use.getStep(), step)) {
          return Optional.of(false);
        }

        // Skip literals passed as the first constructor argument.
        if (isSoleCallOf(use.getStep(), step)) {
          return Optional.of(false);
        }
      }
    }

    // Settings that are not MockingSettings must be ReflectiveSettings; any other type fails the
    // cast below.
    if (settings instanceof MockingSettings) {
      // In mocking mode, setup steps that are the receiver of the step info's call may be
      // skipped, and such receivers may be explicitly included.

      Step actStep = stepInfo.getStep();

      MockingSettings mockingSettings = (MockingSettings) settings;
      // Exclusion is checked first, so a setup step that is also a receiver is excluded even when
      // includeActSteps is set.
      if (mockingSettings.excludeSetupSteps && isSetupStep(step) && isActOf(actStep, step)) {
        return Optional.of(false);
      }

      if (mockingSettings.includeActSteps && isActOf(actStep, step)) {
        return Optional.of(true);
      }
    } else {
      // In reflective mode, steps are filtered by the kind of the step beneath any casts.

      ReflectiveSettings reflectiveSettings = (ReflectiveSettings) settings;

      Step lookupStep = step;
      // Unwraps nested casts, so Cast(Cast(ConstructorCall)) is judged as a constructor.
      while (lookupStep instanceof Cast) {
        lookupStep = ((Cast) lookupStep).getExpression();
      }

      // A kind missing from the map gives null and passes all three checks below.
      StepKinds.Kind kind = StepKinds.kinds.get(lookupStep.getKind());
      if (kind == StepKinds.Kind.Immediate && !reflectiveSettings.immediateAllowed) {
        return Optional.of(false);
      }
      if (kind == StepKinds.Kind.MethodCall && !reflectiveSettings.methodCallAllowed) {
        return Optional.of(false);
      }
      if (kind == StepKinds.Kind.Constructor && !reflectiveSettings.constructorAllowed) {
        return Optional.of(false);
      }
      return hasStepResult(step, info) ? Optional.empty() : Optional.of(false);
    }

    // Keep the step only if its step info holds a step.
    return hasStepResult(step, info) ? Optional.empty() : Optional.of(false);
  }
}
