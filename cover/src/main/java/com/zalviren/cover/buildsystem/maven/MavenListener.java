/*
 * Maven event spy that turns build events into messages written through Utils.writeMessage. Each
 * execution event that carries a mojo execution becomes one EventMessage with a state. Dependency
 * resolution results are cached by the root artifact of their graph. On SessionEnded, that cache
 * and the session feed ProjectModuleBuilder.build, and the resulting module tree is written as one
 * message. Every project seen in an event, plus its collected sub-projects, is remembered and
 * written as a ProjectInfoMessage on close. Each write passes LifecycleExecutionException together
 * with LifecycleExecutionExceptionMixin, whose getProject is marked @JsonIgnore.
 */
package com.zalviren.cover.buildsystem.maven;

import com.zalviren.cover.buildsystem.maven.internal.ProjectModuleBuilderUtils;
import com.zalviren.cover.buildsystem.model.DefaultEventMessage;
import com.zalviren.cover.buildsystem.model.DefaultProjectModuleMessage;
import com.zalviren.cover.buildsystem.model.EventMessage;
import com.zalviren.cover.buildsystem.model.ProjectInfoMessage;
import com.zalviren.cover.buildsystem.model.State;
import com.zalviren.cover.buildsystem.serialization.Utils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.lifecycle.LifecycleExecutionException;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.DependencyResolutionResult;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.artifact.Artifact;

@Named
@Singleton
public class MavenListener extends AbstractEventSpy {

    /**
     * Insertion-ordered, deduplicated set of projects met in execution events, nested collected
     * projects included; onEvent fills it and close reads it, both synchronized.
     */
    private final Set<MavenProject> allProjects = new LinkedHashSet<>();
    /**
     * Assigned in init; the SessionEnded handling reads Maven version data from it, so init must
     * run before that event.
     */
    private EventSpy.Context context;
    /**
     * Keyed by the root artifact of each resolution's dependency graph, so a later result for the
     * same artifact replaces the earlier one.
     */
    private final Map<Artifact, DependencyResolutionResult> resolvedDependencies = new LinkedHashMap<>();

    @Override
    public void init(EventSpy.Context context) throws Exception {
        super.init(context);
        this.context = context;
    }

    @Override
    public synchronized void onEvent(@Nonnull Object event) {
        if (event instanceof ExecutionEvent) {
            ExecutionEvent executionEvent = (ExecutionEvent) event;
            // Runs before the session-end check, so the SessionEnded event's own project is also
            // recorded in allProjects.
            onExecutionEvent(executionEvent);
            if (ExecutionEvent.Type.SessionEnded.equals(executionEvent.getType())) {
                // Built from whatever dependency results have arrived by the time this
                // SessionEnded event is seen.
                Utils.writeMessage(
                    new DefaultProjectModuleMessage(
                        ProjectModuleBuilder.build(executionEvent.getSession(), context, resolvedDependencies)),
                    null, LifecycleExecutionException.class, LifecycleExecutionExceptionMixin.class);
            }
        } else if (event instanceof DependencyResolutionResult) {
            DependencyResolutionResult resolutionResult = (DependencyResolutionResult) event;
            // ProjectModuleBuilder.getFor later finds this entry again by matching groupId,
            // artifactId and version against a project's artifact.
            resolvedDependencies.put(resolutionResult.getDependencyGraph().getArtifact(), resolutionResult);
        }
    }

    private void onExecutionEvent(@Nonnull ExecutionEvent event) {
        MavenProject project = event.getProject();
        String projectId = ProjectModuleBuilderUtils.computeName(project);
        MojoExecution mojoExec = event.getMojoExecution();
        EventMessage e;
        if (project != null) {
            // Breadth-first walk: the event's project first, then each project's
            // getCollectedProjects level by level, all added to the set.
            Queue<MavenProject> queue = new LinkedList<>();
            queue.add(project);
            while (!queue.isEmpty()) {
                final MavenProject p = queue.poll();
                allProjects.add(p);
                queue.addAll(p.getCollectedProjects());
            }
        }
        if (mojoExec == null) {
            // Only events carrying a mojo execution are reported
            return;
        }
        String goal = mojoExec.getGoal();
        // Start, success, skip and failure events for projects, mojos and forks map to STARTED,
        // SUCCESS, SKIPPED and ERROR, with only ERROR carrying the event's exception.
        // ProjectDiscoveryStarted also counts as STARTED, and every other type is still written,
        // as UNKNOWN.
        switch (event.getType()) {
            case ProjectDiscoveryStarted:
            case ProjectStarted:
                e = new DefaultEventMessage(projectId, goal, null, State.STARTED);
                break;
            case ProjectSucceeded:
                e = new DefaultEventMessage(projectId, goal, null, State.SUCCESS);
                break;
            case ProjectSkipped:
                e = new DefaultEventMessage(projectId, goal, null, State.SKIPPED);
                break;
            case ProjectFailed:
                e = new DefaultEventMessage(projectId, goal, event.getException(), State.ERROR);
                break;
            case MojoStarted:
                e = new DefaultEventMessage(projectId, goal, null, State.STARTED);
                break;
            case MojoSucceeded:
                e = new DefaultEventMessage(projectId, goal, null, State.SUCCESS);
                break;
            case MojoSkipped:
                e = new DefaultEventMessage(projectId, goal, null, State.SKIPPED);
                break;
            case MojoFailed:
                e = new DefaultEventMessage(projectId, goal, event.getException(), State.ERROR);
                break;
            case ForkStarted:
            case ForkedProjectStarted:
                e = new DefaultEventMessage(projectId, goal, null, State.STARTED);
                break;
            case ForkSucceeded:
            case ForkedProjectSucceeded:
                e = new DefaultEventMessage(projectId, goal, null, State.SUCCESS);
                break;
            case ForkFailed:
            case ForkedProjectFailed:
                e = new DefaultEventMessage(projectId, goal, event.getException(), State.ERROR);
                break;
            default:
                e = new DefaultEventMessage(projectId, goal, null, State.UNKNOWN);
                break;

        }
        Utils.writeMessage(e, null, LifecycleExecutionException.class, LifecycleExecutionExceptionMixin.class);
    }

    @Override
    public synchronized void close() throws Exception {
        super.close();
        // Projects with a null id are skipped; for group com.ex and artifact core the message name
        // is "com.ex:core", sent with its source roots, test source roots and base directory.
        allProjects.stream().filter(p -> p.getId() != null)
                .map(p -> new ProjectInfoMessage(p.getGroupId() + ":" + p.getArtifactId(),
                        p.getCompileSourceRoots().stream().map(File::new).collect(Collectors.toList()),
                        p.getTestCompileSourceRoots().stream().map(File::new).collect(Collectors.toList()),
                        p.getBasedir()))
                .forEach(message -> Utils
                        .writeMessage(message, null, LifecycleExecutionException.class, LifecycleExecutionExceptionMixin.class));
    }
}
