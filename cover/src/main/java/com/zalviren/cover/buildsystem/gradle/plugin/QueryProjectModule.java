/*
 * Answers the ProjectModule questions that depend on a Gradle project's Java setup for the "main"
 * and "test" source sets. These are the test classpath, Java compliance level, source directories,
 * class output directories and source-to-class-directory maps. Each answer runs its lookups
 * through Safely.getFirst and is null when none yields a value. The lookups need the
 * SourceSetContainer, taken from the project extension or else from the "sourceSets" property. The
 * remaining getters return null or false, and ProjectModuleModelBuilder supplies those values
 * itself.
 */
package com.zalviren.cover.buildsystem.gradle.plugin;

import com.zalviren.cover.buildsystem.model.Plugin;
import com.zalviren.cover.buildsystem.model.ProjectModule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.file.Directory;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.compile.AbstractCompile;
import org.gradle.api.tasks.compile.JavaCompile;

public class QueryProjectModule implements ProjectModule {

  private final Project project;
  private final Safely safely;
  private static final String MAIN_SOURCE_SET_NAME = "main";
  private static final String TEST_SOURCE_SET_NAME = "test";

  public QueryProjectModule(Project project) {
    this.project = project;
    // Built with the project's logger; the Gradle lookups below are routed through it.
    this.safely = new Safely(project.getLogger());
  }

  @Nullable
  @Override
  public List<ProjectModule> getSubModules() {
    return null;
  }

  @Nullable
  @Override
  public String getFullModuleName() {
    return null;
  }

  @Nullable
  @Override
  public String getSimpleModuleName() {
    return null;
  }

  @Nullable
  @Override
  public String getParentModuleName() {
    return null;
  }

  @Nullable
  @Override
  public File getLocation() {
    return null;
  }

  @Nullable
  @Override
  public List<String> getJunitReport() {
    return null;
  }

  @Nullable
  @Override
  public List<String> getJacocoReport() {
    return null;
  }

  @Nullable
  @Override
  public List<String> getJacocoFormats() {
    return null;
  }

  @Nullable
  @Override
  public List<String> getJacocoDestFile() {
    return null;
  }

  @Override
  public boolean isJacocoSkipped() {
    return false;
  }

  @Nullable
  @Override
  public List<File> getClasspath() {
    return safely.getFirst(this::getClasspathFromTestSourceSetRuntime).orElse(null);
  }

  @Nullable
  public List<File> getClasspathFromTestSourceSetRuntime() {
    SourceSetContainer sourceSetContainer = getSourceSetContainer();
    if (sourceSetContainer == null) {
      return null;
    }
    // Runtime entries come first, then compile entries not already present, and the LinkedHashSet
    // drops duplicates while keeping that order. getByName throws UnknownDomainObjectException
    // when there is no "test" source set.
    LinkedHashSet<File> classpath = new LinkedHashSet<>();
    classpath.addAll(
        sourceSetContainer.getByName(TEST_SOURCE_SET_NAME).getRuntimeClasspath().getFiles());
    classpath.addAll(
        sourceSetContainer.getByName(TEST_SOURCE_SET_NAME).getCompileClasspath().getFiles());
    return Arrays.asList(classpath.toArray(new File[0]));
  }

  @Nullable
  @Override
  public String getComplianceLevel() {
    return safely.getFirst(this::getComplianceLevelFromJavaCompile).orElse(null);
  }

  @Nullable
  String getComplianceLevelFromJavaCompile() {
    // Takes the lowest target compatibility over all JavaCompile tasks. Targets "11" and "1.8" map
    // to VERSION_11 and VERSION_1_8, the lower ordinal wins, and "1.8" is returned. With no
    // JavaCompile task the result is null.
    return project.getTasks().withType(JavaCompile.class).stream()
        .map(AbstractCompile::getTargetCompatibility)
        .distinct()
        .map(JavaVersion::toVersion)
        .min(Comparator.comparingInt(Enum::ordinal))
        .map(JavaVersion::toString)
        .orElse(null);
  }

  @Override
  public List<File> getProductionSources() {
    return getSources(MAIN_SOURCE_SET_NAME);
  }

  @Override
  public List<File> getTestSources() {
    return getSources(TEST_SOURCE_SET_NAME);
  }

  private List<File> getSources(String sourceSetName) {
    return safely.getFirst(() -> getSourcesFromSourceSetJavaSrcDirs(sourceSetName)).orElse(null);
  }

  @Nullable
  List<File> getSourcesFromSourceSetJavaSrcDirs(String sourceSetName) {
    SourceSetContainer sourceSetContainer = getSourceSetContainer();
    if (sourceSetContainer == null) {
      return null;
    }
    // Copies the source set's Java source directories into a new list.
    return new ArrayList<>(sourceSetContainer.getByName(sourceSetName).getJava().getSrcDirs());
  }

  @Override
  public File getProductionClasses() {
    return getClasses(MAIN_SOURCE_SET_NAME);
  }

  @Override
  public File getTestClasses() {
    return getClasses(TEST_SOURCE_SET_NAME);
  }

  private File getClasses(String sourceSetName) {
    // Three ways of reading the Java classes directory are handed to Safely in this order, and the
    // result is null if none yields a value.
    return safely
        .getFirst(
            () -> getClassesFromJavaClassesDirectory(sourceSetName),
            () -> getClassesFromJavaOutputDir(sourceSetName),
            () -> getClassesFromDestinationDirectory(sourceSetName))
        .orElse(null);
  }

  @Override
  public File getBuildDirectory() {
    return null;
  }

  @Nullable
  File getClassesFromJavaClassesDirectory(String sourceSetName) {
    SourceSetContainer sourceSetContainer = getSourceSetContainer();
    if (sourceSetContainer == null) {
      return null;
    }
    Directory directory =
        (sourceSetContainer.getByName(sourceSetName).getJava().getClassesDirectory().getOrNull());
    if (directory == null) {
      return null;
    }
    return directory.getAsFile();
  }

  @Nullable
  File getClassesFromJavaOutputDir(String sourceSetName) {
    SourceSetContainer sourceSetContainer = getSourceSetContainer();
    if (sourceSetContainer == null) {
      return null;
    }
    // getOutputDir is gone from the Gradle 8 API; the destination directory is what it returned.
    return sourceSetContainer.getByName(sourceSetName).getJava().getDestinationDirectory().get().getAsFile();
  }

  @Nullable
  File getClassesFromDestinationDirectory(String sourceSetName) {
    SourceSetContainer sourceSetContainer = getSourceSetContainer();
    if (sourceSetContainer == null) {
      return null;
    }
    return (sourceSetContainer
        .getByName(sourceSetName)
        .getJava()
        .getDestinationDirectory()
        .getAsFile()
        .getOrNull());
  }

  // Gradle project plugins are covered via ProjectModuleModelBuilder
  @Nullable
  @Override
  public List<Plugin> getPlugins() {
    return null;
  }

  @Nullable
  @Override
  public String getVersion() {
    return null;
  }

  @Nullable
  @Override
  public String getName() {
    return null;
  }

  @Nullable
  @Override
  public String getEncoding() {
    return null;
  }

  @Nullable
  SourceSetContainer getSourceSetContainer() {
    // Prefers the registered SourceSetContainer extension and falls back to the "sourceSets"
    // property. A null result makes every source-set lookup in this class return null.
    return safely
        .getFirst(this::getSourceSetContainerFromExtension, this::getSourceSetContainerFromProperty)
        .orElse(null);
  }

  SourceSetContainer getSourceSetContainerFromExtension() {
    // getByType throws UnknownDomainObjectException when no such extension is registered.
    return project.getExtensions().getByType(SourceSetContainer.class);
  }

  @Nullable
  SourceSetContainer getSourceSetContainerFromProperty() {
    return (SourceSetContainer) project.findProperty("sourceSets");
  }

  @Override
  public Map<File, File> getTestSourceToBuildPathMap() {
    return getBuildPathsByName(TEST_SOURCE_SET_NAME);
  }

  @Override
  public Map<File, File> getSourceToBuildPathMap() {
    return getBuildPathsByName(MAIN_SOURCE_SET_NAME);
  }

  /**
   * Maps each existing source directory of the named set to its classes directory, then adds the
   * conventional src/<name>/<lang> to build/classes/<lang>/<name> pairs for java and kotlin. For
   * "test" that adds src/test/java -> build/classes/java/test. If that source directory was
   * already mapped, the later put replaces its value but keeps its position.
   */
  private Map<File, File> getBuildPathsByName(String name) {
    Map<File, File> buildPaths = new LinkedHashMap<>();
    File classes = getClasses(name);
    if (classes != null) {
      for (File source : getSources(name)) {
        addIfSourceDirExists(buildPaths, source, classes);
      }
    }

    for (String lang : Arrays.asList("java", "kotlin")) {
      addIfSourceDirExists(
          buildPaths,
          project.getProjectDir().toPath().resolve(Paths.get("src", name, lang)).toFile(),
          project.getBuildDir().toPath().resolve(Paths.get("classes", lang, name)).toFile());
    }
    return buildPaths;
  }

  private static void addIfSourceDirExists(
      Map<File, File> buildPaths, File sourceDirectory, File buildDirectory) {
    // Skipping source directories that do not exist keeps the map limited to directories actually
    // present on disk.
    if (Files.isDirectory(sourceDirectory.toPath())) {
      buildPaths.put(sourceDirectory, buildDirectory);
    }
  }
}
