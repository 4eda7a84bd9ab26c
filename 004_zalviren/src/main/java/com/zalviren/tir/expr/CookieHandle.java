package com.zalviren.tir.expr;

import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Objects;
import javax.annotation.Nullable;

/**
 * A value written as a literal: a number, character, string, boolean, enum constant, class or
 * null, with its type. Two handles are the same when their types and values are equal.
 */
public class CookieHandle extends Literal {

  public CookieHandle(final TypeModel type, @Nullable final Object value) {
    super((TypeInfo) type, value);
  }

  /** A new handle of the same type and value, a step of its own. */
  public CookieHandle copy() {
    return new CookieHandle(type(), value());
  }

  /** Whether the value is null. */
  public boolean isNullValue() {
    return isNull();
  }

  /** Whether the other handle has the same type and an equal value. */
  public boolean sameAs(final CookieHandle other) {
    return type().equals(other.type()) && Objects.equals(value(), other.value());
  }

  /** A hash of the type and value, equal for handles that are {@link #sameAs} each other. */
  public int structuralHash() {
    return Objects.hash(type(), value());
  }
}
