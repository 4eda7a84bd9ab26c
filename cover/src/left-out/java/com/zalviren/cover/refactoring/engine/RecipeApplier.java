/*
 * Turns messages into refactoring recipes, saves their options as a YAML configuration file at
 * configPath, and runs that file through the dependency model. Both collectRecipes and
 * applyRecipes rewrite the file through addRecipes and writeConfig. Before the dependency model
 * applies the configuration, applyRecipes passes every file of each module and root path to
 * backupFile. restoreChanges later calls restoreAll on the same ProjectFiles.
 */
package com.zalviren.cover.refactoring.engine;

import com.zalviren.cover.commons.files.ProjectFiles;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.RefactoringConfigurationMessage;
import com.zalviren.cover.refactoring.recipe.Recipe;
import com.zalviren.cover.refactoring.internal.config.RecipeConfig;
import com.zalviren.dependency.model.DependencyModel;
import com.zalviren.shaded.org.yaml.snakeyaml.DumperOptions;
import com.zalviren.shaded.org.yaml.snakeyaml.Yaml;
import com.zalviren.shaded.org.yaml.snakeyaml.nodes.Tag;
import com.zalviren.shaded.org.yaml.snakeyaml.representer.Representer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Implementation of {@link RecipeEngine}, which provides refactoring functionalities.
 */

public class RecipeApplier implements RecipeEngine {
  private static final Logger log = LoggerFactory.getLogger(RecipeApplier.class);
  private ProjectFiles project;
  private Path configPath;
  private DependencyModel dependencies;

  public RecipeApplier(final ProjectFiles project, final Path configPath,
      final DependencyModel dependencies) {
    this.project = project;
    this.configPath = configPath;
    this.dependencies = dependencies;
  }

  /**
   * Visit each Primitive of each message, constructing Recipes,
   * and write them to the configuration file.
   */
  public final List<Recipe> collectRecipes(final List<BaseMessage> messages) {
    // Each message may carry several primitives and each primitive may yield several recipes, so
    // both levels are flattened into one list.
    final List<Recipe> recipes =
        messages.stream()
            .flatMap(m -> m.getRefactorings().stream())
            .flatMap(p -> p.accept(new RecipeVisitor()).stream())
            .collect(Collectors.toList());
    // Writing the configuration is a side effect: the file at configPath is replaced with these
    // recipes, and the same list is also returned.
    addRecipes(recipes);
    return recipes;
  }

  // TODO: de-duplicate identical recipes
  private void addRecipes(final List<Recipe> recipes) {
    RecipeConfig recipeConfig = new RecipeConfig();

    // A recipe whose toOptions is empty, or whose toOptions throws UnsupportedOperationException,
    // is left out of the file; the others are added in list order.
    recipes.forEach(r -> {
      try {
        if (r.toOptions().isPresent()) {
          recipeConfig.addRecipe(r.toOptions().get());
        }
      } catch (UnsupportedOperationException ex) {
        // unsupported recipes are skipped
        r.getRecipeName();
      }
    });

    try {
      // Failures while writing are wrapped in a BaseException that carries configPath, so callers
      // see one exception type.
      writeConfig(recipeConfig);
    } catch (IOException | NullPointerException ex) {
      throw new BaseException(new RefactoringConfigurationMessage(configPath, ex));
    }
  }

  /**
   * Applies the recipes from the configuration file to <code>project</code>.
   *
   * @return A list of paths that were modified during refactoring
   */
  public final List<Path> applyRecipes(@Nullable final List<Recipe> recipes) {
    // There are three cases. With no file and no recipes, it returns an empty list and touches
    // nothing. If recipes are given, even an empty list, the file is rewritten first. If recipes
    // is null and the file exists, that file is used as is.
    if (!configPath.toFile().exists() && recipes == null) {
      log.info("Skipping refactorings because no configuration file found in {} and no recipes "
          + "provided", configPath);
      return Collections.emptyList();
    }
    if (recipes != null) {
      log.info("Recipes provided during applyRefactorings configuration file {} will be "
          + "overwritten", configPath);
      addRecipes(recipes);
    }
    log.info("Applying refactorings from configuration file {}", configPath);
    // Module keys and then root paths are walked before dependencies.applyRecipes runs, so each
    // file reaches backupFile while it is still unchanged; the first IOException stops the whole
    // run.
    for (final Map.Entry<Path, Set<Path>> entry : dependencies.getModules().entrySet()) {
      try {
        processPath(project, entry.getKey());
      } catch (IOException ex) {
        throw new BaseException(new RefactoringConfigurationMessage(configPath, ex));
      }
    }
    for (final Path modulePath : dependencies.getRootPaths()) {
      try {
        processPath(project, modulePath);
      } catch (IOException ex) {
        throw new BaseException(new RefactoringConfigurationMessage(configPath, ex));
      }
    }
    return dependencies.applyRecipes(configPath);
  }

  @Override
  public final void refreshProject() {}

  /**
   * Validates the modifications in the set of files.
   * This may take a few moments to finish.
   */
  public final void validateRefactorings() {
    dependencies.validate();
  }

  /**
   * Restores the modifications in the set of files introduced during refactoring.
   */
  public final void restoreChanges() {
    project.restoreAll();
  }

  /**
   * Only visitFile is overridden, so directories are walked through but never passed to
   * backupFile, and the walk continues after every file.
   */
  private static void processPath(final ProjectFiles files, final Path p) throws IOException {
    Files.walkFileTree(
        p,
        new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
            files.backupFile(file);
            return FileVisitResult.CONTINUE;
          }
        });
  }

  private void writeConfig(final RecipeConfig recipeConfig) throws IOException {
    DumperOptions options = new DumperOptions();
    Representer representer = new Representer(options);
    // Tagging RecipeConfig as a plain map makes SnakeYAML dump it without a Java class tag, so the
    // file reads as ordinary YAML.
    representer.addClassTag(RecipeConfig.class, Tag.MAP);
    Yaml yaml = new Yaml(representer);
    // FileOutputStream truncates any existing file, so each write replaces the whole
    // configuration.
    try (OutputStreamWriter writer = new OutputStreamWriter(
        new FileOutputStream(configPath.toFile()), StandardCharsets.UTF_8)) {
      yaml.dump(recipeConfig, writer);
    }
  }
}
