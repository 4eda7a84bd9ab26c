/*
 * Assembles a fuzz test case on top of a TestCaseWriter by generating placeholder receiver and
 * argument values, turning invocations into statements and recording them in call order. Each
 * statement is resolved against the writer before it is kept. build treats the first recorded
 * statement's invocation as the test target, so at least one statement must be added first.
 */
package com.zalviren.fuzztest.support;

import com.zalviren.tir.analysis.decoration.ModelDecorator;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.TypeContext;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.ModelAttributeNames;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Auxillary class to pull some test builder stuff out */
public class TestCaseBuilder {
  private final TestCaseWriter testBuilder;
  /**
   * Insertion order is kept, and index 0 becomes the target invocation in build.
   */
  private final List<MatcherExpression> steps = new ArrayList<>();

  public TestCaseBuilder(ClassLoaderTypes typeResolver) {
    this.testBuilder = TestCaseWriter.create(TypeContext.of(typeResolver));
  }

  public final TestCaseWriter getTestBuilder() {
    return this.testBuilder;
  }

  @Nullable
  public final Step nullableValueFor(ExecutableInvocation executableInvocation) {
    // Static methods and constructors have no receiver; otherwise a placeholder of the declaring
    // type stands in for the instance.
    return (executableInvocation.isStatic() || executableInvocation.isConstructor())
        ? null
        : valueForType(executableInvocation.getDeclaringType());
  }

  /**
   * Adds a step, returning the theta step for it
   */
  public final MatcherExpression statementFor(
      ExecutableInvocation executableInvocation, @Nullable Step thisStep) {
    // Argument values are created before the statement, so they exist in the writer when the
    // invocation refers to them.
    List<Step> argumentSteps = argumentValues(executableInvocation);

    return addStep(createStatement(executableInvocation, thisStep, argumentSteps));
  }

  public final MatcherExpression addStep(MatcherExpression theta) {
    // The cast throws ClassCastException for a non-Step argument, and an unresolvable reference
    // throws IllegalArgumentException before the step is recorded.
    this.testBuilder.resolve(((Step) theta).getReference()).orElseThrow(IllegalArgumentException::new);
    this.steps.add(theta);
    return theta;
  }

  public final List<Step> argumentValues(ExecutableInvocation executableInvocation) {
    // Produces one value per parameter, in declaration order.
    return Arrays.stream(executableInvocation.getSignature().getParameterTypes())
        .map(TypeFactory::of)
        .map(this::valueForType)
        .collect(Collectors.toList());
  }

  Step valueForType(TypeFactory argumentType) {
    if (argumentType.runtimeClass().filter(Class::isPrimitive).isPresent()) {
      Class primitiveType = (Class) argumentType.runtimeClass().get();
      if (!primitiveType.isPrimitive()) {
        throw new InvalidParameterException("Type must be a primitive");
      }

      // Each primitive maps to a zero or false literal, except char, which gets 'a'.
      Map<Class<?>, Supplier<Literal>> primitiveMap = new LinkedHashMap<>();
      primitiveMap.put(int.class, () -> ((TestWriter) testBuilder).intConstant(0));
      primitiveMap.put(short.class, () -> ((TestWriter) testBuilder).constant((short) 0));
      primitiveMap.put(long.class, () -> ((TestWriter) testBuilder).constant(0L));
      primitiveMap.put(byte.class, () -> ((TestWriter) testBuilder).constant((byte) 0));
      primitiveMap.put(float.class, () -> ((TestWriter) testBuilder).constant(0.0f));
      primitiveMap.put(double.class, () -> ((TestWriter) testBuilder).constant(0.0d));
      primitiveMap.put(boolean.class, () -> ((TestWriter) testBuilder).constant(false));
      primitiveMap.put(char.class, () -> ((TestWriter) testBuilder).constant('a'));
      return primitiveMap.get(primitiveType).get();
    } else if (argumentType.equals(ModelAttributeNames.STRING_TYPE)) {
      // String parameters get a string literal rather than a general default.
      return ((TestWriter) testBuilder).stringValue("");
    } else {
      // For enum types, use the first constant when there is one.
      Object[] enumValues = argumentType.runtimeClass().map(Class::getEnumConstants).orElse(null);
      Optional<Object> enumValue =
          enumValues != null && enumValues.length > 0
              ? Optional.of(enumValues[0])
              : Optional.empty();

      if (enumValue.isPresent()) {
        return ((TestWriter) testBuilder).enumValue(argumentType, enumValue.get());
      } else {
        // This branch covers non-enum types, enums with no constants and types with no resolvable
        // runtime class.
        return ((TestWriter) testBuilder).defaultValue(argumentType);
      }
    }
  }

  /**
   * Creates a statement either from a static method, a method or a constructor
   */
  public final MatcherExpression createStatement(
      ExecutableInvocation executableInvocation,
      @Nullable Step instance,
      List<Step> argumentSteps) {
    // The static check comes first, so a static executable never uses instance.
    if (executableInvocation.isStatic()) {
      return ((TestWriter) this.testBuilder).invokeStatic(executableInvocation, argumentSteps);
    } else if (executableInvocation.isConstructor()) {
      assert !ModelAttributeNames.isAbstract(executableInvocation.getDeclaringClass())
          : executableInvocation + " is expected to be declared in a non-abstract class";
      return ((TestWriter) this.testBuilder).invokeConstructor(executableInvocation, argumentSteps);
    } else {
      // This holds only when assertions are enabled. Otherwise a null instance reaches
      // invokeMethod.
      assert instance != null : "Should have a this step";
      return ((TestWriter) this.testBuilder)
          .invokeMethod(executableInvocation, instance, argumentSteps);
    }
  }

  public final TestCase build() {
    // Throws IndexOutOfBoundsException when no statement has been added yet.
    MatcherExpression firstTheta = this.steps.get(0);
    ExecutableInvocation firstInvocation = firstTheta.getInvocation();

    // Validation runs against the first invocation before the test case is built from all recorded
    // steps.
    ModelDecorator.validateDecorated(this.testBuilder, firstInvocation);
    TestCase tc = this.testBuilder.buildTestCase(firstInvocation, this.steps);
    tc.setValid(true);
    return tc;
  }
}
