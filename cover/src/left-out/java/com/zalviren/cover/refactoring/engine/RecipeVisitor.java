/*
 * Maps each kind of refactoring primitive to the recipes that carry it out, returning a list so
 * one primitive can yield zero, one or many recipes. The build tool's Gradle flag is passed into
 * dependency recipes, which use it to pick Gradle or Maven recipe names and options.
 */
package com.zalviren.cover.refactoring.engine;

import com.zalviren.cover.commons.reflect.FieldInfo;
import com.zalviren.cover.message.refactoring.AddDependencyPrimitive;
import com.zalviren.cover.message.refactoring.AddGetterPrimitive;
import com.zalviren.cover.message.refactoring.AdjustDependencyPrimitive;
import com.zalviren.cover.message.refactoring.PrimitiveVisitor;
import com.zalviren.cover.refactoring.recipe.AddDependencyRecipe;
import com.zalviren.cover.refactoring.recipe.AddGetterRecipe;
import com.zalviren.cover.refactoring.recipe.ChangeDependencyRecipe;
import com.zalviren.cover.refactoring.recipe.Recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class RecipeVisitor implements PrimitiveVisitor<List<Recipe>> {
  @Override
  public List<Recipe> visit(final AdjustDependencyPrimitive primitive) {
    // An adjust primitive always yields exactly one recipe, built from its recommended dependency.
    return Collections.singletonList(new ChangeDependencyRecipe(
        primitive.recommendedDependency(),
        primitive.buildTool().isGradle()));
  }

  @Override
  public List<Recipe> visit(final AddDependencyPrimitive primitive) {
    // Each listed dependency gets its own add recipe, and all of them share the primitive's
    // build-tool flag.
    return primitive.getDependencies().stream()
        .map(d -> new AddDependencyRecipe(d, primitive.buildTool().isGradle()))
        .collect(Collectors.toList());
  }

  @Override
  public List<Recipe> visit(final AddGetterPrimitive primitive) {
    // The fields are copied into a new list; with no fields the result is an empty list, so the
    // primitive adds nothing to the configuration.
    List<FieldInfo> fields = new ArrayList<>(primitive.getFields());
    if (fields.isEmpty()) {
      return Collections.emptyList();
    }

    return fields.stream()
        .map(f -> new AddGetterRecipe(f.getClassName(), f.getFieldName()))
        .collect(Collectors.toList());
  }
}
