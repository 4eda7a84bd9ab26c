/*
 * Enumerates build tools, with UNKNOWN for an unidentified one; toString returns a display title,
 * and two predicates test for Maven or Gradle.
 */
package com.zalviren.cover.commons.dependency;

public enum BuildTool {
    UNKNOWN("Unidentified"),
    MAVEN("Maven"),
    GRADLE("Gradle");

    private final String title;

    BuildTool(String title) {
        this.title = title;
    }

    public boolean isGradle() {
        return this == GRADLE;
    }

    public boolean isMaven() {
        return this == MAVEN;
    }

    @Override
    public String toString() {
        return title;
    }
}
