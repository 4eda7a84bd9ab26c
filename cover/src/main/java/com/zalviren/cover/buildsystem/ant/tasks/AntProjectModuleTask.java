/*
 * Collects one project module's description from nested Ant elements, checks it, and sends it to
 * the Java client as a DefaultProjectModuleMessage through Utils.writeMessage. Ant fills the
 * fields through the overloaded add methods before execute runs. execute validates first, then
 * builds the message from ProjectModuleTaskMessageAdapter.adapt(this). The getters turn the stored
 * Ant paths into File lists, single Files or raw strings, and return null for any element that was
 * not supplied. A module with submodules acts as an aggregate that needs only a name and a
 * location, while each nested module is checked in full.
 */
package com.zalviren.cover.buildsystem.ant.tasks;

import com.zalviren.cover.buildsystem.ant.types.AntVersionType;
import com.zalviren.cover.buildsystem.ant.types.BuildDirectoryType;
import com.zalviren.cover.buildsystem.ant.types.ClasspathType;
import com.zalviren.cover.buildsystem.ant.types.ComplianceLevelType;
import com.zalviren.cover.buildsystem.ant.types.EncodingType;
import com.zalviren.cover.buildsystem.ant.types.JacocoDestFileType;
import com.zalviren.cover.buildsystem.ant.types.JacocoFormatsType;
import com.zalviren.cover.buildsystem.ant.types.JacocoReportType;
import com.zalviren.cover.buildsystem.ant.types.JunitReportType;
import com.zalviren.cover.buildsystem.ant.types.LocationType;
import com.zalviren.cover.buildsystem.ant.types.ModuleNameType;
import com.zalviren.cover.buildsystem.ant.types.ProductionClassesType;
import com.zalviren.cover.buildsystem.ant.types.ProductionSourcesType;
import com.zalviren.cover.buildsystem.ant.types.SubmoduleType;
import com.zalviren.cover.buildsystem.ant.types.TestClassesType;
import com.zalviren.cover.buildsystem.ant.types.TestSourcesType;
import com.zalviren.cover.buildsystem.ant.utils.ProjectModuleTaskMessageAdapter;
import com.zalviren.cover.buildsystem.model.DefaultProjectModuleMessage;
import com.zalviren.cover.buildsystem.serialization.Utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task to provide project module and notify Java client about it.
 */
public class AntProjectModuleTask extends Task {

  /**
   * Each field holds the last nested element of its type, so a repeated element replaces the
   * earlier one.
   */
  private ModuleNameType moduleName;
  private LocationType projectLocation;
  private ClasspathType classpath;
  private ProductionClassesType productionClasses;
  private ProductionSourcesType productionSources;
  private BuildDirectoryType buildDirectory;
  private JacocoDestFileType jacocoDestFile;
  private JacocoReportType jacocoReport;
  private JunitReportType junitReport;
  private JacocoFormatsType jacocoFormats;
  private ComplianceLevelType complianceLevel;
  private TestSourcesType testSources;
  private TestClassesType testClasses;
  private AntVersionType version;
  private EncodingType encoding;
  /**
   * Starts as an empty holder, so a module without a submodules element takes the leaf branch of
   * validateProjectModule.
   */
  private SubmoduleType submodules = new SubmoduleType();

  /**
   * Validation runs first, so an incomplete module fails the build with a BuildException before
   * any message is written. An error while writing the message also fails the build.
   */
  @Override
  public void execute() {
    validateProjectModule(this);
    // A one-element array lets the callback lambda record the error, because a captured local must
    // be effectively final.
    final Exception[] writeError = new Exception[1];
    Utils.writeMessage(new DefaultProjectModuleMessage(ProjectModuleTaskMessageAdapter.adapt(this)),
        (message, err) -> writeError[0] = err);
    // getModuleName is reached here only after validation has confirmed that moduleName is set.
    if (writeError[0] != null) {
      throw new BuildException("module: " + getModuleName() + ", failed to write module message: " + writeError[0],
          writeError[0], this.getLocation());
    }
  }

  /**
   * Takes the module to check as a parameter so that the same method can recurse into submodules.
   * Every error is raised at this task's location, while its message names the module that failed.
   */
  private void validateProjectModule(final AntProjectModuleTask task) {
    if (task.moduleName == null || task.moduleName.isEmpty()) {
      throw new BuildException("moduleName is not set or is empty", this.getLocation());
    }
    // projectLocation is checked only for null and applies to aggregates too; an element with no
    // entries passes, and getProjectLocation then returns null.
    if (task.projectLocation == null) {
      throw new BuildException("module: " + task.moduleName + ", projectLocation is not set or is empty",
          this.getLocation());
    }
    // Leaf module: it must supply its own classpath, sources, classes, build directory and JaCoCo
    // outputs. Test sources, test classes, JUnit report, formats, compliance level, version and
    // encoding are not checked.
    if (task.submodules == null || task.submodules.getSubmodules().isEmpty()) {
      if (task.classpath == null || task.classpath.isEmpty()) {
        throw new BuildException("module: " + task.moduleName + ", classpath is not set or is empty",
            this.getLocation());
      }
      if (task.productionSources == null || task.productionSources.isEmpty()) {
        throw new BuildException("module: " + task.moduleName + ", productionSources is not set or is empty",
            this.getLocation());
      }
      // productionClasses and buildDirectory are only null-checked, so an element with no entries
      // passes validation.
      if (task.productionClasses == null) {
        throw new BuildException("module: " + task.moduleName + ", productionClasses is not set or is empty",
            this.getLocation());
      }
      if (task.buildDirectory == null) {
        throw new BuildException("module: " + task.moduleName + ", buildDirectory is not set or is empty",
            this.getLocation());
      }
      if (task.jacocoDestFile == null || task.jacocoDestFile.isEmpty()) {
        throw new BuildException("module: " + task.moduleName + ", jacocoDestFile is not set or is empty",
            this.getLocation());
      }
      if (task.jacocoReport == null || task.jacocoReport.isEmpty()) {
        throw new BuildException("module: " + task.moduleName + ", jacocoReport is not set or is empty",
            this.getLocation());
      }
    } else {
      // Aggregate module: its own build fields are not required, and each submodule gets the full
      // checks, recursing through deeper nesting and stopping at the first invalid module.
      task.submodules.getSubmodules().forEach(this::validateProjectModule);
    }
  }

  /**
   * Has no null guard, unlike the other getters.
   */
  @SuppressWarnings("unused")
  public String getModuleName() {
    return moduleName.getModuleName();
  }

  @Nullable
  @SuppressWarnings("unused")
  public File getProjectLocation() {
    if (projectLocation == null) {
      return null;
    }
    // Only the first path entry is used; an element with no entries yields null.
    return firstOf(projectLocation.list()).orElse(null);
  }

  @Nullable
  @SuppressWarnings("unused")
  public List<File> getClasspath() {
    if (classpath == null) {
      return null;
    }
    // Each entry becomes one File in path order; an empty path gives an empty list rather than
    // null.
    return allOf(classpath.list());
  }

  @Nullable
  @SuppressWarnings("unused")
  public List<File> getProductionSources() {
    if (productionSources == null) {
      return null;
    }
    return allOf(productionSources.list());
  }

  @Nullable
  @SuppressWarnings("unused")
  public File getProductionClasses() {
    if (productionClasses == null) {
      return null;
    }
    return firstOf(productionClasses.list()).orElse(null);
  }

  @Nullable
  @SuppressWarnings("unused")
  public File getBuildDirectory() {
    if (buildDirectory == null) {
      return null;
    }
    return firstOf(buildDirectory.list()).orElse(null);
  }

  @Nullable
  @SuppressWarnings("unused")
  public List<String> getJacocoDestFile() {
    if (jacocoDestFile == null) {
      return null;
    }
    // These path elements are passed on as the raw strings from list(), not converted to Files.
    return Arrays.asList(jacocoDestFile.list());
  }

  @Nullable
  @SuppressWarnings("unused")
  public List<String> getJacocoReport() {
    if (jacocoReport == null) {
      return null;
    }
    return Arrays.asList(jacocoReport.list());
  }

  @Nullable
  @SuppressWarnings("unused")
  public List<String> getJunitReport() {
    if (junitReport == null) {
      return null;
    }
    return Arrays.asList(junitReport.list());
  }

  @Nullable
  @SuppressWarnings("unused")
  public List<String> getJacocoFormats() {
    if (jacocoFormats == null) {
      return null;
    }
    // Splits the text on commas without trimming, and String.split drops trailing empties: "xml,
    // html," gives "xml" and " html".
    return Arrays.stream(jacocoFormats.getJacocoFormats().split(
        ",")).collect(Collectors.toList());
  }

  @Nullable
  @SuppressWarnings("unused")
  public String getComplianceLevel() {
    if (complianceLevel == null) {
      return null;
    }
    return complianceLevel.getComplianceLevel();
  }

  @Nullable
  @SuppressWarnings("unused")
  public List<File> getTestSources() {
    if (testSources == null) {
      return null;
    }
    return allOf(testSources.list());
  }

  @Nullable
  @SuppressWarnings("unused")
  public File getTestClasses() {
    if (testClasses == null) {
      return null;
    }
    return firstOf(testClasses.list()).orElse(null);
  }

  @Nullable
  @SuppressWarnings("unused")
  public String getVersion() {
    if (version == null) {
      return null;
    }
    return version.getVersion();
  }

  @Nullable
  @SuppressWarnings("unused")
  public String getEncoding() {
    if (encoding == null) {
      return null;
    }
    return encoding.getFileEncoding();
  }

  /**
   * Returns the holder itself, so callers see and can change the same submodule list.
   */
  @SuppressWarnings("unused")
  public SubmoduleType getSubmodules() {
    return submodules;
  }

  /**
   * Ant picks the add overload by the nested element's type, so each element type maps to exactly
   * one field.
   */
  @SuppressWarnings("unused")
  public void add(ModuleNameType moduleName) {
    this.moduleName = moduleName;
  }

  @SuppressWarnings("unused")
  public void add(LocationType projectLocation) {
    this.projectLocation = projectLocation;
  }

  @SuppressWarnings("unused")
  public void add(ClasspathType classpath) {
    this.classpath = classpath;
  }

  @SuppressWarnings("unused")
  public void add(ProductionSourcesType productionSources) {
    this.productionSources = productionSources;
  }

  @SuppressWarnings("unused")
  public void add(ProductionClassesType productionClasses) {
    this.productionClasses = productionClasses;
  }

  @SuppressWarnings("unused")
  public void add(BuildDirectoryType buildDirectory) {
    this.buildDirectory = buildDirectory;
  }

  @SuppressWarnings("unused")
  public void add(JacocoDestFileType jacocoDestFile) {
    this.jacocoDestFile = jacocoDestFile;
  }

  @SuppressWarnings("unused")
  public void add(JacocoReportType jacocoReport) {
    this.jacocoReport = jacocoReport;
  }

  @SuppressWarnings("unused")
  public void add(JunitReportType junitReport) {
    this.junitReport = junitReport;
  }

  @SuppressWarnings("unused")
  public void add(JacocoFormatsType jacocoFormats) {
    this.jacocoFormats = jacocoFormats;
  }

  @SuppressWarnings("unused")
  public void add(ComplianceLevelType complianceLevel) {
    this.complianceLevel = complianceLevel;
  }

  @SuppressWarnings("unused")
  public void add(TestSourcesType testSources) {
    this.testSources = testSources;
  }

  @SuppressWarnings("unused")
  public void add(TestClassesType testClasses) {
    this.testClasses = testClasses;
  }

  @SuppressWarnings("unused")
  public void add(AntVersionType version) {
    this.version = version;
  }

  @SuppressWarnings("unused")
  public void add(EncodingType encoding) {
    this.encoding = encoding;
  }

  /**
   * Replacing the holder discards submodules collected before, so only the last submodules element
   * counts.
   */
  @SuppressWarnings("unused")
  public void add(SubmoduleType submodules) {
    this.submodules = submodules;
  }

  /**
   * Converts every path string to a File through java.nio; Paths.get throws InvalidPathException
   * for strings the default filesystem rejects.
   */
  @Nonnull
  private List<File> allOf(final String[] list) {
    return Arrays.stream(list)
        .map(Paths::get)
        .map(Path::toFile)
        .collect(Collectors.toList());
  }

  /**
   * Converts only the first string, if there is one, and ignores later entries.
   */
  @Nonnull
  private Optional<File> firstOf(final String[] list) {
    return Arrays.stream(list)
        .findFirst()
        .map(Paths::get)
        .map(Path::toFile);
  }
}
