package com.zalviren.fuzztest.scoring;

import com.zalviren.tir.model.types.jvm.TypeFactory;

import javax.annotation.Nullable;
import java.lang.reflect.Array;

/**
 * An {@link Scorer} that applies a penalty to null values, to primitive values
 * set to zero, to empty arrays and to empty strings.
 */
public class ZeroValueScorer implements Scorer {
    /**
     * Integer division: a total of 10 becomes 10 / 4 = 2, and any total below the divisor becomes
     * 0.
     */
    private final int nullDivisor = 4;
    private final int zeroDivisor = 4;
    private final int emptyArrayDivisor = 4;
    /**
     * Empty strings get the milder cut, so a total of 10 becomes 10 / 3 = 3.
     */
    private final int emptyStringDivisor = 3;

    /**
     * Scoring function for simple values.
     *
     * @param type       The type of the parameter in question.
     * @param value      The value of the parameter provided.
     * @param totalValue The total value before performing the scoring.
     * @return The amount of value to assign to a certain input.
     */
    @Override
    public final int score(final TypeFactory type, @Nullable final Object value, final int totalValue) {
        // Null is handled first, so a null value never reaches the concrete-class lookup or the
        // casts below.
        if (value == null) {
            return totalValue / this.nullDivisor;
        }

        // Throws AssertionError when the type has no concrete class.
        final Class<?> valueType = type.getConcreteClass().orElseThrow(() -> new AssertionError("called find with non-concrete type"));

        // Assign an 'energy potential' based on the type and value.
        if ((valueType == byte.class && (byte) value == (byte) 0)
                || (valueType == Byte.class && (Byte) value == (byte) 0)
                || (valueType == char.class && (char) value == '\0')
                || (valueType == Character.class && (Character) value == '\0')
                || (valueType == float.class && (float) value == 0f)
                || (valueType == Float.class && (Float) value == 0f)
                || (valueType == double.class && (double) value == 0d)
                || (valueType == Double.class && (Double) value == 0d)
                || (valueType == int.class && (int) value == 0)
                || (valueType == Integer.class && (Integer) value == 0)
                || (valueType == long.class && (long) value == 0L)
                || (valueType == Long.class && (Long) value == 0L)
                || (valueType == short.class && (short) value == (short) 0)
                || (valueType == Short.class && (Short) value == (short) 0)) {
            // Both primitive and boxed classes are matched; for float and double, -0.0 also
            // compares equal to zero and is penalised, while NaN is not.
            return totalValue / this.zeroDivisor;
        } else if (type.isArray() && Array.getLength(value) == 0) {
            return totalValue / this.emptyArrayDivisor;
        } else if (valueType == String.class && ((String) value).isEmpty()) {
            return totalValue / this.emptyStringDivisor;
        } else {
            // Non-zero, non-empty values and all other types keep the total unchanged.
            return totalValue;
        }
    }
}
