package com.zalviren.tir.expr;

import com.zalviren.tir.expr.type.ValueType;
import com.zalviren.tir.expressions.KnownStubHandle;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Objects;
import javax.annotation.Nullable;

/**
 * A value written as a literal: a number, character, string, boolean, enum constant, class or
 * null, with its type. Two handles are the same when their types and values are equal.
 */
public class CookieHandle extends Literal implements KnownStubHandle, StringLiteral, ValueType {

  @Nullable private final String placeholder;

  public CookieHandle(final TypeModel type, @Nullable final Object value) {
    this(type, value, null);
  }

  private CookieHandle(final TypeModel type, @Nullable final Object value, @Nullable final String placeholder) {
    super((TypeInfo) type, value);
    this.placeholder = placeholder;
  }

  /**
   * A place for a value of the type that is still to be filled, named for what it stands for;
   * a writer fills it before the term it is part of is written (see {@code TestWriter.prepare}).
   */
  public static CookieHandle placeholder(final TypeModel type, final String name) {
    return new CookieHandle(type, null, name);
  }

  /** Whether the handle is a place still to be filled rather than a value. */
  public boolean isPlaceholder() {
    return placeholder != null;
  }

  /** Same as {@link #isPlaceholder()}: a candidate ending in a placeholder is no value yet. */
  public boolean isFlagged() {
    return isPlaceholder();
  }

  /** The name of the placeholder; null for a value. */
  @Nullable
  public String getName() {
    return placeholder;
  }

  /** A new handle of the same type and value, a step of its own. */
  public CookieHandle copy() {
    return new CookieHandle(type(), value(), placeholder);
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

  @Override
  public CookieHandle inline() {
    super.inline();
    return this;
  }

  @Override
  public CookieHandle inlined() {
    super.inlined();
    return this;
  }

  @Override
  public CookieHandle asArgument() {
    super.asArgument();
    return this;
  }

  @Override
  public CookieHandle toLocal() {
    super.toLocal();
    return this;
  }

  @Override
  public CookieHandle toVariable() {
    super.toVariable();
    return this;
  }

  @Override
  public CookieHandle asVariable() {
    super.asVariable();
    return this;
  }

  @Override
  public CookieHandle assign() {
    super.assign();
    return this;
  }

  @Override
  public CookieHandle resolve() {
    super.resolve();
    return this;
  }
}
