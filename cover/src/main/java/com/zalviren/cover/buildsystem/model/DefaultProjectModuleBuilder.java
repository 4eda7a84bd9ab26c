/*
 * Collects the settings of one build module through chainable setters and turns them into a
 * DefaultProjectModule with build(). Each setter stores its argument as given and returns the same
 * builder, so calls can be chained in any order and a later call overwrites an earlier one.
 * Sub-modules are held as further builders, so build() walks down the tree and builds every child
 * before the parent module is created. copy() gives a second builder whose list fields are mostly
 * fresh LinkedLists, while maps, files, strings and child builders are shared with the source.
 */
package com.zalviren.cover.buildsystem.model;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class DefaultProjectModuleBuilder {
    @Nullable
    private List<String> junitReportDirectories;
    @Nullable
    private List<String> jacocoReportDirectories;
    @Nullable
    private List<String> jacocoDestFile;
    @Nullable
    private List<String> jacocoFormats;
    /**
     * A primitive, so a builder that never calls setIsJacocoSkipped carries false into copy() and
     * build().
     */
    private boolean isJacocoSkipped;
    @Nullable
    private List<File> runtimeClasspath;
    @Nullable
    private String javaComplianceLevel;
    @Nullable
    private List<File> productionSourceDirectories;
    @Nullable
    private List<File> testSourceDirectories;
    @Nullable
    private File productionClasses;
    @Nullable
    private File testClasses;
    @Nullable
    private Map<File, File> productionSourceToBuildPathMap;
    @Nullable
    private Map<File, File> testSourceToBuildPathMap;
    @Nullable
    private File buildDirectory;
    @Nullable
    private List<Plugin> activePlugins;
    @Nullable
    private String buildSystemVersion;
    @Nullable
    private String encoding;
    @Nullable
    private String buildSystemName;
    /**
     * Holds child builders rather than built modules; build() converts each one recursively.
     */
    @Nullable
    private List<DefaultProjectModuleBuilder> subModules;
    /**
     * Written by setFullName and read back by getName, then passed to the module as its full name.
     */
    @Nullable
    private String fullModuleName;
    @Nullable
    private String simpleModuleName;
    /**
     * Only the parent's name, not a reference to its builder, so nothing here links a child back
     * to its parent.
     */
    @Nullable
    private String parent;
    @Nullable
    private File location;

    /**
     * Creates a new builder and passes every field through its setter; lists are rebuilt one level
     * deep, so adding to or removing from a list on the copy leaves the source unchanged, but the
     * elements themselves are the same objects.
     */
    public DefaultProjectModuleBuilder copy() {
        final DefaultProjectModuleBuilder result = new DefaultProjectModuleBuilder();

        result.setJunitReportDirectories(
            junitReportDirectories == null ? null : new LinkedList<>(junitReportDirectories));
        result.setJacocoReportDirectories(
            jacocoReportDirectories == null ? null : new LinkedList<>(jacocoReportDirectories));
        // This list is handed over as the same instance, so the copy and the source share it.
        result.setJacocoDestFile(jacocoDestFile);
        result.setJacocoFormats(jacocoFormats == null ? null : new LinkedList<>(jacocoFormats));
        result.setIsJacocoSkipped(isJacocoSkipped);
        result.setRuntimeClasspath(runtimeClasspath == null ? null : new LinkedList<>(runtimeClasspath));
        result.setJavaComplianceLevel(javaComplianceLevel);
        result.setProductionSourceDirectories(
            productionSourceDirectories == null ? null : new LinkedList<>(productionSourceDirectories));
        result.setTestSourceDirectories(testSourceDirectories == null ? null : new LinkedList<>(testSourceDirectories));
        result.setProductionClasses(productionClasses);
        result.setTestClasses(testClasses);
        // Both maps are shared by reference, so putting an entry through one builder's map is
        // visible through the other.
        result.setProductionSourceToBuildPathMap(productionSourceToBuildPathMap);
        result.setTestSourceToBuildPathMap(testSourceToBuildPathMap);
        result.setBuildDirectory(buildDirectory);
        result.setActivePlugins(activePlugins == null ? null : new LinkedList<>(activePlugins));
        result.setBuildSystemVersion(buildSystemVersion);
        result.setEncoding(encoding);
        result.setBuildSystemName(buildSystemName);
        // The new list still holds the same child builder objects, so changing a child through the
        // copy also changes the source's child.
        result.setSubModules(subModules == null ? null : new LinkedList<>(subModules));
        result.setFullName(fullModuleName);
        result.setSimpleName(simpleModuleName);
        result.setParent(parent);
        result.setLocation(location);

        return result;
    }

    /**
     * Like every setter below, this keeps the caller's object rather than a copy, so later changes
     * to that list show up in this builder.
     */
    public DefaultProjectModuleBuilder setJunitReportDirectories(@Nullable List<String> junitReportDirectories) {
        this.junitReportDirectories = junitReportDirectories;
        return this;
    }

    public DefaultProjectModuleBuilder setJacocoReportDirectories(@Nullable List<String> jacocoReportDirectories) {
        this.jacocoReportDirectories = jacocoReportDirectories;
        return this;
    }

    public DefaultProjectModuleBuilder setJacocoDestFile(@Nullable List<String> jacocoDestFile) {
        this.jacocoDestFile = jacocoDestFile;
        return this;
    }

    public DefaultProjectModuleBuilder setJacocoFormats(@Nullable List<String> jacocoFormats) {
        this.jacocoFormats = jacocoFormats;
        return this;
    }

    public DefaultProjectModuleBuilder setIsJacocoSkipped(boolean isJacocoSkipped) {
        this.isJacocoSkipped = isJacocoSkipped;
        return this;
    }

    public DefaultProjectModuleBuilder setRuntimeClasspath(@Nullable List<File> runtimeClasspath) {
        this.runtimeClasspath = runtimeClasspath;
        return this;
    }

    public DefaultProjectModuleBuilder setJavaComplianceLevel(@Nullable String javaComplianceLevel) {
        this.javaComplianceLevel = javaComplianceLevel;
        return this;
    }

    public DefaultProjectModuleBuilder setProductionSourceDirectories(
        @Nullable List<File> productionSourceDirectories) {
        this.productionSourceDirectories = productionSourceDirectories;
        return this;
    }

    public DefaultProjectModuleBuilder setTestSourceDirectories(@Nullable List<File> testSourceDirectories) {
        this.testSourceDirectories = testSourceDirectories;
        return this;
    }

    public DefaultProjectModuleBuilder setProductionClasses(@Nullable File productionClasses) {
        this.productionClasses = productionClasses;
        return this;
    }

    public DefaultProjectModuleBuilder setTestClasses(@Nullable File testClasses) {
        this.testClasses = testClasses;
        return this;
    }

    public DefaultProjectModuleBuilder setTestSourceToBuildPathMap(@Nullable Map<File, File> testSourceToBuildPathMap) {
        this.testSourceToBuildPathMap = testSourceToBuildPathMap;
        return this;
    }

    public DefaultProjectModuleBuilder setProductionSourceToBuildPathMap(
        @Nullable Map<File, File> productionSourceToBuildPathMap) {
        this.productionSourceToBuildPathMap = productionSourceToBuildPathMap;
        return this;
    }

    public DefaultProjectModuleBuilder setBuildDirectory(@Nullable File buildDirectory) {
        this.buildDirectory = buildDirectory;
        return this;
    }

    public DefaultProjectModuleBuilder setActivePlugins(@Nullable List<Plugin> activePlugins) {
        this.activePlugins = activePlugins;
        return this;
    }

    public DefaultProjectModuleBuilder setBuildSystemVersion(@Nullable String buildSystemVersion) {
        this.buildSystemVersion = buildSystemVersion;
        return this;
    }

    public DefaultProjectModuleBuilder setEncoding(@Nullable String encoding) {
        this.encoding = encoding;
        return this;
    }

    public DefaultProjectModuleBuilder setBuildSystemName(@Nullable String buildSystemName) {
        this.buildSystemName = buildSystemName;
        return this;
    }

    /**
     * A null list is accepted here; build() turns it into an empty sub-module list.
     */
    public DefaultProjectModuleBuilder setSubModules(@Nullable List<DefaultProjectModuleBuilder> subModules) {
        this.subModules = subModules;
        return this;
    }

    /**
     * Stores into fullModuleName, which getName returns.
     */
    public DefaultProjectModuleBuilder setFullName(@Nullable String name) {
        this.fullModuleName = name;
        return this;
    }

    public DefaultProjectModuleBuilder setSimpleName(@Nullable String simpleName) {
        this.simpleModuleName = simpleName;
        return this;
    }

    public DefaultProjectModuleBuilder setParent(@Nullable String parent) {
        this.parent = parent;
        return this;
    }

    public DefaultProjectModuleBuilder setLocation(@Nullable File location) {
        this.location = location;
        return this;
    }

    @Nullable
    public String getParent() {
        return parent;
    }

    @Nullable
    public String getName() {
        return fullModuleName;
    }

    @Nullable
    public String getSimpleName() {
        return simpleModuleName;
    }

    @Nullable
    public File getLocation() {
        return location;
    }

    /**
     * Returns the live list, so adding a builder to it changes what a later build() produces
     * without calling setSubModules.
     */
    @Nullable
    public List<DefaultProjectModuleBuilder> getSubModules() {
        return subModules;
    }

    /**
     * Builds the whole tree depth first: each child builder's build() runs before this module's
     * constructor, so a builder with two childless children yields a module holding a list of two
     * modules, each with an empty sub-module list.
     */
    public DefaultProjectModule build() {
        // A null sub-module list becomes an empty immutable list, so the built module never
        // receives null for its children from this method.
        final List<ProjectModule> subModules =
            this.subModules == null
                ? Collections.emptyList()
                : this.subModules.stream()
                .map(DefaultProjectModuleBuilder::build)
                .collect(Collectors.toList());

        // Arguments must follow the constructor's parameter order; several neighbours share a
        // type, such as the four List<String> values and the String fields, so a swap would still
        // compile but put values in the wrong place.
        return new DefaultProjectModule(junitReportDirectories,
                                        jacocoReportDirectories,
                                        jacocoDestFile,
                                        jacocoFormats,
                                        isJacocoSkipped,
                                        runtimeClasspath,
                                        javaComplianceLevel,
                                        productionSourceDirectories,
                                        testSourceDirectories,
                                        productionClasses,
                                        testClasses,
                                        productionSourceToBuildPathMap,
                                        testSourceToBuildPathMap,
                                        buildDirectory,
                                        activePlugins,
                                        buildSystemVersion,
                                        encoding,
                                        buildSystemName,
                                        subModules,
                                        fullModuleName,
                                        simpleModuleName,
                                        parent,
                                        location);
    }
}
