/*
 * Collects module settings through chained setters, each of which stores its argument by reference
 * and returns this, then turns them into a DefaultProjectModule with build. Child modules are kept
 * as builders and are only built, recursively, when build runs. A builder can therefore be changed
 * until then, and built again to get a fresh module tree.
 */
package com.zalviren.cover.k.b;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class ProjectModuleBuilder {
  @Nullable private List<String> junitReport;
  @Nullable private List<String> jacocoReport;
  @Nullable private List<File> classpath;
  @Nullable private String complianceLevel;
  @Nullable private List<File> productionSources;
  @Nullable private List<File> testSources;
  @Nullable private File productionClasses;
  @Nullable private File testClasses;
  @Nullable private List<Object> plugins;
  @Nullable private String version;
  @Nullable private String encoding;
  @Nullable private String name;
  /**
   * Holds children as builders, not modules. The graph must be a tree, because a builder reachable
   * from itself makes build recurse until a StackOverflowError.
   */
  @Nullable private List<ProjectModuleBuilder> subModules;
  @Nullable private String moduleName;
  @Nullable private String parentModuleName;
  @Nullable private File location;

  public final ProjectModuleBuilder setJunitReport(@Nullable List<String> junitReport) {
    this.junitReport = junitReport;
    return this;
  }

  public final ProjectModuleBuilder setJacocoReport(@Nullable List<String> jacocoReport) {
    this.jacocoReport = jacocoReport;
    return this;
  }

  public final ProjectModuleBuilder setClasspath(@Nullable List<File> classpath) {
    this.classpath = classpath;
    return this;
  }

  public final ProjectModuleBuilder setComplianceLevel(@Nullable String complianceLevel) {
    this.complianceLevel = complianceLevel;
    return this;
  }

  public final ProjectModuleBuilder setProductionSources(@Nullable List<File> productionSources) {
    this.productionSources = productionSources;
    return this;
  }

  public final ProjectModuleBuilder setTestSources(@Nullable List<File> testSources) {
    this.testSources = testSources;
    return this;
  }

  public final ProjectModuleBuilder setProductionClasses(@Nullable File productionClasses) {
    this.productionClasses = productionClasses;
    return this;
  }

  public final ProjectModuleBuilder setTestClasses(@Nullable File testClasses) {
    this.testClasses = testClasses;
    return this;
  }

  public final ProjectModuleBuilder setPlugins(@Nullable List<Object> plugins) {
    this.plugins = plugins;
    return this;
  }

  public final ProjectModuleBuilder setVersion(@Nullable String version) {
    this.version = version;
    return this;
  }

  public final ProjectModuleBuilder setEncoding(@Nullable String encoding) {
    this.encoding = encoding;
    return this;
  }

  public final ProjectModuleBuilder setName(@Nullable String name) {
    this.name = name;
    return this;
  }

  /**
   * Stores the list itself, so children added to it before build are included.
   */
  public final ProjectModuleBuilder setSubModules(
      @Nullable List<ProjectModuleBuilder> subModules) {
    this.subModules = subModules;
    return this;
  }

  public final ProjectModuleBuilder setModuleName(@Nullable String moduleName) {
    this.moduleName = moduleName;
    return this;
  }

  public final ProjectModuleBuilder setParentModuleName(@Nullable String parentModuleName) {
    this.parentModuleName = parentModuleName;
    return this;
  }

  public final ProjectModuleBuilder setLocation(@Nullable File location) {
    this.location = location;
    return this;
  }

  /**
   * The only getter; it lets callers read the parent name before building.
   */
  @Nullable
  public final String getParentModuleName() {
    return this.parentModuleName;
  }

  /**
   * Example: a builder with two child builders, neither of which has children, yields a module
   * whose list holds two modules, each with an empty child list.
   */
  public final DefaultProjectModule build() {
    // A null child list becomes Collections.emptyList, an immutable empty list, so the built
    // module never has a null child list and its toString works.
    List<ProjectModule> subModulesList =
        this.subModules == null
            ? Collections.emptyList()
            : this.subModules
                .stream()
                .map(ProjectModuleBuilder::build)
                .collect(Collectors.toList());
    // Arguments follow the constructor order, which puts encoding before name; swapping them would
    // silently exchange the two strings.
    return new DefaultProjectModule(
        this.junitReport,
        this.jacocoReport,
        this.classpath,
        this.complianceLevel,
        this.productionSources,
        this.testSources,
        this.productionClasses,
        this.testClasses,
        this.plugins,
        this.version,
        this.encoding,
        this.name,
        subModulesList,
        this.moduleName,
        this.parentModuleName,
        this.location);
  }
}
