/*
 * Describes one project module for Cover: its source and class locations, classpath, compliance
 * level, encoding, JUnit and JaCoCo report settings, active plugins, build system name and
 * version, and its place in a module tree through sub-modules, parent name and location. Instances
 * are built once through the Jackson-annotated constructor and their final fields are never
 * reassigned; each getter returns the stored reference as is, so any of them may return null.
 * Sub-modules are themselves ProjectModule values, which makes toString, equals and hashCode
 * recurse into the children.
 */
package com.zalviren.cover.buildsystem.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Default implementation for project module.
 */
public class DefaultProjectModule implements ProjectModule, Serializable {

    /**
     * JUnit report directories, kept as strings rather than Files and read under the JSON key
     * junitReport.
     */
    @Nullable
    private final List<String> junitReportDirectories;
    @Nullable
    private final List<String> jacocoReportDirectories;
    @Nullable
    private final List<String> jacocoFormats;
    /**
     * A list even though the name is singular; bound to the JSON key jacocoDestFile.
     */
    @Nullable
    private final List<String> jacocoDestFile;
    /**
     * The only primitive field, so unlike every other field here it can never be null.
     */
    private final boolean isJacocoSkipped;
    /**
     * Filled from the constructor parameter runtimeClasspath under the JSON key classpath.
     */
    @Nullable
    private final List<File> classpath;
    @Nullable
    private final String javaComplianceLevel;
    @Nullable
    private final List<File> productionSourceDirectories;
    @Nullable
    private final List<File> testSourceDirectories;
    /**
     * Single directories for compiled production and test classes, unlike the lists of source
     * directories above.
     */
    @Nullable
    private final File productionClasses;
    @Nullable
    private final File testClasses;
    /**
     * Keys and values are both File; test sources use the separate map below.
     */
    @Nullable
    private final Map<File, File> sourceToBuildPathMap;
    @Nullable
    private final Map<File, File> testSourceToBuildPathMap;
    @Nullable
    private final File buildDirectory;
    @Nullable
    private final List<Plugin> activePlugins;
    /**
     * Build system version and name, read from the JSON keys version and name; getVersion and
     * getName return these, not module-specific values.
     */
    @Nullable
    private final String buildSystemVersion;
    @Nullable
    private final String buildSystemName;
    @Nullable
    private final String encoding;
    @Nullable
    private final List<ProjectModule> subModules;
    /**
     * Full and simple names are separate inputs; neither is derived from the other in this class.
     */
    @Nullable
    private final String fullModuleName;
    @Nullable
    private final String simpleModuleName;
    /**
     * Parent module held by name as a String, not as a reference to the parent object, so the tree
     * has no back references.
     */
    @Nullable
    private final String parent;
    @Nullable
    private final File location;

    /**
     * Argument order differs from field declaration order: jacocoDestFile comes before
     * jacocoFormats and encoding before the build system name, so positional callers must follow
     * this signature. Several JSON keys differ from field names: junitReport, jacocoReport,
     * classpath, complianceLevel, productionSources, testSources, plugins, version, name,
     * moduleName and parentModuleName.
     */
    @JsonCreator
    public DefaultProjectModule(@Nullable @JsonProperty("junitReport") List<String> junitReportDirectories,
                                @Nullable @JsonProperty("jacocoReport") List<String> jacocoReportDirectories,
                                @Nullable @JsonProperty("jacocoDestFile") List<String> jacocoDestFile,
                                @Nullable @JsonProperty("jacocoFormats") List<String> jacocoFormats,
                                @JsonProperty("jacocoSkipped") boolean isJacocoSkipped,
                                @Nullable @JsonProperty("classpath") List<File> runtimeClasspath,
                                @Nullable @JsonProperty("complianceLevel") String javaComplianceLevel,
                                @Nullable @JsonProperty("productionSources") List<File> productionSourceDirectories,
                                @Nullable @JsonProperty("testSources") List<File> testSourceDirectories,
                                @Nullable @JsonProperty("productionClasses") File productionClasses,
                                @Nullable @JsonProperty("testClasses") File testClasses,
                                @Nullable @JsonProperty("sourceToBuildPathMap") Map<File, File> sourceToBuildPathMap,
                                @Nullable @JsonProperty("testSourceToBuildPathMap") Map<File, File> testSourceToBuildPathMap,
                                @Nullable @JsonProperty("buildDirectory") File buildDirectory,
                                @Nullable @JsonProperty("plugins") List<Plugin> activePlugins,
                                @Nullable @JsonProperty("version") String buildSystemVersion,
                                @Nullable @JsonProperty("encoding") String encoding,
                                @Nullable @JsonProperty("name") String buildSystemName,
                                @Nullable @JsonProperty("subModules") List<ProjectModule> subModules,
                                @Nullable @JsonProperty("moduleName") String fullModuleName,
                                @Nullable @JsonProperty("simpleModuleName") String simpleModuleName,
                                @Nullable @JsonProperty("parentModuleName") String parent,
                                @Nullable @JsonProperty("location") File location) {
        // Each argument is stored by reference with no copy and no null check, so a caller that
        // later changes a passed list or map changes this module too.
        this.junitReportDirectories = junitReportDirectories;
        this.jacocoReportDirectories = jacocoReportDirectories;
        this.jacocoDestFile = jacocoDestFile;
        this.jacocoFormats = jacocoFormats;
        this.isJacocoSkipped = isJacocoSkipped;
        this.classpath = runtimeClasspath;
        this.javaComplianceLevel = javaComplianceLevel;
        this.productionSourceDirectories = productionSourceDirectories;
        this.testSourceDirectories = testSourceDirectories;
        this.productionClasses = productionClasses;
        this.testClasses = testClasses;
        this.sourceToBuildPathMap = sourceToBuildPathMap;
        this.testSourceToBuildPathMap = testSourceToBuildPathMap;
        this.buildDirectory = buildDirectory;
        this.activePlugins = activePlugins;
        this.buildSystemVersion = buildSystemVersion;
        this.encoding = encoding;
        this.buildSystemName = buildSystemName;
        this.subModules = subModules;
        this.simpleModuleName = simpleModuleName;
        this.fullModuleName = fullModuleName;
        this.parent = parent;
        this.location = location;
    }

    /**
     * Returns the stored list typed with a wildcard, so callers can read modules but the compiler
     * rejects adding to it.
     */
    @Nullable
    @Override
    public List<? extends ProjectModule> getSubModules() {
        return subModules;
    }

    @Nullable
    @Override
    public String getFullModuleName() {
        return fullModuleName;
    }

    @Nullable
    @Override
    public String getSimpleModuleName() {
        return simpleModuleName;
    }

    @Nullable
    @Override
    public String getParentModuleName() {
        return parent;
    }

    @Nullable
    @Override
    public File getLocation() {
        return location;
    }

    @Nullable
    @Override
    public List<String> getJunitReport() {
        return junitReportDirectories;
    }

    @Nullable
    @Override
    public List<String> getJacocoReport() {
        return jacocoReportDirectories;
    }

    @Nullable
    @Override
    public List<String> getJacocoFormats() {
        return jacocoFormats;
    }

    @Nullable
    @Override
    public List<String> getJacocoDestFile() {
        return jacocoDestFile;
    }

    @Override
    public boolean isJacocoSkipped() {
        return isJacocoSkipped;
    }

    @Nullable
    @Override
    public List<File> getClasspath() {
        return classpath;
    }

    @Nullable
    @Override
    public String getComplianceLevel() {
        return javaComplianceLevel;
    }

    @Nullable
    @Override
    public List<File> getProductionSources() {
        return productionSourceDirectories;
    }

    @Nullable
    @Override
    public List<File> getTestSources() {
        return testSourceDirectories;
    }

    @Nullable
    @Override
    public File getProductionClasses() {
        return productionClasses;
    }

    @Nullable
    @Override
    public File getTestClasses() {
        return testClasses;
    }

    @Nullable
    @Override
    public File getBuildDirectory() {
        return buildDirectory;
    }

    @Nullable
    @Override
    public List<Plugin> getPlugins() {
        return activePlugins;
    }

    @Nullable
    @Override
    public String getVersion() {
        return buildSystemVersion;
    }

    @Nullable
    @Override
    public String getName() {
        return buildSystemName;
    }

    @Nullable
    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public Map<File, File> getTestSourceToBuildPathMap() {
        return testSourceToBuildPathMap;
    }

    @Override
    public Map<File, File> getSourceToBuildPathMap() {
        return sourceToBuildPathMap;
    }

    @Override
    public String toString() {
        // Omits jacocoDestFile, jacocoFormats, isJacocoSkipped and buildDirectory. Sub-modules are
        // printed by their own toString and joined with commas without brackets; a null list
        // prints as [] while an empty list prints as nothing, for example subModules=, name=...
        return "DefaultProjectModule{" +
                "junitReportDirectories=" + junitReportDirectories +
                ", jacocoReportDirectories=" + jacocoReportDirectories +
                ", classpath=" + classpath +
                ", javaComplianceLevel='" + javaComplianceLevel + '\'' +
                ", productionSourceDirectories=" + productionSourceDirectories +
                ", testSourceDirectories=" + testSourceDirectories +
                ", productionClasses=" + productionClasses +
                ", testClasses=" + testClasses +
                ", productionSourceToBuildPathMap=" + sourceToBuildPathMap +
                ", testSourceToBuildPathMap=" + testSourceToBuildPathMap +
                ", activePlugins=" + activePlugins +
                ", buildSystemVersion='" + buildSystemVersion + '\'' +
                ", buildSystemName='" + buildSystemName + '\'' +
                ", encoding='" + encoding + '\'' +
                ", subModules=" + (subModules == null ? "[]" : subModules.stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(", "))) +
                ", name='" + fullModuleName + '\'' +
                ", simpleName='" + simpleModuleName + '\'' +
                ", parent='" + parent + '\'' +
                ", location=" + location +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultProjectModule)) {
            return false;
        }
        DefaultProjectModule that = (DefaultProjectModule) o;
        // Equality leaves out simpleModuleName, jacocoFormats, jacocoDestFile, isJacocoSkipped and
        // buildDirectory, so two modules differing only in those compare equal. getName() returns
        // buildSystemName, which is also compared directly above, so that value is checked twice
        // without changing the result. Sub-modules are compared through List equals, which calls
        // equals on each child in order.
        return Objects.equals(junitReportDirectories, that.junitReportDirectories) &&
                Objects.equals(jacocoReportDirectories, that.jacocoReportDirectories) &&
                Objects.equals(getClasspath(), that.getClasspath()) &&
                Objects.equals(javaComplianceLevel, that.javaComplianceLevel) &&
                Objects.equals(productionSourceDirectories, that.productionSourceDirectories) &&
                Objects.equals(testSourceDirectories, that.testSourceDirectories) &&
                Objects.equals(getProductionClasses(), that.getProductionClasses()) &&
                Objects.equals(getTestClasses(), that.getTestClasses()) &&
                Objects.equals(sourceToBuildPathMap, that.sourceToBuildPathMap) &&
                Objects.equals(testSourceToBuildPathMap, that.testSourceToBuildPathMap) &&
                Objects.equals(activePlugins, that.activePlugins) &&
                Objects.equals(buildSystemVersion, that.buildSystemVersion) &&
                Objects.equals(buildSystemName, that.buildSystemName) &&
                Objects.equals(getEncoding(), that.getEncoding()) &&
                Objects.equals(getSubModules(), that.getSubModules()) &&
                Objects.equals(getName(), that.getName()) &&
                Objects.equals(getFullModuleName(), that.getFullModuleName()) &&
                Objects.equals(parent, that.parent) &&
                Objects.equals(getLocation(), that.getLocation());
    }

    @Override
    public int hashCode() {
        // Hashes the same selection of values that equals compares, so equal modules get equal
        // hash codes and the fields equals ignores leave the hash unchanged.
        return Objects.hash(junitReportDirectories, jacocoReportDirectories, getClasspath(), javaComplianceLevel, productionSourceDirectories,
                testSourceDirectories, getProductionClasses(), getTestClasses(), sourceToBuildPathMap, testSourceToBuildPathMap, activePlugins,
                buildSystemVersion, buildSystemName, getEncoding(), getSubModules(), getName(), getFullModuleName(), parent, getLocation());
    }

}
