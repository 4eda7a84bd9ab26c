package com.zalviren.cover.commons.dependency;

/**
 * Represents a specific context within a Build which these particular dependencies are available for.
 */
public enum BuildContext {
    /**
     * Arguments are the Maven scope then the Gradle configuration, so TEST maps to Maven "test"
     * and Gradle "testImplementation".
     */
    PRODUCTION("compile", "implementation"), TEST("test", "testImplementation");

    private String mavenScope;
    private String gradleImplementation;

    BuildContext(final String mavenScope, final String gradleImplementation) {
        this.mavenScope = mavenScope;
        this.gradleImplementation = gradleImplementation;
    }

    /**
     * @return
     *       The name of the maven scope for this build context
     */
    public String getMavenScope() {
        return mavenScope;
    }

    /**
     * @return
     *       The name of the gradle implementation type for this build context
     */
    public String getGradleImplementation() {
        return gradleImplementation;
    }
}
