/*
 * Turns a Maven session into a ProjectModule tree that describes each module's build: classpath,
 * JaCoCo report and exec locations and formats, Surefire report directory, source and class
 * directories, Java compliance level and plugins. build runs realBuild on every session project,
 * pairing it with its cached dependency resolution result through getFor. realBuild leaves
 * placeholder sub-modules that hold only the names from the pom's module list. treeify then
 * replaces those placeholders with the real builders, matching each name against its parent's
 * location, starting from the top-level project's base directory. Plugin settings come from build
 * plugins and plugin management, in both executions and plugin-level configuration.
 */
package com.zalviren.cover.buildsystem.maven;

import com.zalviren.cover.buildsystem.maven.internal.ProjectModuleBuilderUtils;
import com.zalviren.cover.buildsystem.model.DefaultPlugin;
import com.zalviren.cover.buildsystem.model.DefaultProjectModuleBuilder;
import com.zalviren.cover.buildsystem.model.ProjectModule;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Build;
import org.apache.maven.model.ConfigurationContainer;
import org.apache.maven.model.Plugin;
import org.apache.maven.project.DependencyResolutionResult;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.eclipse.aether.artifact.Artifact;

public class ProjectModuleBuilder {
    private static final String JACOCO_XML_FILE_NAME = "jacoco.xml";
    /**
     * Relative to the build directory; with JACOCO_XML_FILE_NAME and a build directory of "target"
     * this gives target/site/jacoco/jacoco.xml.
     */
    private static final Path DEFAULT_JACOCO_REPORT_PATH = Paths.get("site/jacoco");
    /**
     * Resolved under the base directory and build directory when Surefire sets no
     * reportsDirectory, e.g. /p/target/surefire-reports.
     */
    private static final Path SUREFIRE_DEFAULT_REPORTS_DIRECTORY = Paths.get("surefire-reports");

    /**
     * Collectors.toMap throws IllegalStateException if two modules share a name or two share a
     * base directory, so both must be unique across the session.
     */
    static ProjectModule build(MavenSession session, EventSpy.Context context,
            Map<Artifact, DependencyResolutionResult> resolvedDependencies) {
        // Retrieve all modules for the current session
        Map<String, DefaultProjectModuleBuilder> modules = session.getAllProjects().stream()
                .map(submodule -> realBuild(submodule, context, getFor(submodule, resolvedDependencies)))
                .collect(Collectors.toMap(DefaultProjectModuleBuilder::getName, Function.identity()));

        // Treeify
        Map<Path, DefaultProjectModuleBuilder> modulesByLocation = modules.values().stream()
                .collect(Collectors.toMap(module -> module.getLocation().toPath(), Function.identity()));

        // The root project is always the one located at the same location maven was executed
        Path rootLocation = session.getTopLevelProject().getBasedir().toPath();
        // Plain Path equality against base directories, so the root is found only when the paths
        // have the same form.
        DefaultProjectModuleBuilder rootBuilder = modulesByLocation.get(rootLocation);

        // Checked only with assertions enabled; otherwise a missing root makes treeify fail with a
        // NullPointerException on getSubModules.
        assert rootBuilder != null : String.format("Expected the root project to be located at: %s", rootLocation);
        treeify(modulesByLocation, rootBuilder, rootLocation);
        return rootBuilder.build();
    }

    /**
     * Linear scan of the cached results in insertion order; the first graph root whose artifactId,
     * groupId and version equal the project's artifact wins, and null is returned when none match.
     */
    @Nullable
    private static DependencyResolutionResult getFor(MavenProject project,
            Map<Artifact, DependencyResolutionResult> resolvedDependencies) {
        org.apache.maven.artifact.Artifact projectArtifact = project.getArtifact();
        Optional<Artifact> optionalArtifact = resolvedDependencies.values().stream()
                .map(resolved -> resolved.getDependencyGraph().getArtifact())
                .filter(a -> a.getArtifactId().equals(projectArtifact.getArtifactId())).filter(
                        a -> a.getGroupId().equals(projectArtifact.getGroupId()))
                .filter(a -> a.getVersion().equals(projectArtifact.getVersion())).findFirst();
        return optionalArtifact.map(resolvedDependencies::get).orElse(null);
    }

    /**
     * Recursive depth-first pass; a parent at /work/app with module "core" looks up
     * /work/app/core, and "../lib" normalizes to /work/lib. Replacement uses set on the list from
     * getSubModules, so it only takes effect if that is the builder's own mutable list.
     */
    private static void treeify(Map<Path, DefaultProjectModuleBuilder> modulesByLocation,
            DefaultProjectModuleBuilder builder, Path location) {
        List<DefaultProjectModuleBuilder> modules = builder.getSubModules();
        for (int i = 0; i < modules.size(); i++) {
            Path moduleLocation = location.resolve(modules.get(i).getName()).normalize();
            DefaultProjectModuleBuilder moduleBuilder = modulesByLocation.get(moduleLocation);

            // Checked only with assertions enabled; without them a null builder reaches the
            // recursive call and fails there.
            assert moduleBuilder != null : "Expected to find parsed module representing " + moduleLocation;

            modules.set(i, moduleBuilder);
            treeify(modulesByLocation, moduleBuilder, moduleLocation);
        }
    }

    private static DefaultProjectModuleBuilder realBuild(MavenProject project, EventSpy.Context context,
            @Nullable DependencyResolutionResult resolvedDependencies) {
        DefaultProjectModuleBuilder projectModuleBuilder = new DefaultProjectModuleBuilder();
        Properties projectProperties = project.getProperties();

        // The parent name is computed from getParent, which is null for a project with no parent.
        projectModuleBuilder
                .setFullName(ProjectModuleBuilderUtils.computeName(project))
                .setParent(ProjectModuleBuilderUtils.computeName(project.getParent()))
                .setLocation(project.getBasedir())
                .setEncoding(projectProperties.getProperty("project.build.sourceEncoding"));

        describeContext(projectModuleBuilder, context);
        // resolvedDependencies is null when getFor found no matching result.
        describeTestClasspath(projectModuleBuilder, project, resolvedDependencies);
        describeBuild(projectModuleBuilder, project);
        describePlugins(projectModuleBuilder, project);
        describeJavaComplianceLevel(projectModuleBuilder, project);

        // Placeholder sub-modules holding only the name, replaced by the real builders in treeify
        projectModuleBuilder.setSubModules(project.getModules().stream()
                .map(module -> new DefaultProjectModuleBuilder().setFullName(module)).collect(Collectors.toList()));
        return projectModuleBuilder;
    }

    private static void describeTestClasspath(DefaultProjectModuleBuilder projectModuleBuilder, MavenProject project,
            @Nullable DependencyResolutionResult resolvedDependencies) {
        List<File> testClasspath = new ArrayList<>();
        // The output directory comes first, so the project's own classes precede its dependencies.
        testClasspath.add(new File(project.getBuild().getOutputDirectory()));
        testClasspath.addAll(ProjectModuleBuilderUtils.computeDependencyList(resolvedDependencies));
        // Drops null entries from the dependency list before storing the classpath.
        testClasspath.removeIf(Objects::isNull);
        projectModuleBuilder.setRuntimeClasspath(testClasspath);
    }

    /**
     * The build system name is always "maven"; the version is set only when the context data holds
     * a Properties under "versionProperties", and is otherwise left unset.
     */
    private static void describeContext(DefaultProjectModuleBuilder projectModuleBuilder, EventSpy.Context context) {
        // Add the Maven version
        projectModuleBuilder.setBuildSystemName("maven");
        Map<String, Object> data = context.getData();
        if (data == null) {
            return;
        }
        Object versionProperties = data.get("versionProperties");
        if (versionProperties instanceof Properties) {
            projectModuleBuilder.setBuildSystemVersion(((Properties) versionProperties).getProperty("version", null));
        }
    }

    @SuppressWarnings("checkstyle:MethodLength")
    private static void describeBuild(DefaultProjectModuleBuilder projectModuleBuilder, MavenProject project) {
        Build build = project.getBuild();

        // Null when no plugin key contains jacoco-maven-plugin, and empty when the plugin exists
        // without outputDirectory; both cases take the default path.
        List<String> jacocoOutputDirectory = findPluginConfigValue(build, "jacoco-maven-plugin", "outputDirectory");
        List<String> jacocoPaths;

        if (jacocoOutputDirectory == null || jacocoOutputDirectory.isEmpty()) {
            // Defaults is `target/site/jacoco/`
            jacocoPaths = Collections.singletonList(Paths
                    .get(build.getDirectory())
                    .resolve(DEFAULT_JACOCO_REPORT_PATH)
                    .resolve(JACOCO_XML_FILE_NAME)
                    .toString());
        } else {
            // Relative entries resolve against the base directory, then jacoco.xml is appended
            // unless the last path element already is it. With base /p, "reports/jacoco" becomes
            // /p/reports/jacoco/jacoco.xml, while "/abs/jacoco.xml" stays as is. Path.endsWith
            // compares whole elements, so "myjacoco.xml" still gets jacoco.xml appended.
            jacocoPaths = jacocoOutputDirectory.stream()
                    .map(Paths::get)
                    .map(p -> {
                        if (p.isAbsolute()) {
                            return p;
                        }
                        return project.getBasedir().toPath().resolve(p);
                    })
                    .map(p -> {
                        // Hard-coded file name to search for
                        if (p.getFileName().endsWith(JACOCO_XML_FILE_NAME)) {
                            return p;
                        }
                        return p.resolve(JACOCO_XML_FILE_NAME);
                    })
                    .map(Path::toString)
                    .collect(Collectors.toList());
        }
        projectModuleBuilder.setJacocoReportDirectories(jacocoPaths);

        // Formats may be given as direct text or as <format> children of <formats>, hence the
        // expected child name.
        List<String> jacocoFormats = findPluginConfigValue(build, "jacoco-maven-plugin", "formats", "format");
        // No value gives ["xml"], a single value "xml, html" becomes ["xml", "html"], and several
        // values are kept as found.
        if (jacocoFormats == null || jacocoFormats.isEmpty()) {
            projectModuleBuilder.setJacocoFormats(Collections.singletonList("xml"));
        } else if (jacocoFormats.size() == 1) {
            // Special case when only one format is mentioned, we might have multiple values separated by `,`
            List<String> formats = Arrays.stream(jacocoFormats.get(0).split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
            projectModuleBuilder.setJacocoFormats(formats);
        } else {
            projectModuleBuilder.setJacocoFormats(jacocoFormats);
        }

        Optional<String> isJacocoSkipped = findProjectProperty("jacoco.skip", project.getProperties());
        // findProjectProperty never returns null; Boolean.parseBoolean yields true only for "true"
        // in any case, so any other text means not skipped.
        if (isJacocoSkipped == null || !isJacocoSkipped.isPresent()) {
            projectModuleBuilder.setIsJacocoSkipped(false);
        } else {
            projectModuleBuilder.setIsJacocoSkipped(Boolean.parseBoolean(isJacocoSkipped.get().trim()));
        }

        // Insertion order puts the destFile property first, then plugin destFile values, then the
        // default; duplicates are dropped. The default with base /p and build directory target is
        // /p/target/jacoco.exec, and an absolute build directory is used unchanged.
        Set<String> jacocoDestFiles = new LinkedHashSet<>();
        findProjectProperty("destFile", project.getProperties()).ifPresent(jacocoDestFiles::add);
        List<String> pluginConfigValue = findPluginConfigValue(build, "jacoco-maven-plugin", "destFile");
        if (pluginConfigValue != null) {
            jacocoDestFiles.addAll(pluginConfigValue);
        }
        jacocoDestFiles.add(project.getBasedir().toPath().resolve(project.getBuild().getDirectory()).resolve(
                "jacoco.exec").toString());
        // Defaults Jacoco destFile is target/jacoco.exec, this can be changed via the plain-old property "destFile" like any other Jacoco property
        projectModuleBuilder.setJacocoDestFile(new ArrayList<>(jacocoDestFiles));

        Optional<String> junitOutputDirectory = findFirstPluginConfigValue(build, "maven-surefire-plugin",
                "reportsDirectory");
        // Null when Surefire is absent and empty when it has no reportsDirectory; both use the
        // default directory.
        if (junitOutputDirectory == null || !junitOutputDirectory.isPresent()) {
            // defaults is `target/surefire-reports/`
            Path surefireReportsDirectory = project.getBasedir().toPath()
                    .resolve(project.getBuild().getDirectory())
                    .resolve(SUREFIRE_DEFAULT_REPORTS_DIRECTORY);
            projectModuleBuilder.setJunitReportDirectories(
                    Collections.singletonList(surefireReportsDirectory.toString()));
        } else {
            // A relative directory resolves against the base directory; since the Optional is
            // present here, orElse(null) is not reached.
            projectModuleBuilder.setJunitReportDirectories(junitOutputDirectory
                    .map(d -> {
                        if (Paths.get(d).isAbsolute()) {
                            return d;
                        }
                        return project.getBasedir().toPath().resolve(d).toString();
                    })
                    .map(Collections::singletonList)
                    .orElse(null));
        }

        projectModuleBuilder
                .setProductionSourceDirectories(Collections.singletonList(new File(build.getSourceDirectory())));
        projectModuleBuilder
                .setTestSourceDirectories(Collections.singletonList(new File(build.getTestSourceDirectory())));
        // Falls back to target/classes under the base directory only when no output directory is
        // set; test classes follow the same pattern.
        if (build.getOutputDirectory() != null) {
            projectModuleBuilder.setProductionClasses(new File(build.getOutputDirectory()));
        } else {
            // Typical location when the property is not explicitly set
            projectModuleBuilder
                .setProductionClasses(project.getBasedir().toPath().resolve("target/classes").toFile());
        }
        if (build.getTestOutputDirectory() != null) {
            projectModuleBuilder.setTestClasses(new File(build.getTestOutputDirectory()));
        } else {
            // Typical location when the property is not explicitly set
            projectModuleBuilder.setTestClasses(
                    project.getBasedir().toPath().resolve("target/test-classes").toFile());
        }
        // An absolute build directory is kept by resolve; a relative one lands under the base
        // directory.
        projectModuleBuilder.setBuildDirectory(
                project.getBasedir().toPath().resolve(project.getBuild().getDirectory()).toFile());
    }

    private static void describeJavaComplianceLevel(DefaultProjectModuleBuilder projectModuleBuilder,
            MavenProject project) {
        Build build = project.getBuild();
        Properties projectProperties = project.getProperties();
        String complianceLevel;
        // List order is priority: the first present value wins. If maven.compiler.testTarget is
        // "11" and maven.compiler.source is "8", the result is "11". Plugin lookups return null
        // when the compiler plugin is absent, so nulls are filtered before emptiness; with nothing
        // found the level is null.
        List<Optional<String>> complianceLevels = new LinkedList<>();
        // Maven compatibility level for tests is <testRelease> above <testTarget> above <testSource>
        // If not present we follow same order as maven compatibility above
        // No specific order for release and target of maven compatibility
        complianceLevels.add(findFirstPluginConfigValue(build, "maven-compiler-plugin", "testRelease"));
        complianceLevels.add(findProjectProperty("maven.compiler.testRelease", projectProperties));
        complianceLevels.add(findFirstPluginConfigValue(build, "maven-compiler-plugin", "testTarget"));
        complianceLevels.add(findProjectProperty("maven.compiler.testTarget", projectProperties));
        complianceLevels.add(findFirstPluginConfigValue(build, "maven-compiler-plugin", "testSource"));
        complianceLevels.add(findProjectProperty("maven.compiler.testSource", projectProperties));
        //Production release
        complianceLevels.add(findFirstPluginConfigValue(build, "maven-compiler-plugin", "release"));
        complianceLevels.add(findProjectProperty("maven.compiler.release", projectProperties));
        complianceLevels.add(findFirstPluginConfigValue(build, "maven-compiler-plugin", "target"));
        complianceLevels.add(findProjectProperty("maven.compiler.target", projectProperties));
        complianceLevels.add(findFirstPluginConfigValue(build, "maven-compiler-plugin", "source"));
        complianceLevels.add(findProjectProperty("maven.compiler.source", projectProperties));
        complianceLevel = complianceLevels.stream()
                .filter(Objects::nonNull)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElse(null);

        projectModuleBuilder.setJavaComplianceLevel(complianceLevel);
    }

    /**
     * Never returns null; a missing key gives an empty Optional.
     */
    private static Optional<String> findProjectProperty(String key, Properties projectProperties) {
        return Optional.ofNullable(projectProperties.getProperty(key));
    }

    /**
     * Three outcomes: null when no plugin matches, an empty Optional when the plugin exists but
     * has no such key, otherwise the first value in search order.
     */
    @Nullable
    private static Optional<String> findFirstPluginConfigValue(Build build, String pluginNameContains,
            String configurationKey) {
        List<String> pluginConfigValue = findPluginConfigValue(build, pluginNameContains, configurationKey);
        if (pluginConfigValue == null) {
            return null;
        }
        return pluginConfigValue.stream().findFirst();
    }

    @Nullable
    private static List<String> findPluginConfigValue(Build build, String pluginNameContains,
            String configurationKey) {
        return findPluginConfigValue(build, pluginNameContains, configurationKey, null);
    }

    /**
     * A plugin matches when its map key contains the given text. Values from executions come
     * before plugin-level ones, and build plugins before plugin management. Only direct children
     * of a configuration named configurationKey are read. A matching plugin with no such entry
     * yields an empty list, not null.
     */
    @Nullable
    private static List<String> findPluginConfigValue(Build build, String pluginNameContains,
            String configurationKey, @Nullable String expectedChildName) {

        List<Plugin> plugins = Stream.concat(
                build.getPluginsAsMap().entrySet().stream(),
                build.getPluginManagement().getPluginsAsMap().entrySet().stream())
                .filter(entry -> entry.getKey().contains(pluginNameContains))
                .map(Map.Entry::getValue)
                .filter(Objects::nonNull) // Just in case
                .collect(Collectors.toList());

        if (plugins.isEmpty()) {
            return null; // The plugin does not exist
        }

        return Stream.concat(
                // Search for config value in all executions
                plugins.stream().map(Plugin::getExecutions).flatMap(Collection::stream)
                        .map(ConfigurationContainer::getConfiguration),
                // Search for config value in all plugins
                plugins.stream().map(ConfigurationContainer::getConfiguration))
                .filter(Objects::nonNull) // In case of empty configurationContainer
                .filter(entry -> entry instanceof Xpp3Dom)
                .map(entry -> (Xpp3Dom) entry)
                .flatMap(dom -> Arrays.stream(dom.getChildren()))
                .filter(dom -> dom.getName().equals(configurationKey))
                .flatMap(dom -> extractConfigValues(dom, expectedChildName))
                .collect(Collectors.toList());
    }

    /**
     * Trimmed non-blank text gives one value. Otherwise, when there are children and a name is
     * expected, it yields the untrimmed, non-null values of children with that name.
     * <formats><format>xml</format><format>html</format></formats> with "format" yields xml, html.
     * Any other case yields nothing.
     */
    @VisibleForTesting
    static Stream<String> extractConfigValues(Xpp3Dom dom, @Nullable String expectedChildName) {
        String value = dom.getValue();
        if (value != null && !value.trim().isEmpty()) {
            return Stream.of(value.trim());
        } else if (dom.getChildCount() > 0 && expectedChildName != null) {
            return Arrays.stream(dom.getChildren())
                    .filter(child -> child.getName().equals(expectedChildName))
                    .map(Xpp3Dom::getValue)
                    .filter(Objects::nonNull);
        }
        return Stream.empty();
    }

    /**
     * Reads only the plugins of the model's build, not plugin management, and passes null as the
     * last DefaultPlugin argument.
     */
    private static void describePlugins(DefaultProjectModuleBuilder projectModuleBuilder, MavenProject project) {
        projectModuleBuilder
                .setActivePlugins(project.getModel()
                        .getBuild()
                        .getPlugins()
                        .stream()
                        .map(mavenPlugin -> new DefaultPlugin(mavenPlugin.getGroupId(), mavenPlugin.getArtifactId(),
                                mavenPlugin.getVersion(),
                                null))
                        .collect(Collectors.toList()));
    }
}
