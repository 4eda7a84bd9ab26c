package com.zalviren.cover.buildsystem.gradle.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.buildsystem.model.Download;
import com.zalviren.cover.buildsystem.model.DownloadDependencyMessage;
import com.zalviren.cover.buildsystem.model.PrintedMessages;
import com.zalviren.cover.buildsystem.model.ProjectModule;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.tasks.testing.junitplatform.JUnitPlatformTestFramework;
import org.gradle.api.tasks.testing.Test;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.testing.jacoco.plugins.JacocoTaskExtension;
import org.gradle.tooling.provider.model.ToolingModelBuilderRegistry;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applies the plugin by its id to projects made in process by the Gradle API jar's ProjectBuilder.
 * ProjectBuilder cannot evaluate a project (that needs a Gradle distribution), so the plugin's
 * afterEvaluate work is fired through the project's evaluation broadcaster.
 */
class GradlePluginIT {

  @TempDir Path dir;

  @org.junit.jupiter.api.Test
  void registersItsTasksAndJacocoWiringAndAnswersTheModuleModel() {
    Project root = ProjectBuilder.builder().withProjectDir(dir.toFile()).withName("app").build();
    Project sub = ProjectBuilder.builder().withParent(root).withName("core")
        .withProjectDir(dir.resolve("core").toFile()).build();
    sub.getPluginManager().apply("java");
    sub.getPluginManager().apply("com.zalviren.cover");
    sub.getExtensions().getExtraProperties().set("mergeCoverage", "true");
    sub.getExtensions().getExtraProperties().set("includeGroup", "fast,slow");
    Test test = (Test) sub.getTasks().getByName("test");
    test.useJUnitPlatform();

    ProjectInternal project = (ProjectInternal) sub;
    project.getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());

    assertTrue(sub.getTasks().getNames().containsAll(List.of("downloadDependencies", "jacocoTestReport",
        "jacocoTestReportDeletePrevious", "jacocoTestReportPrepareEmptyExec", "testMoveTestXMLBack",
        "testMoveBackJacocoExec", "testDeletePreviousExecFiles")), sub.getTasks().getNames().toString());
    assertEquals("tag_test.exec",
        test.getExtensions().getByType(JacocoTaskExtension.class).getDestinationFile().getName());
    assertEquals(Set.of("fast", "slow"),
        ((JUnitPlatformTestFramework) test.getTestFramework()).getOptions().getIncludeTags());

    ProjectModule module = (ProjectModule) model(sub, ProjectModule.class.getName());
    assertEquals("gradle", module.getName());
    ProjectModule core = module.getSubModules().get(0);
    assertEquals("core", core.getFullModuleName());
    assertEquals(List.of(dir.resolve("core/src/main/java").toFile()), core.getProductionSources());
    assertEquals(dir.resolve("core/build/classes/java/main").toFile(), core.getProductionClasses());
  }

  @org.junit.jupiter.api.Test
  void answersTheDownloadModelAndTheDownloadTaskPrintsItsMessage() throws Exception {
    Path repository = Files.createDirectories(dir.resolve("repo"));
    File artifact = Files.createFile(repository.resolve("lib-1.0.jar")).toFile();
    Project project = ProjectBuilder.builder().withProjectDir(dir.resolve("app").toFile()).build();
    project.getRepositories().flatDir(r -> r.dirs(repository.toFile()));
    project.getExtensions().getExtraProperties().set("__diffblue__Download__groupId", "g");
    project.getExtensions().getExtraProperties().set("__diffblue__Download__artifactId", "lib");
    project.getExtensions().getExtraProperties().set("__diffblue__Download__version", "1.0");
    project.getPluginManager().apply("com.zalviren.cover");

    assertEquals(artifact, ((Download) model(project, Download.class.getName())).getFile());

    Project other = ProjectBuilder.builder().withProjectDir(dir.resolve("other").toFile()).build();
    other.getRepositories().flatDir(r -> r.dirs(repository.toFile()));
    other.getPluginManager().apply("com.zalviren.cover");
    DownloadTask task = (DownloadTask) other.getTasks().getByName("downloadDependencies");
    task.setGroupId("g");
    task.setArtifactId("lib");
    task.setVersion("1.0");
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true));
    try {
      task.getActions().forEach(action -> action.execute(task));
    } finally {
      System.setOut(out);
    }
    DownloadDependencyMessage message = (DownloadDependencyMessage)
        PrintedMessages.readBack(printed.toString()).get(0);
    assertEquals(artifact, message.getDependencyLocation());
    assertEquals("g:lib:1.0", message.getGroupId() + ":" + message.getArtifactId() + ":" + message.getVersion());
  }

  private static Object model(Project project, String name) {
    ToolingModelBuilderRegistry registry =
        ((ProjectInternal) project).getServices().get(ToolingModelBuilderRegistry.class);
    return registry.getBuilder(name).buildAll(name, project);
  }
}
