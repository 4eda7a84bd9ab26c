/*
 * Immutable value for one path variable: its name, a type factory and an optional regex, with
 * equality and hashing covering all three fields and the regex compared null-safely.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Information about a path variable in an endpoint URL pattern.
 */
final class PathParam {

  public final String name;
  public final TypeFactory type;
  @Nullable public final String regexp;

  /**
   * name and type must be non-null; regexp is null when neither the path segment nor an annotation
   * gave a pattern.
   */
  public PathParam(String name, com.zalviren.tir.model.jvm.reflect.ClassTypeFactory type, @Nullable String regexp) {
    this.name = Objects.requireNonNull(name);
    this.type = Objects.requireNonNull(type);
    this.regexp = regexp;
  }

  @Override
  public final boolean equals(Object o) {
    return this == o
        || !(o == null || getClass() != o.getClass())
        && this.name.equals(((PathParam) o).name)
        && this.type.equals(((PathParam) o).type)
        && Objects.equals(this.regexp, ((PathParam) o).regexp);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.name, this.type, this.regexp);
  }
}
