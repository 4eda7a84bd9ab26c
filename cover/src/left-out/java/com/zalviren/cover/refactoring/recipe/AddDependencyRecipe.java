package com.zalviren.cover.refactoring.recipe;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.strings.refactoring.RefactoringStrings;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Add a Dependency to the test scope being used
 * for compilation and testing.
 */
public final class AddDependencyRecipe extends DependencyRecipe {
  /**
   * Create an add-dependency recipe object.
   *
   * @param newDependency - the {@link Dependency} which we want added
   * @param gradle        - if the build-system is gradle,
   *                      essentially means that we use gradle-recipes
   */
  public AddDependencyRecipe(final Dependency newDependency, final boolean gradle) {
    super(newDependency, gradle);
  }

  /**
   * @return the name of the add-dependency recipe
   */
  public String getRecipeName() {
    // The gradle flag picks the recipe family; the name also keys the options map.
    if (isGradle()) {
      return "org.openrewrite.gradle.AddDependency";
    } else {
      return "org.openrewrite.maven.AddDependency";
    }
  }

  /**
   * Add-dependency options for {@link DependencyRecipe}.
   *
   * @return The options keyed by the recipe name.
   */
  public Optional<Map<String, Map<String, String>>> toOptions() {
    final Map<String, String> optionsTemplate = new LinkedHashMap<>();
    optionsTemplate.put("groupId", dependency.getGroupId());
    optionsTemplate.put("artifactId", dependency.getArtifactId());
    // getVersion() must not be null here, or building options throws.
    optionsTemplate.put("version", dependency.getVersion().getValue());
    // type pattern matching any type
    optionsTemplate.put("onlyIfUsing", "*..*");
    // The same test-only scope under each tool's term: the Gradle configuration or the Maven
    // scope.
    optionsTemplate.put("configuration", gradle ? "testImplementation" : "test");
    return Optional.of(Collections.singletonMap(getRecipeName(), optionsTemplate));
  }

  public String describe() {
    return MessageFormat.format(RefactoringStrings.ADD_DEPENDENCY_DESCRIPTION, dependency.toString());
  }

  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddDependencyRecipe)) {
      return false;
    }
    DependencyRecipe other = (AddDependencyRecipe) obj;
    // Equal only to another AddDependencyRecipe with the same dependency and build tool, so a
    // ChangeDependencyRecipe for the same dependency never matches.
    return (Objects.equals(dependency, other.getDependency())
        && Objects.equals(gradle, other.isGradle()));
  }

  public int hashCode() {
    // Equal recipes share dependency and flag, so they hash alike; dependency must be non-null
    // here, unlike in equals.
    return dependency.hashCode() + (gradle ? 1 : 0);
  }
}
