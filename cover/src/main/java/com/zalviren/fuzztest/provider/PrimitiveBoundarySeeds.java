/*
 * Returns fixed boundary seed values for the requested type, chosen by its runtime class. Each
 * primitive shares one list with its wrapper, enums get all their constants, and the null type
 * gets one null term. The value case is not consulted, and every term is created at the provider's
 * depth through TermFactory.
 */
package com.zalviren.fuzztest.provider;

import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.context.ContextMarker;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.util.Collections;
import java.util.List;

/**
 * Creates boundary values for primitives and their wrappers, e.g. int: 1, -1,
 * Integer.MAX_VALUE, Integer.MIN_VALUE, 0, boolean: true, false, and seeds from the constants of enums.
 */
public final class PrimitiveBoundarySeeds extends AbstractValueProvider<ContextMarker> {
  private final int depth;

  public PrimitiveBoundarySeeds(
      final int depth,
      final ClassLoaderTypes classLoaderTypes) {
    super(classLoaderTypes);
    this.depth = depth;
  }

  @Override
  protected final Class<?> getValueClass() {
    return ContextMarker.class;
  }

  @Override
  protected final List<ObjectProviderResult> generateValues(
      final Term type,
      final ContextMarker valueCase) {
    // A type without a runtime class leaves clazz null, so no class branch matches and only the
    // null-type check below can produce a result.
    final Class<?> clazz =
        (Class<?>) ModelAttributeNames.typeInfo(type).runtimeClass().orElse(null);
    // Classes are compared by identity, so byte.class and Byte.class both reach this list of 1,
    // -1, 127, -128 and 0; the other primitive and wrapper pairs work the same way.
    if (clazz == byte.class || clazz == Byte.class) {
      return TermFactory.createTermsWithDefaults(
          ModelAttributeNames.BYTE,
          new Byte[] {
              (byte) 1,
              (byte) -1,
              Byte.MAX_VALUE,
              Byte.MIN_VALUE, (byte) 0
          }, depth, this);
    } else if (clazz == char.class || clazz == Character.class) {
      // The characters cover the upper- and lower-case letter ends, a digit, punctuation, a space,
      // a backslash and a newline.
      return TermFactory.createTermsWithDefaults(
        ModelAttributeNames.CHAR,
          new Character[] {
              'A', 'Z', 'a', 'z', '1', '?', ' ', '\\', '\n',
          }, depth, this);
    } else if (clazz == float.class || clazz == Float.class) {
      // The floating-point seeds are 10, 0.5, -0.5 and NaN, the same for float and double.
      return TermFactory.createTermsWithDefaults(
        ModelAttributeNames.FLOAT,
          new Float[] {
              10.0f, 0.5f, -0.5f, Float.NaN,
          }, depth, this);
    } else if (clazz == double.class || clazz == Double.class) {
      return TermFactory.createTermsWithDefaults(
        ModelAttributeNames.DOUBLE,
          new Double[] {
              10.0d, 0.5d, -0.5d, Double.NaN,
          }, depth, this);
    } else if (clazz == int.class || clazz == Integer.class) {
      return TermFactory.createTermsWithDefaults(
        ModelAttributeNames.INT,
          new Integer[] {
              1, -1, Integer.MAX_VALUE, Integer.MIN_VALUE, 0,
          }, depth, this);
    } else if (clazz == long.class || clazz == Long.class) {
      return TermFactory.createTermsWithDefaults(
          ModelAttributeNames.LONG,
          new Long[] {
              1L, -1L, Long.MAX_VALUE, Long.MIN_VALUE, 0L,
          }, depth, this);
    } else if (clazz == short.class || clazz == Short.class) {
      return TermFactory.createTermsWithDefaults(
          ModelAttributeNames.SHORT,
          new Short[] {
            (short) 1, (short) -1, Short.MAX_VALUE, Short.MIN_VALUE, (short) 0,
          }, depth, this);
    } else if (clazz == boolean.class || clazz == Boolean.class) {
      return TermFactory.createTermsWithDefaults(
          ModelAttributeNames.BOOLEAN, new Boolean[] {true, false}, depth, this);
    } else if (clazz != null && clazz.isEnum()) {
      // Enum seeds use the requested type term itself rather than a ModelAttributeNames constant,
      // with the constants in the order getEnumConstants returns them.
      return TermFactory.createTermsWithDefaults(
                type,
                clazz.getEnumConstants(),
                this.depth,
                this
              );
    }

    // Compared by reference, and reached only when no class branch has returned.
    if (type == ModelAttributeNames.NULL_TYPE) {
      return Collections.singletonList(
          TermFactory.createTerm(
              ModelAttributeNames.NULL_TYPE,
              null,
              depth,
              this,
              TermFactory.defaultSource));
    }
    // Any other type that is not the null type yields no seeds.
    return Collections.emptyList();
  }
}
