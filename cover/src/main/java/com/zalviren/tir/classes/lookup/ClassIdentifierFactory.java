package com.zalviren.tir.classes.lookup;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.terms.project.ProjectContext;

import java.util.Optional;

/** Names the class that a parameter's value is made for. */
public final class ClassIdentifierFactory {

  private ClassIdentifierFactory() {}

  /**
   * The class the project context builds tests for; empty where the context does not know it.
   * The registry of the generation run is not consulted: the context alone names the class.
   */
  public static Optional<ClassName> find(final Object registry, final ProjectContext context) {
    return context.getTargetClass();
  }
}
