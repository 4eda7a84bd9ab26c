package com.zalviren.tir.instantiation;

import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.TypeVariable;

/** Chooses the type argument for a type parameter when a generic declaration is instantiated. */
public interface TypeParameterContext {

  Term resolve(TypeVariable<?> typeVariable);
}
