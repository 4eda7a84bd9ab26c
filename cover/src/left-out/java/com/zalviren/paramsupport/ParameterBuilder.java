/*
 * Builds one ParameterSpec per parameter of an executable member, in parameter order, using the
 * member's reflective Parameter array and its TypeTerm array, which are assumed to line up index
 * by index. forClassParameters turns a Class<T> parameter, where T is the member's own declaring
 * type, into a fixed class-literal value, narrowed to a recorded class when that class is a
 * subtype. forMockedParameters reads argument lists recorded by the mock invocation tracker for
 * the member and fixes a position to a value when every recorded call passed the same value there.
 * Any other position becomes a plain type spec that leaves the value open.
 */
package com.zalviren.paramsupport;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.expression.ValueArgument;
import com.zalviren.tir.expression.spec.param.NullableParameterSpec;
import com.zalviren.tir.expression.spec.param.ParameterSpec;
import com.zalviren.tir.expression.spec.param.TypeParameterSpec;
import com.zalviren.tir.expression.spec.param.ValueParameterSpec;
import com.zalviren.tir.types.TypeUtils;
import com.zalviren.tir.types.term.model.ArrayType2;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.code.members.ExecutableMember;
import com.zalviren.tir.types.terms.model.TypeTerm;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Utility for building parameters for calling requested methods that
 * account for mocked inputs or outputs.
 */
public class ParameterBuilder {

  /**
   * Returns specs in parameter order; classesUnderTest, when given, holds recorded argument lists
   * whose element i is the value passed for parameter i.
   */
  public static List<ParameterSpec> forClassParameters(
      final ExecutableMember executableMember,
      final @Nullable Set<List<Object>> classesUnderTest) {
    final List<ParameterSpec> parameterSpecs = new ArrayList<>();
    final Parameter[] parameters = executableMember.getExecutable().getParameters();
    final TypeTerm[] parameterTypes = executableMember.getParameterTypes();
    assert parameters.length == parameterTypes.length
        : "parameter and parameterType lengths differ";

    // isClass is true only for a ClassType parameter whose raw class is Class and whose single
    // type argument equals the declaring type, which must itself be a ClassType.
    for (int i = 0; i < parameterTypes.length; i++) {
      TypeTerm paramType = parameterTypes[i];
      boolean isClass = false;
      if (paramType instanceof ClassType) {
        // check if we are acting on a Class<T>
        if (executableMember.getDeclaringType() instanceof ClassType) {
          if (((ClassType) paramType).getRawClass().equals(Class.class)) {
            // A raw Class parameter with no type argument would trip this assertion when
            // assertions are enabled, and fail on index 0 when they are not.
            assert paramType.getSubterms().length == 1 : "Class<?> should have 1 subterm";
            // confirm that Class<T>'s T is the same as that of the executable member
            isClass = paramType.getSubterms()[0].equals(executableMember.getDeclaringType());
          }
        }
      }
      if (isClass) {
        // build a parameter for a Class<T> for this parameter
        // we will build a <T this param type> param with value this executable member type
        ClassType thisParamType = (ClassType) executableMember.getDeclaringType();
        Class<?> firstThisParamArg = thisParamType.getRawClass();
        // check if we should override it based on the observed mocking output
        TypeTerm realThisParamType = thisParamType;
        // Only the first argument list the set yields is consulted, so which recording wins
        // depends on the set's iteration order.
        if (classesUnderTest != null && !classesUnderTest.isEmpty()) {
          final List<Object> paramValues = classesUnderTest.iterator().next();
          // Assumes the recorded list holds at least i+1 entries; a shorter list throws
          // IndexOutOfBoundsException here.
          final Object actualParamValue = paramValues.get(i);
          assert actualParamValue instanceof Class
              : "Somehow ended up with a parameter for the executable recorded via mockito "
                  + "not lining up with the method we thought was invoked. "
                  + "Mockito saw "
                  + paramValues
                  + " for method "
                  + executableMember;
          Class observedTypeArg = (Class<?>) actualParamValue;
          TypeTerm observedTypeTerm;
          // Array classes need an array type term, since the class type builder is not used for
          // them.
          if (observedTypeArg.isArray()) {
            observedTypeTerm = ArrayType2.of(observedTypeArg).build();
          } else {
            observedTypeTerm = ClassType.of(observedTypeArg).build();
          }
          // Narrowing happens only toward a subtype: for a declaring type Animal and a recorded
          // Dog.class the spec becomes Class<Dog> with value Dog.class, while an unrelated
          // recorded class keeps Class<Animal> and Animal.class.
          if (TypeTerm.isSubtype(
              observedTypeTerm, realThisParamType, new com.zalviren.cover.commons.system.Limit(30))) {
            realThisParamType = observedTypeTerm;
            firstThisParamArg = observedTypeArg;
          }
        }
        // Rebuilds Class<...> around the chosen type so the declared type and the class value stay
        // consistent.
        final TypeTerm parameterType =
            ClassType.of(Class.class)
                .withArguments(new TypeTerm[] {realThisParamType});
        ValueParameterSpec valueParameterSpec =
            new ValueParameterSpec(
                new ValueArgument(parameterType, firstThisParamArg),
                firstThisParamArg);
        parameterSpecs.add(valueParameterSpec);
      } else {
        // Every parameter outside the Class<T> case keeps only its declared type and varargs flag.
        final TypeParameterSpec parameterSpec =
            new TypeParameterSpec(parameterTypes[i], parameters[i].isVarArgs());
        parameterSpecs.add(parameterSpec);
      }
    }
    return parameterSpecs;
  }

  /**
   * Returns specs in parameter order; with no tracker, a constructor, or no uniquely matching
   * mock, every position falls through to a type spec.
   */
  public static List<ParameterSpec> forMockedParameters(
      final ExecutableMember executableMember,
      final @Nullable MockMethodInvocations mockMethodInvocations,
      final @Nullable Object mockedObject) {
    final List<ParameterSpec> parameterSpecs = new ArrayList<>();
    final Parameter[] parameters = executableMember.getExecutable().getParameters();
    final TypeTerm[] parameterTypes = executableMember.getParameterTypes();
    assert parameters.length == parameterTypes.length
        : "parameter and parameterType lengths differ";
    final List<List<Object>> mockedParameters;
    // Recordings are looked up per Method, so constructors always take the empty branch.
    if (mockMethodInvocations != null && executableMember.getExecutable() instanceof Method) {
      final Method method = (Method) executableMember.getExecutable();
      // Keeps mocks equal to mockedObject that also have at least one recorded argument list for
      // this method.
      final List<?> matchingMocks =
          mockMethodInvocations
              .getMockedObjects()
              .stream()
              .filter(mocked -> mocked.equals(mockedObject))
              .filter(
                  mocked -> {
                    final List<List<Object>> argumentsForMockedMethod =
                        mockMethodInvocations.getObservedArgumentsForMockedMethod(
                            mocked, method, true);
                    return !argumentsForMockedMethod.isEmpty();
                  })
              .collect(Collectors.toList());
      // Zero or several matching mocks give no usable data; exactly one supplies its recorded
      // argument lists, one list per call.
      mockedParameters =
          matchingMocks.size() != 1
              ? Collections.emptyList()
              : mockMethodInvocations.getObservedArgumentsForMockedMethod(
                  matchingMocks.get(0), method, true);
    } else {
      mockedParameters = Collections.emptyList();
    }
    // cluster parameters by n, collect the nth argument, and then determine likely types
    for (int i = 0; i < parameterTypes.length; i++) {
      List<Object> lines = new LinkedList<>();
      for (List<Object> parameterInstance : mockedParameters) {
        // Argument lists whose length differs from the declared parameter count are skipped, so
        // get(i) below stays in range.
        if (parameterInstance.size() != parameterTypes.length) {
          continue;
        }
        lines.add(parameterInstance.get(i));
      }
      // Deduplication uses equals, so repeated calls with equal arguments, or repeated nulls,
      // count once.
      lines = lines.stream().distinct().collect(Collectors.toList());
      TypeTerm paramType = parameterTypes[i];
      // Exactly one distinct value fixes the position: calls foo(1, "a") and foo(2, "a") give {1,
      // 2} at position 0, a type spec, and {"a"} at position 1, a value spec; no recordings at all
      // give an empty list and a type spec.
      if (lines.size() == 1) {
        Object lineParam = lines.iterator().next();
        // This branch is taken when the type is not simple, or when it is complex even if also
        // simple.
        if (!TypeUtils.isSimpleType(paramType) ||
            TypeUtils.isComplexType(paramType)) { // not a simple type value
          // A non-null value whose parameter's component type is simple becomes a fixed value
          // typed by that component type.
          if (TypeUtils.isSimpleType(paramType.getComponentType()) &&
              !TypeUtils.isComplexType(paramType) &&
              lineParam != null) { // array of simple types
            final ValueArgument argument = new ValueArgument(paramType.getComponentType(), lineParam);
            // collapse the argument's TIR before building the parameter spec
            argument.collapse();
            final ValueParameterSpec valueParameterSpec =
                new ValueParameterSpec(argument, argument.getValue());
            parameterSpecs.add(valueParameterSpec);
          } else { // not an array of simple types
            // Other values are not reproduced; the spec only records the type, varargs flag and
            // whether the sole recorded value was null.
            final NullableParameterSpec nullableParameterSpec =
                new NullableParameterSpec(
                    paramType, parameters[i].isVarArgs(), lineParam == null);
            parameterSpecs.add(nullableParameterSpec);
          }
        } else { // simple type value
          // Simple parameter types take the recorded value directly, including null.
          final ValueArgument argument = new ValueArgument(paramType, lineParam);
          // collapse the argument's TIR before building the parameter spec
          argument.collapse();
          final ValueParameterSpec valueParameterSpec =
              new ValueParameterSpec(argument, argument.getValue());
          parameterSpecs.add(valueParameterSpec);
        }
      } else { // we can't resolve this input to one thing
        // Differing recorded values, or none, leave the position open to its declared type.
        final TypeParameterSpec parameterSpec =
            new TypeParameterSpec(paramType, parameters[i].isVarArgs());
        parameterSpecs.add(parameterSpec);
      }
    }
    return parameterSpecs;
  }
}
