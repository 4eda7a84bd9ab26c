package com.zalviren.tir2jdt;

import com.zalviren.cover.utils.StringUtils;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.steps.ConstructorInvocation;
import com.zalviren.tir.steps.FactoryInvocation;
import com.zalviren.tir.steps.InstanceInvocation;
import com.zalviren.tir.steps.core.FieldStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.LiteralStep;
import com.zalviren.tir.steps.core.TestStep;
import com.zalviren.tir.steps.special.MatcherStep;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.types.jvm.model.MethodSignature;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

/**
 * Utility class to help source generators answer detailed questions
 * about the relations between two TirSteps.
 */
public final class StepRelations {

  /**
   * Return true if the given user step is a field reference to the given field
   * step, ex. owner.fieldName.
   *
   * @param user  step that refers to the field
   * @param field step
   */
  static boolean isFieldAccessOf(
      final TestStep user,
      final TestStep field
  ) {
    // Compares by identity, so the owner must be the very same step object, not an equal one.
    return user instanceof FieldStep &&
           ((FieldStep) user).getOwner() == field;
  }

  /**
   * Return true if the user is an instance invocation of a non-array reference
   * type whose receiver is the given argument.
   */
  static boolean isFirstArgOf(final TestStep user, final TestStep argument) {
    // The comparison is by identity.
    return user instanceof InstanceInvocation &&
           TypeNames.isReferenceType(user.getType()) &&
           !TypeNames.isArrayType(user.getType()) &&
           ((InvocationStep) user).getReceiver() == argument;
  }

  private static boolean isNewObjectOf(final TestStep owner,
                                       final InvocationStep user) {
    return user instanceof ConstructorInvocation &&
           user.getOwner() == owner;
  }

  /**
   * @param testCase containing the two steps
   * @param user     that is consuming/user the other step.
   * @param needed   the step that is used by the other.
   * @return true if whatever computed needed can be consumed by user without
   * any mutating step before we come to user.
   */
  public static boolean isUsableAfter(
      final TestCase testCase,
      final TestStep user,
      final TestStep needed) {
    // steps that need no ordering can be used anywhere
    if (!needed.needsOrdering()) {
      return true;
    }
    // needed must be among the ordered steps, and user must come after it. If user comes before
    // needed or is absent, an exception is thrown. Example: for [needed, a, user] the result is
    // true unless a is mutating.
    List<TestStep> steps = testCase.getSteps().getOrderedSteps();
    int usedIdx = steps.indexOf(needed);
    if (usedIdx < 0) {
      throw new RuntimeException(
          "usedStep must occur in the given test case");
    }

    // the user must come before any mutating step
    for (int idx = usedIdx + 1; idx < steps.size(); idx++) {
      final TestStep step = steps.get(idx);
      if (step == user) {
        return true;
      }
      if (step.isMutating()) {
        return false;
      }
    }
    throw new RuntimeException("userStep must occur in the given test "
                               + "case");
  }

  /**
   * Returns the name that the given userStep uses to name the dependentStep
   * when it calls it.
   *
   * @param dep  step within uses that is a dependency
   * @param user step that is dependent
   * @return the name of the variable - or null if it's not a parameter.
   */
  public static String argumentName(
      final TestStep dep,
      final TestStep user,
      final LinkedHashMap<InvocationStep, List<String>> paramMap) {

    if (!(user instanceof InvocationStep) ||
        (user instanceof LiteralStep) ||
        (user instanceof MatcherStep)) {
      return null;
    }

    InvocationStep invokeStep = (InvocationStep) user;
    if (isNewObjectOf(dep, invokeStep) || invokeStep.getReceiver() == dep) {
      // dependent step is 'thisObj'
      return "thisObj";
    }

    // Matches by identity. If dep is passed more than once, the first position wins.
    for (int i = 0; i < invokeStep.getArguments().size(); i++) {
      if (invokeStep.getArguments().get(i) == dep) {

        // dependency is a parameter, so use the parameter name
        if (!paramMap.containsKey(invokeStep)) {
          // Parameter names are cached per invocation in the caller's map, including a null
          // result, which containsKey still finds. With no names, the zero-based index is used:
          // the third argument gives "param2".
          paramMap.put(invokeStep, invokeStep.getSignature()
              .getParameterNames());
        }

        List<String> parameterNames = paramMap.get(invokeStep);
        if (parameterNames == null) {
          return "param" + i;
        } else {
          return parameterNames.get(i);
        }
      }
    }

    // Reached when dep is neither the constructor's owner nor one of its arguments.
    throw new RuntimeException(
        "A step used by an invoke should be either 'this' or a parameter");
  }

  /**
   * Returns the type which is expected to recieve the given step
   * used by user.
   *
   * @param dep  step within uses that is a dependency
   * @param user step that is dependent
   * @return Optional.empty() if the it is not appropriate to pass that
   * parameter.
   */
  public static Optional<TypeModel> getParameterType(
      final TestStep dep,
      final TestStep user) {

    if (!(user instanceof InvocationStep) ||
        (user instanceof MatcherStep)) {
      return Optional.empty();
    }

    InvocationStep invokeStep = (InvocationStep) user;

    if (isNewObjectOf(dep, invokeStep)) {
      // dependent step is 'thisObj'
      return Optional.empty();
    }

    MethodSignature sig = invokeStep.getSignature();
    // Indexed by argument position, so the declared parameter at that position is returned rather
    // than the argument's own type.
    Class<?>[] parameterTypes = sig.getMethod().getParameterTypes();

    for (int i = 0; i < invokeStep.getArguments().size(); ++i) {
      if (invokeStep.getArguments().get(i) == dep) {
        return Optional.of(TypeModel.fromClass(parameterTypes[i]));
      }
    }
    return Optional.empty();
  }

  public static boolean isArgumentOptional(
      final TestStep dep,
      final TestStep user
  ) {

    if (!(user instanceof InvocationStep) ||
        (user instanceof MatcherStep)) {
      return false;
    }

    InvocationStep invokeStep = (InvocationStep) user;

    MethodSignature sig = invokeStep.getSignature();
    List<? extends TestStep> args = invokeStep.getArguments();

    for (int i = 0; i < args.size(); ++i) {
      if (args.get(i) == dep) {
        return sig.isOptionalArgument(i);
      }
    }
    return false;
  }

  private static String toVariableName(final String name) {
    // The length check guards charAt(3). "getValue" gives "value", while "get", "getter" and
    // "create" give "getResult", "getterResult" and "createResult".
    if (name.startsWith("get") && name.length() >= 4 && Character.isUpperCase(
        name.charAt(3))) {
      String suffixName = name.substring(3);
      return StringUtils.lowerCaseFirst(suffixName);
    }
    return StringUtils.lowerCaseFirst(name) + "Result";
  }

  /**
   * Calculates an appropriate name for the variable that holds the result of
   * this method invocation.
   *
   * @return the name or null if its not a factory or constructor invocation
   */
  public static String getResultName(final TestStep invoke) {
    // Only factory and constructor invocations get a name. Every other step yields null.
    if ((invoke instanceof FactoryInvocation) ||
        (invoke instanceof ConstructorInvocation)) {
      return toVariableName(
          ((InvocationStep) invoke).getSignature().getName());
    }
    return null;
  }

}
