package com.zalviren.cover.buildsystem.maven.internal;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.maven.project.DependencyResolutionResult;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;

/**
 * An utility class for building {@link com.zalviren.cover.buildsystem.model.ProjectModule} with common utils.
 */
public final class ProjectModuleBuilderUtils {

    private ProjectModuleBuilderUtils() {
        //Do not instantiate
    }

    /**
     * Computes a list of dependency by traversing the provided resolved dependencies (including unresolved ones) and
     * retrieving the artefacts file locations.
     * @param resolvedDependencies the object encapsulating resolved project dependencies;
     *                             If the object is null then an empty list is returned
     * @return a list of dependency artefacts from the resolved dependencies which is never null.
     */
    public static List<File> computeDependencyList(@Nullable final DependencyResolutionResult resolvedDependencies) {
        // A null input yields an immutable empty list, so callers must not add to the result.
        if (resolvedDependencies == null) {
            return Collections.emptyList();
        }
        // Preorder traversal lists each node before its children, so the result follows the graph
        // from the root downwards.
        PreorderNodeListGenerator listGenerator = new PreorderNodeListGenerator();
        resolvedDependencies.getDependencyGraph().accept(listGenerator);
        // Passing true includes unresolved dependencies, whose artefact file can be null, so the
        // list may hold null entries.
        return listGenerator.getDependencies(true).stream()
                .map(Dependency::getArtifact)
                .map(Artifact::getFile)
                .collect(Collectors.toList());
    }

    /**
     * Computes a project name for a {@link MavenProject}
     * @param project a project to collect module name
     * @return the computed name in the form group_id:artefact_id, or null if the project is null
     */
    public static String computeName(@Nullable final MavenProject project) {
        if (project == null) {
            return null;
        }
        // For example "org.example" and "app" give "org.example:app". A null id is printed as
        // "null".
        return project.getGroupId() + ":" +  project.getArtifactId();
    }
}
