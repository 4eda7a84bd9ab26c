package com.zalviren.tir.types.wrap.model;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Optional;

/** A type the seed generators make values of. Every type term is one. */
public interface TirClass extends TypeModel {

  /** The class of the type, if it has one. */
  Optional<Class<?>> runtimeClass();
}
