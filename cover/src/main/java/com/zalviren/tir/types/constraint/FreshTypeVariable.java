package com.zalviren.tir.types.constraint;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A type variable that no class or method declares, made to stand for an unknown type while
 * constraints are solved. It has no bounds and equals only itself.
 *
 * @param <D> the declaration kind; a fresh variable has none
 */
public class FreshTypeVariable<D extends GenericDeclaration> implements TypeVariable<D> {

  private static final AtomicInteger COUNTER = new AtomicInteger();

  private final String name = "?" + COUNTER.incrementAndGet();

  public FreshTypeVariable() {
  }

  @Override
  public Type[] getBounds() {
    return new Type[0];
  }

  @Override
  public D getGenericDeclaration() {
    return null;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public AnnotatedType[] getAnnotatedBounds() {
    return new AnnotatedType[0];
  }

  @Override
  public <T extends Annotation> T getAnnotation(final Class<T> annotationClass) {
    return null;
  }

  @Override
  public Annotation[] getAnnotations() {
    return new Annotation[0];
  }

  @Override
  public Annotation[] getDeclaredAnnotations() {
    return new Annotation[0];
  }

  @Override
  public String toString() {
    return name;
  }
}
