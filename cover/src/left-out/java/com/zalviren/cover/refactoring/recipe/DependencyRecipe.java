package com.zalviren.cover.refactoring.recipe;

import com.zalviren.cover.commons.dependency.Dependency;

/**
 * Add or modify a Dependency.
 */
public abstract class DependencyRecipe extends Recipe {
  /**
   * Dependency object containing <code>groupId</code>, <code>artifactId</code>
   * and <code>version</code> elements for the new dependency.
   */
  protected final Dependency dependency;
  /**
   * If the current project uses Gradle as a build-tool.
   */
  protected final boolean gradle;

  /**
   * Dependency recipe base constructor.
   *
   * @param dependencyRef   - the {@link Dependency} which we want added or modified
   * @param isGradleProject - if the build-system is gradle,
   *                        essentially means that we use gradle-recipes
   */
  public DependencyRecipe(final Dependency dependencyRef, final boolean isGradleProject) {
    // Not checked for null, yet subclasses dereference it in toOptions, describe and hashCode.
    dependency = dependencyRef;
    // Subclasses use this flag to pick recipe names, option keys and the dependency scope.
    gradle = isGradleProject;
  }

  public final Dependency getDependency() {
    return dependency;
  }

  /**
   * @return if the project builds with Gradle
   */
  public final boolean isGradle() {
    return gradle;
  }
}
