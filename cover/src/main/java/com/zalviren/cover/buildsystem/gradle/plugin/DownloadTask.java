/*
 * Gradle task that downloads one artifact whose coordinates are given as the --groupId,
 * --artifactId and --version options. It resolves the artifact through a download configuration
 * and task, reusing them if DownloadManager already created them and registering them by name
 * otherwise. The action replaces any dependency already declared on the configuration with the
 * requested coordinates and resolves the single file. It then writes that file together with the
 * coordinates as a serialized message through the info logger.
 */
package com.zalviren.cover.buildsystem.gradle.plugin;

import com.zalviren.cover.buildsystem.model.DefaultDownloadDependencyMessage;
import com.zalviren.cover.buildsystem.model.Message;
import com.zalviren.cover.buildsystem.serialization.Utils;

import java.io.File;

import javax.annotation.Nonnull;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.UnknownConfigurationException;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.options.Option;

public class DownloadTask extends DefaultTask {
    private static final Logger logger = Logging.getLogger(DownloadTask.class);

    private String groupId;
    private String artifactId;
    private String version;

    @Input
    public String getGroupId() {
        return groupId;
    }

    @Option(option = "groupId", description = "The groupId to download")
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Input
    public String getArtifactId() {
        return artifactId;
    }

    @Option(option = "artifactId", description = "The artifactId to download")
    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    @Input
    public String getVersion() {
        return version;
    }

    @Option(option = "version", description = "The version to download")
    public void setVersion(String version) {
        this.version = version;
    }

    @TaskAction
    void downloadDependencies() {
        final Project project = getProject();

        final Configuration configuration = getOrCreateDownloadConfiguration(project);
        // Locking is turned off and transitive dependencies are excluded so that only the
        // requested artifact is resolved, which getSingleFile below requires.
        configuration.getResolutionStrategy().deactivateDependencyLocking();
        configuration.setTransitive(false);

        final Task downloadTask = getOrRegisterDownloadTask(project);
        downloadTask.dependsOn(configuration);

        final DependencyHandler dependencies = project.getDependencies();
        // Clearing first drops coordinates added by DownloadManager.configure or by an earlier
        // run, so the configuration holds exactly one dependency; without this step getSingleFile
        // could see two files and throw.
        configuration.getDependencies().clear();
        // An option that was not given is formatted as the text null; for example, a missing
        // version yields group:artifact:null.
        dependencies.add(
                "__diffblue__Download", String.format("%s:%s:%s", groupId, artifactId, version));

        File singleFile = configuration.getSingleFile();
        Message message = new DefaultDownloadDependencyMessage(
                singleFile,
                this.groupId,
                this.artifactId,
                this.version
        );
        Utils.writeMessage(message, logger::info);
    }

    @Nonnull
    private static Configuration getOrCreateDownloadConfiguration(Project project) {
        final ConfigurationContainer configurations = project.getConfigurations();
        // Looking up the configuration first, and registering only on
        // UnknownConfigurationException, avoids registering the same name a second time when
        // DownloadManager already created it.
        try {
            return configurations.getByName("__diffblue__Download");
        } catch (final UnknownConfigurationException exception) {
            return configurations.register("__diffblue__Download").get();
        }
    }

    @Nonnull
    private static Task getOrRegisterDownloadTask(Project project) {
        // Same get-or-register pattern, applied to the task with that name.
        try {
            return project.getTasks().getByName("__diffblue__Download");
        } catch (final UnknownTaskException exception) {
            return project.getTasks().register("__diffblue__Download").get();
        }
    }
}
