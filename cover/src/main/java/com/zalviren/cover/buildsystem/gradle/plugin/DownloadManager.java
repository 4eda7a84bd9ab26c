/*
 * Resolves one artifact, named by three project properties, through a dedicated non-transitive
 * configuration, and returns the resolved file to tooling clients as a Download model. configure
 * must run first, and it creates the configuration only when all three properties are set.
 * buildAll then looks the configuration up by name, so on a build without those properties the
 * lookup in buildAll fails.
 */
package com.zalviren.cover.buildsystem.gradle.plugin;

import com.zalviren.cover.buildsystem.model.Download;

import java.io.File;
import java.io.Serializable;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.gradle.tooling.provider.model.ToolingModelBuilder;

public class DownloadManager implements ToolingModelBuilder {

  public static class ImmutableDownload implements Download, Serializable {

    private final File file;

    ImmutableDownload(File file) {
      this.file = file;
    }

    @Override
    public File getFile() {
      return file;
    }
  }

  @Override
  public boolean canBuild(String modelName) {
    return Download.class.getName().equals(modelName);
  }

  @Override
  public Object buildAll(String modelName, Project project) {

    assert canBuild(modelName) : "Unsupported model name: " + modelName;

    final Configuration configuration = project.getConfigurations().getByName("__diffblue__Download");
    // getSingleFile resolves the configuration and throws unless exactly one file results; turning
    // off transitivity in configure keeps the result to the requested artifact alone.
    final File singleFile = configuration.getSingleFile();

    return new ImmutableDownload(singleFile);
  }

  public void configure(Project project) {
    final Object groupId = project.findProperty("__diffblue__Download__groupId");
    final Object artifactId = project.findProperty("__diffblue__Download__artifactId");
    final Object version = project.findProperty("__diffblue__Download__version");

    // If any property is missing, the project is left unchanged and neither the configuration nor
    // the task is added.
    if (groupId == null || artifactId == null || version == null) return;

    final Configuration configuration =
        project.getConfigurations().register("__diffblue__Download").get();

    configuration.getResolutionStrategy().deactivateDependencyLocking();

    configuration.setTransitive(false);

    final DependencyHandler dependencies = project.getDependencies();
    dependencies.add(
        "__diffblue__Download", String.format("%s:%s:%s", groupId, artifactId, version));

    project.getTasks().register("__diffblue__Download").get().dependsOn(configuration);
  }
}
