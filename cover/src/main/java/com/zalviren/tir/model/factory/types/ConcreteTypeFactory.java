package com.zalviren.tir.model.factory.types;

import com.zalviren.tir.model.types.jvm.TypeFactory;

/** A type a value is made of, as the candidate rankers ask about it. Every type term is one. */
public interface ConcreteTypeFactory extends TypeFactory {
}
