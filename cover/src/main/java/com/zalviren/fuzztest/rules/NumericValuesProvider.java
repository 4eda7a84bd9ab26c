/*
 * Supplies boundary-value literals for short, int and long targets, primitive or boxed, when the
 * context's type is numeric. isNumericType accepts the listed primitive types or any Number
 * subclass. isSupportedCall applies that test to an invocation's return type and parameter types.
 * generateValues picks a fixed candidate array by concrete class and hands it to TermFactory with
 * the limit. byte, float, double and other Number types pass the numeric check but receive no
 * values here.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.VisibleForTesting;

public final class NumericValuesProvider extends AbstractValueProvider<ContextView> {

  /**
   * Checked with contains, that is, by equals against these type descriptions.
   */
  private static final Collection<TypeFactory> numericTypes =
      Arrays.asList(
          ModelAttributeNames.BYTE,
          ModelAttributeNames.SHORT,
          ModelAttributeNames.INT,
          ModelAttributeNames.LONG,
          ModelAttributeNames.FLOAT,
          ModelAttributeNames.DOUBLE);

  /**
   * Passed to TermFactory together with each candidate array.
   */
  private final int limit;

  public NumericValuesProvider(
      final int limit,
      final ClassLoaderTypes types) {
    super(types);

    this.limit = limit;
  }

  @Override
  protected final Class<?> getValueClass() {
    return ContextView.class;
  }

  /**
   * For example, (int, long) -> int passes, (int) -> int fails for having only one parameter, and
   * any parameter type that is not a TirMethod fails before the numeric test.
   */
  public static boolean isSupportedCall(final ExecutableInvocation invocation) {
    // Accepts calls whose return type and at least two parameter types are
    // all numeric.
    return invocation.returnType() instanceof TirMethod
        && isNumericType((TirMethod) invocation.returnType())
        && invocation.parameterTypes().length >= 2
        && Stream.of(invocation.parameterTypes()).allMatch(TirMethod.class::isInstance)
        && Stream.of(invocation.parameterTypes())
        .map(TirMethod.class::cast)
        .allMatch(NumericValuesProvider::isNumericType);
  }

  /**
   * Determines whether the provided type is numeric and allowed to be injected
   * by the {@link NumericValuesProvider} generator.
   * @param type TIR type to check
   * @return true if the type is numeric, false otherwise
   */
  @VisibleForTesting static boolean isNumericType(final TirMethod type) {
    // A boxed Integer passes through the Number check; a primitive int is not a Number subclass
    // and so depends on membership in numericTypes.
    return NumericValuesProvider.numericTypes.contains(type)
        || Number.class.isAssignableFrom(type.javaClass());
  }

  @Override
  protected final List generateValues(
      final Term type,
      final ContextView data) {
    List providers;
    // The decision uses the context's getMutType, while the concrete class comes from type. The
    // cast throws if the context type is not a TirMethod.
    if (isNumericType((TirMethod) data.getMutType())) {
      // A type with no concrete class is treated as a broken precondition and raises
      // AssertionError.
      final Class<?> clazz =
          TypeFactory.findConcreteClass(type)
              .orElseThrow(
                  () ->
                      new AssertionError(
                          "called find with non-concrete type"));
      // Each array covers 0, 1, -1 and both extremes of its range, preceded by a small positive
      // value: 7 for short, 3 for int, 5 for long.
      if (clazz == Short.TYPE || clazz == Short.class) {
        providers =
            TermFactory.createTermsWithDefaults(
                ModelAttributeNames.SHORT,
                new Short[] {
                  7, 1, -1, Short.MAX_VALUE, Short.MIN_VALUE, 0
                },
                this.limit,
                this);
      } else if (clazz == Integer.TYPE || clazz == Integer.class) {
        providers =
            TermFactory.createTermsWithDefaults(
                ModelAttributeNames.INT,
                new Integer[] {
                  3, 1, -1, Integer.MAX_VALUE, Integer.MIN_VALUE, 0
                },
                this.limit,
                this);
      } else if (clazz == Long.TYPE || clazz == Long.class) {
        providers =
            TermFactory.createTermsWithDefaults(
                ModelAttributeNames.LONG,
                new Long[] {5L, 1L, -1L, Long.MAX_VALUE, Long.MIN_VALUE, 0L},
                this.limit,
                this);
      } else {
        // Reached for byte, float, double and Number subclasses such as BigDecimal.
        providers = Collections.emptyList();
      }
    } else {
      providers = Collections.emptyList();
    }
    return providers;
  }
}
