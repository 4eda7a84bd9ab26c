package com.zalviren.cover.buildsystem.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, property = "__type", defaultImpl = DefaultProjectModule.class)
@JsonSubTypes({
    @JsonSubTypes.Type(DefaultProjectModule.class)
})
public interface ProjectModule {

    // Null and an empty list both mean no sub-modules, and isMultiModule treats them the same way.
    // Each entry is itself a full module that may have sub-modules of its own.
    @Nullable
    List<? extends ProjectModule> getSubModules();

    /**
     * The description of the module according to a build system.
     * @return the full module name according to the build system
     */
    @Nullable
    String getFullModuleName();

    @Nullable
    String getSimpleModuleName();

    @Nullable
    String getParentModuleName();

    @Nullable
    File getLocation();

    /**
     * Retrieves the paths of the directories containing test reports (JUnit xml files).
     * @return The paths of the directories containing tests reports (JUnit xml files).
     */
    @Nullable
    List<String> getJunitReport();

    /**
     * Retrieves the paths of the directories containing jacoco coverage reports.
     * @return The paths of the directories containing coverage reports (jacoco format).
     */
    @Nullable
    List<String> getJacocoReport();

    /**
     * Retrieves the paths of the jacoco execution data.
     * @return The paths of the binary coverage data (jacoco exec).
     */
    @Nullable
    List<String> getJacocoDestFile();

    /**
     * Retrieves reports formats defined in jacoco plugin configuration.
     * @return Report formats defined in jacoco plugin configuration.
     */
    @Nullable
    List<String> getJacocoFormats();

    /**
     * Returns whether the jacoco plugin is configured to be skipped.
     * @return True if jacoco is skipped, false otherwise.
     */
    boolean isJacocoSkipped();

    @Nullable
    List<File> getClasspath();

    @Nullable
    String getComplianceLevel();

    @Nullable
    List<File> getProductionSources();

    @Nullable
    List<File> getTestSources();

    @Nullable
    File getProductionClasses();

    @Nullable
    File getTestClasses();

    /**
     * A build directory of the given module according to a buildSystem.
     * @return A build directory of the given module.
     */
    @Nullable
    File getBuildDirectory();

    @Nullable
    List<Plugin> getPlugins();

    @Nullable
    String getVersion();

    @Nullable
    String getName();

    @Nullable
    String getEncoding();

    // @JsonIgnore keeps this derived flag out of the JSON, so it is never written and needs no
    // matching field when read. It calls getSubModules twice, so implementations should return the
    // same value on both calls.
    @JsonIgnore
    default boolean isMultiModule() {
       return getSubModules() != null && !getSubModules().isEmpty();
    }

    /**
     * Returns mapping between test source files and their build output.
     * @return Mapping between test source and target file.
     */
    @Nullable
    Map<File, File> getTestSourceToBuildPathMap();

    /**
     * Returns mapping between source file and compiled one.
     *
     * @return Mapping between source and compiled file.
     */
    @Nullable
    Map<File, File> getSourceToBuildPathMap();
}
