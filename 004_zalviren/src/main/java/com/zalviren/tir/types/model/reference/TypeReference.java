package com.zalviren.tir.types.model.reference;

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
}
