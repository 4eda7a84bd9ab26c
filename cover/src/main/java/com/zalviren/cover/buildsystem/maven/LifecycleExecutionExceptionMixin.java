package com.zalviren.cover.buildsystem.maven;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.maven.project.MavenProject;

/**
 * Extension class to filter field of {@link org.apache.maven.lifecycle.LifecycleExecutionException} that
 * should not be serialized (containing an infinite loop).
 */
abstract class LifecycleExecutionExceptionMixin {

    /**
     * Registered as a Jackson mixin so getProject is skipped when a LifecycleExecutionException is
     * serialized.
     */
    @JsonIgnore
    abstract MavenProject getProject();
}
