/*
 * Describes a Gradle project's test setup to the cover build API: source directories,
 * compiled-class directories, test runtime classpath and Java compliance level, all read from the
 * project's source sets and Java compile tasks. Each lookup is passed to a fallback helper built
 * from the project logger, and when that helper yields no value the method returns null. Source
 * sets are offered to the helper as two candidates: the extension registered by type and the
 * "sourceSets" project property. Location, JUnit report and encoding are not derived and always
 * return null.
 */
package com.zalviren.cover.gradle.project;

import com.zalviren.cover.build.api.ProjectDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.file.Directory;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskCollection;
import org.gradle.api.tasks.compile.AbstractCompile;
import org.gradle.api.tasks.compile.JavaCompile;

public final class GradleTestProject implements ProjectDescriptor {
  private final Project project;
  private final SupplierFallback fallback;

  public GradleTestProject(Project project) {
    this.project = project;
    this.fallback = new SupplierFallback(project.getLogger());
  }

  public @Nullable File getLocation() {
    return null;
  }

  @Nullable
  public List<String> getJunitReport() {
    return null;
  }

  @Override
  public @Nullable List<File> getClasspath() {
    return fallback.firstAvailable(this::getTestRuntimeClasspath).orElse(null);
  }

  public @Nullable List<File> getTestRuntimeClasspath() {
    SourceSetContainer sourceSets = getSourceSets();
    if (sourceSets == null) {
      return null;
    }
    // getByName throws when no "test" source set exists, rather than returning null.
    SourceSet test = sourceSets.getByName("test");
    FileCollection runtimeClasspath = test.getRuntimeClasspath();

    // Copies the resolved file set into a new list, so callers get a list they can change without
    // touching the collection.
    return new ArrayList<>(runtimeClasspath.getFiles());
  }

  @Override
  public @Nullable String getComplianceLevel() {
    return fallback.firstAvailable(this::getMinimumJavaVersion).orElse(null);
  }

  /** Lowest target compatibility across all Java compile tasks. */
  @Nullable String getMinimumJavaVersion() {
    TaskCollection<JavaCompile> tasks = project.getTasks().withType(JavaCompile.class);
    // Duplicate target strings are dropped before parsing, and versions are ranked by enum order,
    // so targets "11", "1.8" and "11" reduce to VERSION_1_8, returned as "1.8"; with no
    // JavaCompile tasks the result is null.
    return tasks.stream()
        .map(AbstractCompile::getTargetCompatibility)
        .distinct()
        .map(JavaVersion::toVersion)
        .min(Comparator.comparingInt(JavaVersion::ordinal))
        .map(JavaVersion::toString)
        .orElse(null);
  }

  @Override
  public List<File> getProductionSources() {
    return getSourceDirs("main");
  }

  @Override
  public List<File> getTestSources() {
    return getSourceDirs("test");
  }

  private List<File> getSourceDirs(String sourceSetName) {
    return fallback
        .firstAvailable(
            () -> {
              SourceSetContainer sourceSets = getSourceSets();
              if (sourceSets == null) {
                return null;
              }
              SourceSet sourceSet = sourceSets.getByName(sourceSetName);
              // Returns a list copy of the source set's Java source directories.
              return new ArrayList<>(sourceSet.getJava().getSrcDirs());
            })
        .orElse(null);
  }

  @Override
  public File getProductionClasses() {
    return getClassesDir("main");
  }

  @Override
  public File getTestClasses() {
    return getClassesDir("test");
  }

  private File getClassesDir(String sourceSetName) {
    return fallback
        .firstAvailable(
            () -> {
              SourceSetContainer sourceSets = getSourceSets();
              if (sourceSets == null) {
                return null;
              }
              SourceSet sourceSet = sourceSets.getByName(sourceSetName);
              // A classes-directory provider with no value yields null here instead of throwing.
              Directory dir = sourceSet.getJava().getClassesDirectory().getOrNull();
              if (dir == null) {
                return null;
              }
              return dir.getAsFile();
            },
            () -> {
              SourceSetContainer sourceSets = getSourceSets();
              if (sourceSets == null) {
                return null;
              }
              SourceSet sourceSet = sourceSets.getByName(sourceSetName);
              // Second candidate reads the compiled-class directory through the output-dir
              // accessor.
              return sourceSet.getJava().getOutputDir();
            },
            () -> {
              SourceSetContainer sourceSets = getSourceSets();
              if (sourceSets == null) {
                return null;
              }
              SourceSet sourceSet = sourceSets.getByName(sourceSetName);
              // Third candidate reads the destination-directory provider, yielding null when it
              // has no value.
              return sourceSet.getJava().getDestinationDirectory().getAsFile().getOrNull();
            })
        .orElse(null);
  }

  @Nullable
  public String getEncoding() {
    return null;
  }

  private @Nullable SourceSetContainer getSourceSets() {
    return fallback
        .firstAvailable(this::getSourceSetsExtension, this::getSourceSetsProperty)
        .orElse(null);
  }

  SourceSetContainer getSourceSetsExtension() {
    // getByType throws when no SourceSetContainer extension is registered on the project.
    return project.getExtensions().getByType(SourceSetContainer.class);
  }

  @Nullable
  SourceSetContainer getSourceSetsProperty() {
    // findProperty returns null for an unknown property; a value of another type would fail this
    // cast.
    return (SourceSetContainer) project.findProperty("sourceSets");
  }
}
