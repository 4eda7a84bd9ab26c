/*
 * Reports a Gradle build's progress as messages: each task start and finish becomes an event
 * message, and once all projects are evaluated the root project's module model becomes a
 * project-module message. All three listener callbacks route through writeMessage, which logs the
 * message kind and hands it to Utils.writeMessage, with serialization failures sent to the Gradle
 * logger's warn. Task events name their project by its path without the leading colon, falling
 * back to the project name for the root. A single shared instance comes from getInstance.
 */
package com.zalviren.cover.buildsystem.gradle.plugin;

import com.zalviren.cover.buildsystem.model.DefaultEventMessage;
import com.zalviren.cover.buildsystem.model.DefaultProjectModuleMessage;
import com.zalviren.cover.buildsystem.model.EventMessage;
import com.zalviren.cover.buildsystem.model.Message;
import com.zalviren.cover.buildsystem.model.ProjectModule;
import com.zalviren.cover.buildsystem.model.State;
import com.zalviren.cover.buildsystem.serialization.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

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
    private static final ObjectMapper mapper = Utils.createObjectMapper();
    /**
     * Created lazily by the first getInstance call and returned unchanged by every later call.
     */
    private static GradleSpy instance = null;

    // Access point
    public static GradleSpy getInstance() {
        if (instance == null) {
            instance = new GradleSpy();
        }
        return instance;
    }

    private GradleSpy() {
        // Initiate the listener
        logger.lifecycle("Started Diffblue Gradle Event Listener");
    }

    @Override
    public void beforeExecute(Task task) {
        writeMessage(new DefaultEventMessage(
                getIdentifier(task.getProject()),
                task.getName(),
                null,
                State.STARTED
        ));
    }

    @Override
    public void afterExecute(Task task, TaskState taskState) {
        // Skipped is checked before failure, so a skipped task is reported as SKIPPED even if a
        // failure is present; a task with neither is SUCCESS.
        State eventState = State.SUCCESS;
        if (taskState.getSkipped()) {
            eventState = State.SKIPPED;
        } else if (taskState.getFailure() != null) {
            eventState = State.ERROR;
        }

        writeMessage(new DefaultEventMessage(
                getIdentifier(task.getProject()),
                task.getName(),
                taskState.getFailure() == null ? null : taskState.getFailure().getCause(),
                eventState
        ));
    }

    @Override
    public void projectsEvaluated(Gradle gradle) {
        Project project = gradle.getRootProject();
        ProjectModuleModelBuilder projectModuleModelBuilder = new ProjectModuleModelBuilder();
        // Builds the model named MODEL_NAME for the root project and casts it to ProjectModule.
        ProjectModule projectModule = (ProjectModule) projectModuleModelBuilder
                .buildAll(ProjectModuleModelBuilder.MODEL_NAME, project);

        writeMessage(new DefaultProjectModuleMessage(projectModule));
    }

    private static void writeMessage(Message message) {
        // The message kind only changes the info log line; EventMessage is tested first, and any
        // other type is logged as unknown.
        String messageType = "unknown";
        if (message instanceof EventMessage) {
            messageType = "event";
        } else if (message instanceof DefaultProjectModuleMessage) {
            messageType = "project module";
        }
        logger.info("Writing Diffblue message ({} type)", messageType);
        // logger::warn fits the BiConsumer through warn(String, Throwable), so a failed
        // serialization is logged with its exception.
        Utils.writeMessage(message, logger::warn);
    }

    // Project module path without the :
    private static String getIdentifier(Project project) {
        // For example, ":app:core" becomes "app:core", while the root path ":" becomes empty and
        // is replaced by the project name.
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
