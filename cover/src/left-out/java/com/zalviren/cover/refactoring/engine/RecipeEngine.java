package com.zalviren.cover.refactoring.engine;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.refactoring.recipe.Recipe;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Refactoring calls applyRecipes, then refreshProject and validateRefactorings only when files
 * changed, and restoreChanges after a BaseException.
 */
public interface RecipeEngine {

  /**
   * Given a set of refactoring messages, construct the corresponding {@link Recipe}s.
   *
   * @param messages - list of refactoring messages
   * @return the constructed recipes
   */
  List<Recipe> collectRecipes(List<BaseMessage> messages);

  /**
   * Apply a list of {@link Recipe}s to the project.
   *
   * @param recipes - the list of recipes we want to apply
   * @return a list of Files that were modified
   */
  List<Path> applyRecipes(@Nullable List<Recipe> recipes);

  /**
   * Refresh the project state after modifications.
   */
  void refreshProject();

  /**
   * Validate the applied refactorings.
   * This may take a few moments to finish.
   */
  void validateRefactorings();

  /**
   * Undo all modifications this engine has applied.
   */
  void restoreChanges();
}
