package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;

/**
 * A field: of the test class, with its annotations, or of the object under test, with the value
 * to write into it.
 */
public class FieldEntry {

  /** The field of the object under test; null for a field of the test class. */
  @Nullable public final Field field;
  /** The value to write into the field of the object under test; null for a field of the test class. */
  @Nullable public final Expression value;
  private final String name;
  private final Term type;
  private final List<AnnotationEntry> annotations;

  /** A value for the field of the object under test. */
  public FieldEntry(final Field field, final Expression value) {
    this.field = field;
    this.value = value;
    this.name = field.getName();
    this.type = Term.of(field.getGenericType());
    this.annotations = Collections.emptyList();
  }

  /** A field of the test class. */
  protected FieldEntry(final String name, final TypeModel type,
      final List<? extends AnnotationSpec> annotations) {
    this.field = null;
    this.value = null;
    this.name = name;
    this.type = (Term) type;
    final List<AnnotationEntry> entries = new ArrayList<>();
    annotations.forEach(annotation -> entries.add(AnnotationEntry.of(annotation)));
    this.annotations = Collections.unmodifiableList(entries);
  }

  public String getName() {
    return name;
  }

  public Term getType() {
    return type;
  }

  public List<AnnotationEntry> getAnnotations() {
    return annotations;
  }

  @Override
  public String toString() {
    return type + " " + name;
  }
}
