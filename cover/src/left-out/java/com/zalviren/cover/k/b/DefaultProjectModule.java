/*
 * Holds the build description of one module as an immutable set of references: report entries,
 * classpath, compliance level, source and class directories, plugins, build-system version and
 * name, encoding, child modules, module name, parent module name and location. Any field may be
 * null. ProjectModuleBuilder.build creates instances this way and always passes a non-null,
 * possibly empty, child list, which toString needs. Java serialization of an instance also
 * requires every list element, including each plugin object, to be serializable.
 */
package com.zalviren.cover.k.b;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The class and its methods are final, so equals can test with instanceof without breaking
 * symmetry against a subclass.
 */
public final class DefaultProjectModule implements ProjectModule, Serializable {
  @Nullable private final List<String> junitReport;
  @Nullable private final List<String> jacocoReport;
  @Nullable private final List<File> classpath;
  @Nullable private final String complianceLevel;
  @Nullable private final List<File> productionSources;
  @Nullable private final List<File> testSources;
  @Nullable private final File productionClasses;
  @Nullable private final File testClasses;
  @Nullable private final List<Object> plugins;
  @Nullable private final String version;
  @Nullable private final String name;
  @Nullable private final String encoding;
  @Nullable private final List<ProjectModule> subModules;
  @Nullable private final String moduleName;
  @Nullable private final String parentModuleName;
  @Nullable private final File location;

  /**
   * Stores every argument by reference, without checks. The parameters take encoding before name,
   * unlike the field order, so positional calls must follow this parameter list.
   */
  public DefaultProjectModule(
      @Nullable List<String> junitReport,
      @Nullable List<String> jacocoReport,
      @Nullable List<File> classpath,
      @Nullable String complianceLevel,
      @Nullable List<File> productionSources,
      @Nullable List<File> testSources,
      @Nullable File productionClasses,
      @Nullable File testClasses,
      @Nullable List<Object> plugins,
      @Nullable String version,
      @Nullable String encoding,
      @Nullable String name,
      @Nullable List<ProjectModule> subModules,
      @Nullable String moduleName,
      @Nullable String parentModuleName,
      @Nullable File location) {
    this.junitReport = junitReport;
    this.jacocoReport = jacocoReport;
    this.classpath = classpath;
    this.complianceLevel = complianceLevel;
    this.productionSources = productionSources;
    this.testSources = testSources;
    this.productionClasses = productionClasses;
    this.testClasses = testClasses;
    this.plugins = plugins;
    this.version = version;
    this.encoding = encoding;
    this.name = name;
    this.subModules = subModules;
    this.moduleName = moduleName;
    this.parentModuleName = parentModuleName;
    this.location = location;
  }

  @Nullable
  public final List<? extends ProjectModule> getSubModules() {
    return this.subModules;
  }

  @Nullable
  public final String getModuleName() {
    return this.moduleName;
  }

  @Nullable
  public final String getParentModuleName() {
    return this.parentModuleName;
  }

  @Nullable
  @Override
  public final File getLocation() {
    return this.location;
  }

  @Nullable
  @Override
  public final List<String> getJunitReport() {
    return this.junitReport;
  }

  @Nullable
  public final List<String> getJacocoReport() {
    return this.jacocoReport;
  }

  @Nullable
  @Override
  public final List<File> getClasspath() {
    return this.classpath;
  }

  @Nullable
  @Override
  public final String getComplianceLevel() {
    return this.complianceLevel;
  }

  @Nullable
  @Override
  public final List<File> getProductionSources() {
    return this.productionSources;
  }

  @Nullable
  @Override
  public final List<File> getTestSources() {
    return this.testSources;
  }

  @Nullable
  @Override
  public final File getProductionClasses() {
    return this.productionClasses;
  }

  @Nullable
  @Override
  public final File getTestClasses() {
    return this.testClasses;
  }

  @Nullable
  public final List<Object> getPlugins() {
    return this.plugins;
  }

  @Nullable
  public final String getVersion() {
    return this.version;
  }

  /**
   * Returns the build-system name, which toString labels buildSystemName; it is not the module
   * name.
   */
  @Nullable
  public final String getName() {
    return this.name;
  }

  @Nullable
  @Override
  public final String getEncoding() {
    return this.encoding;
  }

  /**
   * Labels differ from field names: name prints as buildSystemName, moduleName as name,
   * parentModuleName as parent and plugins as activePlugins.
   */
  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder("DefaultProjectModule{");
    sb.append("junitReportDirectories=").append(this.junitReport);
    sb.append(", jacocoReportDirectories=").append(this.jacocoReport);
    sb.append(", classpath=").append(this.classpath);
    sb.append(", javaComplianceLevel='").append(this.complianceLevel).append('\'');
    sb.append(", productionSourceDirectories=").append(this.productionSources);
    sb.append(", testSourceDirectories=").append(this.testSources);
    sb.append(", productionClasses=").append(this.productionClasses);
    sb.append(", testClasses=").append(this.testClasses);
    sb.append(", activePlugins=").append(this.plugins);
    sb.append(", buildSystemVersion='").append(this.version).append('\'');
    sb.append(", buildSystemName='").append(this.name).append('\'');
    sb.append(", encoding='").append(this.encoding).append('\'');
    // Requires a non-null child list, which build() always supplies. Children are joined by their
    // own toString without brackets, so children A and B give "subModules=A, B", and no children
    // leave nothing before the next comma.
    sb.append(", subModules=")
        .append(this.subModules.stream().map(Object::toString).collect(Collectors.joining(", ")));
    sb.append(", name='").append(this.moduleName).append('\'');
    sb.append(", parent='").append(this.parentModuleName).append('\'');
    sb.append(", location=").append(this.location);
    sb.append('}');
    return sb.toString();
  }

  /**
   * Compares all sixteen fields with Objects.equals, so two nulls match. Lists match by element
   * order and equality, and children are compared recursively through their own equals. The
   * getters return the same fields, so mixing getter and field access does not change the result.
   */
  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DefaultProjectModule)) {
      return false;
    }

    DefaultProjectModule that = (DefaultProjectModule) o;

    return Objects.equals(this.junitReport, that.junitReport)
        && Objects.equals(this.jacocoReport, that.jacocoReport)
        && Objects.equals(this.getClasspath(), that.getClasspath())
        && Objects.equals(this.complianceLevel, that.complianceLevel)
        && Objects.equals(this.productionSources, that.productionSources)
        && Objects.equals(this.testSources, that.testSources)
        && Objects.equals(this.getProductionClasses(), that.getProductionClasses())
        && Objects.equals(this.getTestClasses(), that.getTestClasses())
        && Objects.equals(this.plugins, that.plugins)
        && Objects.equals(this.version, that.version)
        && Objects.equals(this.name, that.name)
        && Objects.equals(this.getEncoding(), that.getEncoding())
        && Objects.equals(this.getSubModules(), that.getSubModules())
        && Objects.equals(this.getModuleName(), that.getModuleName())
        && Objects.equals(this.parentModuleName, that.parentModuleName)
        && Objects.equals(this.getLocation(), that.getLocation());
  }

  /**
   * Hashes the same sixteen values as equals, so equal modules get equal hashes. Lists hash by
   * content, so a list changed after construction changes the hash of a module already held in a
   * hash set.
   */
  @Override
  public final int hashCode() {
    return Objects.hash(
        this.junitReport,
        this.jacocoReport,
        this.getClasspath(),
        this.complianceLevel,
        this.productionSources,
        this.testSources,
        this.getProductionClasses(),
        this.getTestClasses(),
        this.plugins,
        this.version,
        this.name,
        this.getEncoding(),
        this.getSubModules(),
        this.getModuleName(),
        this.parentModuleName,
        this.getLocation());
  }
}
