package com.zalviren.cover.refactoring;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.PhaseContext;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.refactoring.engine.RecipeEngine;
import com.zalviren.cover.refactoring.recipe.Recipe;
import com.zalviren.intellij.plugin.refactoring.engine.IntellijPluginHelper;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Encapsulation for refactorings.
 */
public class Refactoring {
  private static final Logger LOG = LoggerFactory.getLogger(Refactoring.class);
  private final RecipeEngine engine;

  public Refactoring(final IntellijPluginHelper helper) {
    // The helper is used directly as the engine, so every call below goes to the plugin's
    // RecipeEngine implementation.
    engine = helper;
  }

  /**
   * Given a list of messages, construct the corresponding refactoring {@link Recipe}s.
   *
   * @param messages - list of messages, may possibly contain code-repair candidates
   * @return a list of refactoring {@link Recipe}
   */
  public final List<Recipe> collectRecipes(final List<BaseMessage> messages) {
    return engine.collectRecipes(messages);
  }

  /**
   * Apply a list of {@link Recipe} to the project.
   * Validates the modifications on the modified set of source files.
   * If this phase fails, the changes are restored and the exception is rethrown.
   *
   * @param recipes - the list of recipes we want to apply
   * @return a list of Files that were modified
   */
  public final List<Path> applyRecipes(@Nullable final List<Recipe> recipes) {
    // Log lines from here on carry the refactoring phase; this method does not reset it.
    PhaseContext.setPhase(Phase.REFACTORING_PHASE);
    try {
      final List<Path> modifications = engine.applyRecipes(recipes);
      // A null or empty result is returned as is, with no refresh or validation, so callers may
      // get null back.
      if (modifications == null || modifications.isEmpty()) {
        LOG.info("Refactorings completed. No files were modified.");
        return modifications;
      }
      LOG.info("Refreshing project state");
      // Refresh comes before validation so validation sees the files just rewritten.
      engine.refreshProject();

      LOG.info("Validating refactorings -- this may take a few moments...");
      engine.validateRefactorings();
      LOG.info("Modifications applied:");
      modifications.forEach(m -> LOG.info("  {}", m));
      LOG.info("Refactorings completed");
      return modifications;
    } catch (BaseException t) {
      LOG.warn("Refactorings failed. Restoring changes.");
      engine.restoreChanges();
      throw t;
    }
  }
}
