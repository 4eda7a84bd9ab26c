package com.zalviren.cover.refactoring.recipe;

import java.util.Map;
import java.util.Optional;

/**
 * Subclasses give a name, options keyed by that name, and a description; RecipeApplier writes only
 * recipes whose options are present.
 */
public abstract class Recipe {

  /**
   * The name of the recipe to add.
   *
   * @return A <code>String</code> representing a recipe.
   */
  public abstract String getRecipeName();

  /**
   * The options of the recipe, keyed by the recipe name.
   *
   * @return The options of the recipe.
   */
  public abstract Optional<Map<String, Map<String, String>>> toOptions();

  /**
   * A human-readable description of the recipe.
   */
  public abstract String describe();

}
