package com.zalviren.tir;

import com.zalviren.cover.commons.naming.NameGenerator;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

import java.beans.Introspector;
import java.util.Arrays;
import java.util.List;

/** A field that the test class declares; fields sort by name. */
public class FieldSpec extends DependencyField implements Comparable<FieldSpec> {

  public FieldSpec(final String name, final TypeModel type,
      final List<? extends AnnotationSpec> annotations) {
    super(name, type, annotations);
  }

  /** A field of the type and name, as the test files and the class builder describe it. */
  public FieldSpec(final TypeInfo type, final String name,
      final List<? extends AnnotationSpec> annotations) {
    super(name, (TypeModel) type, annotations);
  }

  /** A field of the type, named after its class with a name the generator has not given out. */
  public static FieldSpec create(final TypeModel type, final NameGenerator names,
      final AnnotationEntry[] annotations) {
    final String base = Introspector.decapitalize(((Term) type).getJavaClass().getSimpleName()
        .replace("[]", "Array"));
    return new FieldSpec(names.uniqueName(base), type, Arrays.asList(annotations));
  }

  /** The name of the type in source form. */
  public String getTypeName() {
    return getType().javaName();
  }

  @Override
  public int compareTo(final FieldSpec other) {
    return getName().compareTo(other.getName());
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof FieldSpec && getName().equals(((FieldSpec) other).getName())
        && getType().equals(((FieldSpec) other).getType());
  }

  @Override
  public int hashCode() {
    return getName().hashCode();
  }
}
