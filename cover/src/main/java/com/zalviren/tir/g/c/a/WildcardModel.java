package com.zalviren.tir.g.c.a;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.List;
import java.util.Optional;

/** A wildcard type argument. Every wildcard term is one. */
public interface WildcardModel extends TypeModel {

  /** The {@code extends} bound, if the wildcard has one. */
  Optional<TypeModel> extendsBound();

  /** The bounds: the {@code super} bound if there is one, else the {@code extends} bounds. */
  List<TypeModel> bounds();
}
