/*
 * String keys Cover uses when reading a Maven project: the build system name, plugin artifact ids,
 * POM property names and plugin configuration element names. All members are public static final
 * Strings on a final class whose only constructor is private, so the values are reached statically
 * and the class is never instantiated.
 */
package com.zalviren.cover.buildsystem.maven.internal;

/**
 * Holds Maven specific constants.
 */
public final class MavenConstants {

    public static final String MAVEN_BUILD_SYSTEM_NAME = "maven";

    public static final String VERSION_CONTEXT_NAME = "versionProperties";
    public static final String VERSION_CONTEXT_PROPERTY = "version";

    public static final String PROJECT_ENCODING_PROPERTY_NAME = "project.build.sourceEncoding";

    public static final String JACOCO_PLUGIN_ARTEFACT_NAME = "jacoco-maven-plugin";
    public static final String SUREFIRE_PLUGIN_ARTEFACT_NAME = "maven-surefire-plugin";

    // These are all properties to do with the plugins configuration that are needed by Cover
    public static final String JACOCO_DEST_FILE_KEY = "destFile";
    public static final String JACOCO_FORMATS_CONFIG_KEY = "formats";
    public static final String JACOCO_FORMATS_FORMAT_CONFIG_KEY = "format";
    public static final String JACOCO_OUTPUT_DIRECTORY_CONFIG_KEY = "outputDirectory";
    /**
     * Unlike its neighbours, which are configuration element names, this key is in dotted user
     * property form, the form used in POM properties or on the command line.
     */
    public static final String JACOCO_SKIP_CONFIG_KEY = "jacoco.skip";

    public static final String JUNIT_REPORT_DIRECTORY_CONFIG_KEY = "reportsDirectory";

    public static final String COMPILER_PLUGIN_ARTEFACT_NAME = "maven-compiler-plugin";

    /**
     * Compiler settings come in two spellings: dotted user properties set in the POM properties
     * section, and the matching element names in the compiler plugin configuration below, each
     * with test-specific variants for release, target and source.
     */
    public static final String COMPILER_TEST_RELEASE_PROPERTY = "maven.compiler.testRelease";
    public static final String COMPILER_TEST_TARGET_PROPERTY = "maven.compiler.testTarget";
    public static final String COMPILER_TEST_SOURCE_PROPERTY = "maven.compiler.testSource";
    public static final String COMPILER_RELEASE_PROPERTY = "maven.compiler.release";
    public static final String COMPILER_TARGET_PROPERTY = "maven.compiler.target";
    public static final String COMPILER_SOURCE_PROPERTY = "maven.compiler.source";

    public static final String COMPILER_TEST_RELEASE_CONFIG_KEY = "testRelease";
    public static final String COMPILER_TEST_TARGET_CONFIG_KEY = "testTarget";
    public static final String COMPILER_TEST_SOURCE_CONFIG_KEY = "testSource";
    public static final String COMPILER_RELEASE_CONFIG_KEY = "release";
    public static final String COMPILER_TARGET_CONFIG_KEY = "target";
    public static final String COMPILER_SOURCE_CONFIG_KEY = "source";


    private MavenConstants() {
        //Do not instantiate
    }
}
