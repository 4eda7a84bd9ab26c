package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import javax.annotation.Nullable;

/**
 * The test class a test configuration is applied to, and a Spring context is created for: its
 * annotations, the fields it declares, the class it extends and the class it tests. The
 * configurations add to a copy of it.
 */
public class TestModel {

  private final List<AnnotationEntry> annotations = new ArrayList<>();
  private final SortedSet<FieldSpec> fields = new TreeSet<>();
  @Nullable private ClassName superClass;
  @Nullable private ClassName target;

  public TestModel() {
  }

  /** A copy of the definition. */
  public TestModel(final TestModel from) {
    annotations.addAll(from.annotations);
    fields.addAll(from.fields);
    superClass = from.superClass;
    target = from.target;
  }

  public List<AnnotationEntry> getAnnotations() {
    return annotations;
  }

  public void addAnnotations(final Collection<? extends AnnotationEntry> added) {
    annotations.addAll(added);
  }

  public SortedSet<FieldSpec> getFields() {
    return fields;
  }

  /** Adds the fields; each is a field spec. */
  public void addFields(final Collection<?> added) {
    for (final Object field : added) {
      fields.add((FieldSpec) field);
    }
  }

  /** The fields, as the declarations the annotations are derived from. */
  public Set<MemberDeclaration> getImports() {
    return new LinkedHashSet<>(fields);
  }

  /** The fields, as the dependencies of the object under test they hold. */
  public List<DependencyField> getDependencies() {
    return new ArrayList<>(fields);
  }

  public Optional<ClassName> getSuperClass() {
    return Optional.ofNullable(superClass);
  }

  public void setSuperClass(@Nullable final ClassName superClass) {
    this.superClass = superClass;
  }

  /** The class under test. */
  @Nullable
  public ClassName getTarget() {
    return target;
  }

  public void setTarget(@Nullable final ClassName target) {
    this.target = target;
  }

  /** Same as {@link #getTarget()}. */
  public Optional<ClassName> findTestClass() {
    return Optional.ofNullable(target);
  }
}
