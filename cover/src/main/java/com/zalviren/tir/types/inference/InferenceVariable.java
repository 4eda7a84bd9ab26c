package com.zalviren.tir.types.inference;

import com.zalviren.tir.types.constraint.FreshTypeVariable;

import java.lang.reflect.GenericDeclaration;

/** A type variable a solver infers a type for. */
public class InferenceVariable extends FreshTypeVariable<GenericDeclaration> {
}
