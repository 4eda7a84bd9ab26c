/*
 * Build listener that reports task lifecycle and project structure as serialized messages. Each
 * task produces a STARTED event before it runs and a SUCCESS, SKIPPED or ERROR event afterwards.
 * Once the top-level build's task graph is ready, the root project's module model is sent. Every
 * message passes through Utils.writeMessage with the warn logger, preceded by an info line naming
 * its type. Callers share one lazily created instance.
 */
package com.zalviren.cover.buildsystem.gradle.plugin;

import com.zalviren.cover.buildsystem.model.DefaultEventMessage;
import com.zalviren.cover.buildsystem.model.DefaultProjectModuleMessage;
import com.zalviren.cover.buildsystem.model.EventMessage;
import com.zalviren.cover.buildsystem.model.Message;
import com.zalviren.cover.buildsystem.model.ProjectModule;
import com.zalviren.cover.buildsystem.model.State;
import com.zalviren.cover.buildsystem.serialization.Utils;

import org.gradle.BuildAdapter;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionListener;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.TaskState;

public class GradleSpy extends BuildAdapter implements TaskExecutionListener {
  private static final Logger logger = Logging.getLogger(GradleSpy.class);

  private static GradleSpy instance = null;

  public static GradleSpy getInstance() {
    if (instance == null) {
      instance = new GradleSpy();
    }
    return instance;
  }

  private GradleSpy() {
    logger.lifecycle("Started Diffblue Gradle Event Listener");
  }

  @Override
  public void beforeExecute(Task task) {
    writeMessage(
        new DefaultEventMessage(
            getIdentifier(task.getProject()), task.getName(), null, State.STARTED));
  }

  @Override
  public void afterExecute(Task task, TaskState taskState) {
    State state = State.SUCCESS;
    // Skipped is checked before failure, so a skipped task reports SKIPPED even when a failure is
    // also recorded.
    if (taskState.getSkipped()) {
      state = State.SKIPPED;
    } else if (taskState.getFailure() != null) {
      state = State.ERROR;
    }

    writeMessage(
        new DefaultEventMessage(
            getIdentifier(task.getProject()),
            task.getName(),
            taskState.getFailure() == null ? null : taskState.getFailure().getCause(),
            state));
  }

  @Override
  public void projectsEvaluated(final Gradle gradle) {
    final Gradle parent = gradle.getParent();
    // Builds that have a parent, such as included builds, are ignored, so the module message comes
    // only from the top-level build.
    if (parent != null) {
      return;
    }

    gradle
        .getTaskGraph()
        .whenReady(
            taskGraph -> {
              final Project project = gradle.getRootProject();
              final DefaultProjectModuleMessage message =
                  new DefaultProjectModuleMessage(
                      (ProjectModule) new ProjectModuleModelBuilder().buildAll(ProjectModuleModelBuilder.MODEL_NAME, project));
              writeMessage(message);
            });
  }

  private static void writeMessage(Message message) {
    // The type label is used only for the info line; any message that is not an event or a
    // project-module message is logged as unknown.
    String messageType = "unknown";
    if (message instanceof EventMessage) {
      messageType = "event";
    } else if (message instanceof DefaultProjectModuleMessage) {
      messageType = "project module";
    }
    logger.info("Writing Diffblue message ({} type)", messageType);
    Utils.writeMessage(message, logger::warn);
  }

  /**
   * Turns a Gradle path into a module id: for example, ":app:core" becomes "app:core", and the
   * root path ":" becomes empty and falls back to the project name.
   */
  private static String getIdentifier(Project project) {
    String moduleName = project.getPath();
    if (moduleName.startsWith(":")) {
      moduleName = moduleName.substring(1);
    }
    if (moduleName.isEmpty()) {
      moduleName = project.getName();
    }
    return moduleName;
  }
}
