package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Field;

/** A value for a field of the object under test. */
public final class FieldEntry {

  public final Field field;
  public final Expression value;

  public FieldEntry(final Field field, final Expression value) {
    this.field = field;
    this.value = value;
  }

  public String getName() {
    return field.getName();
  }

  public Term getType() {
    return Term.of(field.getGenericType());
  }
}
