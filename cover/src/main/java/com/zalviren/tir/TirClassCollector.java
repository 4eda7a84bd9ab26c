package com.zalviren.tir;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.tir.step.core.MemberAccessStep;
import com.zalviren.tir.steps.core.MethodStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.type.model.java.JavaClassType;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public final class TirClassCollector {
  /**
   * Collects the declaring classes of the methods of the given steps.
   *
   * @param methodSteps MethodSteps to go through to gather classes
   */
  @Nonnull
  public static Collection<Class<?>> collectClasses(List<MethodStep> methodSteps) {
    // Each declaring type must be a JavaClassType or the cast throws. Classes shared by several
    // steps appear once.
    return methodSteps.stream()
        .map(step -> step.getMethod())
        .map(method -> method.getDeclaringType())
        .map(type -> ((JavaClassType) type).getJavaClass())
        .collect(StreamCollectors.toSet());
  }

  /**
   * Collects the classes of the non-null receivers of member access steps.
   *
   * @param steps steps to go through to gather receiver classes
   */
  @Nonnull
  public static Collection<Class<?>> collectInstanceClasses(List<Step> steps) {
    // Steps without a receiver are skipped, as are receiver types with no class form.
    return steps.stream()
        .filter(MemberAccessStep.class::isInstance)
        .map(step -> (MemberAccessStep) step)
        .map(MemberAccessStep::getReceiver)
        .filter(Objects::nonNull)
        .map(Step::getType)
        .map(type -> type.asClass())
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(StreamCollectors.toSet());
  }
}
