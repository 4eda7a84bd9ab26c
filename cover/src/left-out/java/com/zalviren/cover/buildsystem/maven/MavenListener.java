/*
 * Reports Maven build progress as JSON lines on standard output. Each execution event adds its
 * project and all nested collected projects to a shared set. If the event carries a mojo
 * execution, its type is mapped to a state and printed as an event message. On close, one
 * project-info message is printed per recorded project. Every access to the set is synchronized on
 * the set itself.
 */
package com.zalviren.cover.buildsystem.maven;

import com.zalviren.cover.buildsystem.model.DefaultEventMessage;
import com.zalviren.cover.buildsystem.model.EventMessage;
import com.zalviren.cover.buildsystem.model.Message;
import com.zalviren.cover.buildsystem.model.ProjectInfoMessage;
import com.zalviren.cover.buildsystem.model.State;
import com.zalviren.cover.buildsystem.serialization.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.lifecycle.LifecycleExecutionException;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;

@Named
@Singleton
public class MavenListener extends AbstractEventSpy {
    /**
     * Insertion-ordered and deduplicated, so close reports each project once, in first-seen order.
     */
    private final Set<MavenProject> allProjects = new LinkedHashSet<>();

    @Override
    public void onEvent(@Nonnull final Object event) {
        if (event instanceof ExecutionEvent) {
            final ExecutionEvent executionEvent = (ExecutionEvent) event;
            onExecutionEvent(executionEvent);
        }
    }

    private void onExecutionEvent(@Nonnull final ExecutionEvent event) {
        final MavenProject project = event.getProject();
        // Used as the message key when the event has no project.
        final String projectId = project == null ? "unknown" : project.getId();
        final MojoExecution mojoExec = event.getMojoExecution();
        // Breadth-first walk: each polled project is recorded and then its collected projects are
        // queued. An event on an aggregator therefore registers its whole module tree.
        if(project != null){
            Queue<MavenProject> queue = new LinkedList<MavenProject>();
            queue.add(project);
            while (!queue.isEmpty()) {
                MavenProject p = queue.poll();
                synchronized (allProjects) {
                    allProjects.add(p);
                }
                queue.addAll(p.getCollectedProjects());
            }
        }

        // Events without a mojo execution only register projects and print nothing. The project
        // and fork cases below therefore produce output only when a mojo execution is attached.
        if (null == mojoExec) {
            return;
        }
        final String goal = mojoExec.getGoal();

        final EventMessage e;
        // Only failure types pass the event's exception along. For example, MojoFailed yields
        // ERROR with that exception, while MojoSkipped yields SKIPPED with null. Any type not
        // listed maps to UNKNOWN.
        switch (event.getType()) {
        case ProjectDiscoveryStarted:
        case ProjectStarted:
        case MojoStarted:
        case ForkStarted:
        case ForkedProjectStarted:
            e = new DefaultEventMessage(projectId, goal, null, State.STARTED);
            break;
        case ProjectSucceeded:
        case MojoSucceeded:
        case ForkSucceeded:
        case ForkedProjectSucceeded:
            e = new DefaultEventMessage(projectId, goal, null, State.SUCCESS);
            break;
        case ProjectSkipped:
        case MojoSkipped:
            e = new DefaultEventMessage(projectId, goal, null, State.SKIPPED);
            break;
        case ProjectFailed:
        case MojoFailed:
        case ForkFailed:
        case ForkedProjectFailed:
            e = new DefaultEventMessage(projectId, goal, event.getException(), State.ERROR);
            break;
        default:
            e = new DefaultEventMessage(projectId, goal, null, State.UNKNOWN);
            break;
        }
        printMessage(e);
    }

    @Override
    public void close() throws Exception {
        super.close();
        synchronized (allProjects) {
            // Projects with a null id are dropped. Each remaining project is keyed as
            // groupId:artifactId, and its compile and test source root strings become File
            // objects.
            allProjects.stream()
                .filter(p-> p.getId() != null)
                .map(p -> new ProjectInfoMessage(p.getGroupId() + ":" + p.getArtifactId(),
                        (List) p.getCompileSourceRoots().stream().map(File::new).collect(Collectors.toList()),
                        (List) p.getTestCompileSourceRoots().stream().map(File::new).collect(Collectors.toList()),
                        p.getBasedir()))
                .forEach(this::printMessage);
        }
    }

    /**
     * Each message becomes one stdout line: a fixed prefix followed by the JSON. A new mapper is
     * built on every call.
     */
    private void printMessage(Message message) {
        final ObjectMapper mapper = getMessageMapper();

        try {
            System.out.println("[DIFFBLUE]" + mapper.writeValueAsString(message));
        } catch (JsonProcessingException e) {
            // serialization failures are silently ignored
        }
    }

    private ObjectMapper getMessageMapper() {
        final ObjectMapper objectMapper = Utils.createObjectMapper();
        // Lets lifecycle exceptions attached to ERROR messages serialize through the mix-in's
        // rules.
        objectMapper.addMixIn(LifecycleExecutionException.class, LifecycleExecutionExceptionMixin.class);
        return objectMapper;
    }

}
