package com.zalviren.cover.ris.runtime.trace.tape;

import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

import javax.annotation.Nullable;

/**
 * A record for a value (null, a primitive, or String).
 *
 * <p>Values are represented by the corresponding Java types.
 */
public final class ValueRecord implements TapeValue {
  /** The `null` value. */
  public static final ValueRecord NULL = new ValueRecord(null);

  /**
   * The boxed value (null), or one of Boolean, Byte, Character, Short, Integer, Long, Float, Double,
   * String.
   */
  public final @Nullable Object value;

  /**
   * A null value stands for Java null. The reader reuses NULL for tag 3.
   */
  public ValueRecord(final @Nullable Object value) {
    this.value = value;
  }

  @Override
  public final String toString() {
    return RuntimeUtil.formatValue(value);
  }
}
