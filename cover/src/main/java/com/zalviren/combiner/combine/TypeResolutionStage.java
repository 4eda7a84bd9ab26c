package com.zalviren.combiner.combine;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.com.github.javaparser.ast.expr.Name;

import java.util.Optional;
import java.util.function.Function;

/** Stage holding the resolution of type names of the merged unit; names are printed as written. */
final class TypeResolutionStage implements UnitStage {

  private final Function<Name, Optional<ClassName>> resolver;

  TypeResolutionStage(Function<Name, Optional<ClassName>> resolver) {
    this.resolver = resolver;
  }
}
