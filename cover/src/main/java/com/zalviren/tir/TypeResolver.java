package com.zalviren.tir;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Collections;
import java.util.List;

/**
 * Provides the dependencies of the object under test, as a dependency injection container does:
 * which types it resolves, and the values it assigns to fields of the object.
 */
public interface TypeResolver {

  /** Whether the resolver provides the objects of the type; none, unless it says so. */
  default boolean resolves(TypeModel type) {
    return false;
  }

  /** Same as {@link #resolves(TypeModel)}. */
  default boolean accepts(final TypeModel type) {
    return resolves(type);
  }

  /** The values the resolver assigns to fields of the object under test. */
  default List<FieldEntry> getAssignments() {
    return Collections.emptyList();
  }
}
