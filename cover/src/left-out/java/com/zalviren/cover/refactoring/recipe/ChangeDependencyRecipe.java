package com.zalviren.cover.refactoring.recipe;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.strings.refactoring.RefactoringStrings;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Modify the version of a Dependency.
 */
public final class ChangeDependencyRecipe extends DependencyRecipe {
  /**
   * Create a dependency-change recipe.
   *
   * @param newDependency   - the {@link Dependency} which will be added (or modified)
   * @param isGradleProject - if the build-system is gradle
   */
  public ChangeDependencyRecipe(final Dependency newDependency, final boolean isGradleProject) {
    super(newDependency, isGradleProject);
  }

  /**
   * @return the name of the change-dependency recipe
   */
  public String getRecipeName() {
    // The two names expect different option keys; toOptions sets them to match the chosen name.
    if (isGradle()) {
      return "org.openrewrite.gradle.ChangeDependencyVersion";
    } else {
      return "org.openrewrite.maven.ChangeDependencyGroupIdAndArtifactId";
    }
  }

  /**
   * Modify dependency options for {@link Recipe}.
   *
   * @return The options keyed by the recipe name.
   */
  public Optional<Map<String, Map<String, String>>> toOptions() {
    // Holds a single entry, the same shape as the singleton maps of the other recipes, but
    // mutable.
    final Map<String, Map<String, String>> fullOptionsTemplate = new LinkedHashMap<>();
    final Map<String, String> optionsTemplate = new LinkedHashMap<>();

    // The Gradle recipe finds the dependency by groupId and artifactId; the Maven one by
    // oldGroupId and oldArtifactId, with overrideManagedVersion passed as the string "true".
    if (isGradle()) {
      optionsTemplate.put("groupId", dependency.getGroupId());
      optionsTemplate.put("artifactId", dependency.getArtifactId());
    } else {
      optionsTemplate.put("oldGroupId", dependency.getGroupId());
      optionsTemplate.put("oldArtifactId", dependency.getArtifactId());
      optionsTemplate.put("overrideManagedVersion", "true");
    }
    // Both forms take the target version under newVersion.
    optionsTemplate.put("newVersion", dependency.getVersion().getValue());
    fullOptionsTemplate.put(getRecipeName(), optionsTemplate);

    return Optional.of(fullOptionsTemplate);
  }

  public String describe() {
    return MessageFormat.format(RefactoringStrings.CHANGE_DEPENDENCY_DESCRIPTION, dependency.toString());
  }

  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ChangeDependencyRecipe)) {
      return false;
    }
    DependencyRecipe other = (ChangeDependencyRecipe) obj;
    // Matches only another ChangeDependencyRecipe, never an add recipe for the same dependency.
    return (Objects.equals(dependency, other.getDependency())
        && Objects.equals(gradle, other.isGradle()));
  }

  public int hashCode() {
    // dependency must be non-null here; the flag adds 1 for Gradle, so equal recipes hash alike.
    return dependency.hashCode() + (gradle ? 1 : 0);
  }
}
