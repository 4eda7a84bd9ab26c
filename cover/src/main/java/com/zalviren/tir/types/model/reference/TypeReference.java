package com.zalviren.tir.types.model.reference;

import com.zalviren.tir.model.elements.AnnotationElement;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

/** A type as the Spring repository checks see it. Every type term is one. */
public interface TypeReference extends TypeFactory {

  /** The name of the class of the type. */
  ClassName getIdentifier();

  Class<?> getRawType();

  /** Same as {@link #getRawType()}. */
  Class<?> type();

  /** The direct supertypes: the superclass, then the interfaces; none for other types. */
  Term[] getSuperTypes();

  /**
   * What a repository type names besides itself: the type arguments of a parameterized type, as
   * the class values of the element, in order ({@code Repository<Foo, Long>} gives {@code Foo},
   * {@code Long}); null for a type without type arguments.
   */
  default AnnotationElement getAnnotationElement() {
    final Term[] arguments = ((Term) this).getTypeArguments();
    return arguments.length == 0 ? null : new AnnotationElement(arguments);
  }
}
