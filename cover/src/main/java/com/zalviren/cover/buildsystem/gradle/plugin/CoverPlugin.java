/*
 * Gradle plugin entry point that wires tooling-model builders, the artifact-download setup, the
 * downloadDependencies task and JaCoCo configuration into each project it is applied to.
 */
package com.zalviren.cover.buildsystem.gradle.plugin;

import javax.inject.Inject;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.tooling.provider.model.ToolingModelBuilderRegistry;

public class CoverPlugin implements Plugin<Project> {

  private final ToolingModelBuilderRegistry registry;
  private final DownloadManager downloads = new DownloadManager();

  private static final String DOWNLOAD_DEPENDENCY_TASK_NAME = "downloadDependencies";

  @Inject
  public CoverPlugin(ToolingModelBuilderRegistry registry) {
    this.registry = registry;

    // The download builder is registered once per plugin instance, in the constructor, while apply
    // registers a new module builder on every call.
    registry.register(downloads);
  }

  @Override
  public void apply(Project project) {

    registry.register(new ProjectModuleModelBuilder());
    downloads.configure(project);

    project
        .getTasks()
        .register(DOWNLOAD_DEPENDENCY_TASK_NAME, com.zalviren.cover.buildsystem.gradle.plugin.DownloadTask.class);

    JacocoManager.configure(project);
  }
}
