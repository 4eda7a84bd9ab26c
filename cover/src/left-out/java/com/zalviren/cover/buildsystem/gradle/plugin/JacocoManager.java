/*
 * Wires JaCoCo coverage into a Gradle project's `test` task once the project has been evaluated,
 * but only if the Java plugin is present. `configure(Project)` defers the work to `afterEvaluate`;
 * `configurePlugins` applies JacocoPlugin, and `configureTasks` then tunes `test` and
 * `jacocoTestReport` from project properties and adds three helper tasks. The helpers clear the
 * old XML report, ensure an exec file exists before reporting, and shuttle JUnit XML results
 * through a sibling `diffblueTemp` directory. The `mergeCoverage` property switches between
 * keeping earlier results and starting fresh, and every configured task is kept out of up-to-date
 * checks so coverage is always recomputed.
 */
package com.zalviren.cover.buildsystem.gradle.plugin;

import groovy.json.JsonOutput;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.tasks.testing.TestFramework;
import org.gradle.api.internal.tasks.testing.junit.JUnitTestFramework;
import org.gradle.api.internal.tasks.testing.junitplatform.JUnitPlatformTestFramework;
import org.gradle.api.internal.tasks.testing.testng.TestNGTestFramework;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.testing.Test;
import org.gradle.internal.impldep.org.apache.commons.io.FileUtils;
import org.gradle.internal.impldep.org.jetbrains.annotations.VisibleForTesting;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;
import org.gradle.testing.jacoco.plugins.JacocoTaskExtension;
import org.gradle.testing.jacoco.tasks.JacocoReport;

class JacocoManager {

  /**
   * Target project; every task lookup and creation goes through its task container.
   */
  private final Project project;
  private static final Logger logger = Logging.getLogger(JacocoManager.class);

  /**
   * Helper that receives a preferred action plus an alternative, used wherever the Gradle API
   * differs between versions.
   */
  private final Safely safely;

  /**
   * Entry point: configuration is deferred to afterEvaluate so build-script settings such as the
   * test framework, report locations and -P properties are already in place when read.
   */
  static void configure(Project project) {
    JacocoManager jacocoManager = new JacocoManager(project);
    project.afterEvaluate(ignored -> jacocoManager.configure());
  }

  JacocoManager(Project project) {
    this.project = project;
    this.safely = new Safely(logger);
  }

  /**
   * Tasks are only touched when configurePlugins found the Java plugin, since the `test` and
   * `jacocoTestReport` tasks are looked up by name and would otherwise be absent.
   */
  void configure() {
    if (configurePlugins()) {
      configureTasks();
    }
  }

  /**
   * Returns false without side effects for non-Java projects; otherwise applies JaCoCo, which
   * registers the report task and the per-test-task extension used below.
   */
  boolean configurePlugins() {
    if (!project.getPlugins().hasPlugin(JavaPlugin.class)) {
      return false;
    }
    logger.info("Configuring Jacoco Plugin for use with Diffblue Cover");
    project.getPlugins().apply(JacocoPlugin.class);
    return true;
  }

  void configureTasks() {

    // Read before configureTestTask runs, because in merge mode that step redirects the
    // destination to tag_test.exec; this keeps the original path so both files can be fed to the
    // report.
    Optional<Path> defaultExecFile = getDefaultExecFile();

    Test testTask = configureTestTask();
    JacocoReport jacocoReportTask = configureJacocoReportTask(testTask, defaultExecFile);
    Task deletePreviousTask = configureJacocoReportDeletePrevious(jacocoReportTask);
    Task prepareEmptyExecTask = configureJacocoReportPrepareEmptyExecTask(testTask, jacocoReportTask);
    Task moveTestXMLBackTask = configureMoveTestXMLBackTask(testTask);

    // The three created tasks and the report all get caching disabled; the test task itself is
    // left as configured.
    configureTasksDisableCaching(jacocoReportTask, deletePreviousTask, prepareEmptyExecTask, moveTestXMLBackTask);
  }

  private Optional<Path> getDefaultExecFile() {
    Test defaultTestTask = project.getTasks().withType(Test.class).getByName("test");
    JacocoTaskExtension ext = defaultTestTask.getExtensions().getByType(JacocoTaskExtension.class);
    return Optional.ofNullable(ext.getDestinationFile()).map(File::getAbsoluteFile).map(File::toPath);
  }

  /**
   * For each task, the newer doNotTrackState call is tried first; the alternative forces rerunning
   * by declaring outputs never up to date.
   */
  private void configureTasksDisableCaching(Task ...tasks) {
    for (Task task : tasks) {
      safely.runFirst(
          () -> {
            //noinspection deprecation,Since15
            task.doNotTrackState("Cover needs fresh coverage information");
          },
          () -> task.getOutputs().upToDateWhen(spec -> false));
    }
  }

  /**
   * Only a property whose value equals the String "true" enables merging; absent properties,
   * "TRUE", or a non-String object such as Boolean.TRUE all yield false.
   */
  @VisibleForTesting
  boolean isMergeCoverageEnabled() {
    return Optional.ofNullable(
            project.findProperty("mergeCoverage")
        )
        .map("true" :: equals)
        .orElse(false);
  }

  private Test configureTestTask() {
    Test testTask = project.getTasks().withType(Test.class).getByName("test");
    logger.info("Configuring task {} for use with Diffblue Cover", testTask.getPath());

    // A present property always sets the flag: "true" sets true and any other value, e.g. "yes",
    // sets false; an absent property leaves the task's own setting.
    Optional.ofNullable(project.findProperty("ignoreFailures"))
        .map("true" :: equals)
        .ifPresent(testTask::setIgnoreFailures);
    // Each value is added as a single pattern; a comma-separated string is not split.
    Optional.ofNullable(project.findProperty("excludeTests"))
        .map(Object::toString)
        .ifPresent(testTask::exclude);
    Optional.ofNullable(project.findProperty("includeTests"))
        .map(Object::toString)
        .ifPresent(testTask::include);
    Optional<String> includeGroup = Optional.ofNullable(project.findProperty("includeGroup")).map(Object::toString);
    Optional<String> excludeGroup = Optional.ofNullable(project.findProperty("excludeGroup")).map(Object::toString);

    logger.info("ignoreFailures: {}", testTask.getIgnoreFailures());
    logger.info("excludes: {}", testTask.getExcludes());
    logger.info("includes: {}", testTask.getIncludes());
    if (includeGroup.isPresent()) {
      logger.info("includeGroup: {}", includeGroup.get());
    }
    if (excludeGroup.isPresent()) {
      logger.info("excludeGroup: {}", excludeGroup.get());
    }
    if (!includeGroup.isPresent() && !excludeGroup.isPresent()) {
      logger.info("No group filtering configured");
    }

    if (testTask == null) {
      return testTask;
    }

    // Reads the JaCoCo destination that JacocoPlugin gave this task; when it is null nothing is
    // redirected.
    Optional<Path> execFilePath = getExecFilePath(testTask);

    if (execFilePath.isPresent()) {
      Path tmpExecFilePath;
      // Example: with merging and destination build/jacoco/test.exec, data goes to
      // build/jacoco/tag_test.exec, leaving test.exec from an earlier run untouched.
      if (isMergeCoverageEnabled()) {
        tmpExecFilePath = getTagExecPath(execFilePath.get());
      } else {
        tmpExecFilePath = execFilePath.get();
      }
      logger.info("Saving execution data to: {}", tmpExecFilePath);
      JacocoTaskExtension ext = testTask.getExtensions().getByType(JacocoTaskExtension.class);
      ext.setDestinationFile(tmpExecFilePath.toFile());
    }

    // Group filters are applied according to the framework's concrete type; an unrecognised or
    // null framework only logs a warning and keeps its existing filters.
    TestFramework testFramework = testTask.getTestFramework();
    if (testFramework == null) {
      logger.warn("TestFramework is not set");
      return testTask;
    }
    logger.info("testFramework: {}", testFramework.getClass());
    if (testFramework instanceof JUnitPlatformTestFramework) {
        setJunit5Tag((JUnitPlatformTestFramework) testFramework, includeGroup, excludeGroup);
    } else if (testFramework instanceof JUnitTestFramework) {
      setJunit4Categories((JUnitTestFramework) testFramework, includeGroup, excludeGroup);
    } else if (testFramework instanceof TestNGTestFramework) {
      setTestNGGroups((TestNGTestFramework) testFramework, includeGroup, excludeGroup);
    } else {
      logger.warn("TestFramework is not supported");
    }

    logger.info("Getting testXMLPath");
    // The JUnit XML output location is a directory; diffblueTemp is created beside it, e.g.
    // build/test-results/test and build/test-results/diffblueTemp.
    Path testXMLPath = testTask.getReports().getJunitXml()
        .getOutputLocation().get().getAsFile().toPath();
    logger.info("testXMLPath exists: {}", testXMLPath.toFile().exists());
    Path diffblueTempPath =  testXMLPath.getParent().resolve("diffblueTemp");
    logger.info("diffblueTempPath: {}", diffblueTempPath.toFile());

    if (!diffblueTempPath.toFile().exists()) {
      logger.info("Creating diffblueTempPath");
      // Only the single directory level is created; the result of mkdir is not checked and the
      // exists checks below cover a failure.
      diffblueTempPath.toFile().mkdir();
    }

    // Without merging, results left in diffblueTemp by an earlier run are discarded; only files
    // are deleted, and subdirectories stay in place.
    if (!isMergeCoverageEnabled() && diffblueTempPath.toFile().exists()) {
      safely.runFirst(
          () -> {
            try {
              Files.walkFileTree(diffblueTempPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs)
                    throws IOException {
                  Files.delete(filePath);
                  return FileVisitResult.CONTINUE;
                }
              });
            } catch (IOException exception) {
              // A failed deletion is logged at info level and does not stop configuration.
              logger.info("Failed delete files: {}", exception);
            }
          },
          () -> logger.info("No files to move"));
    }

    logger.info("diffblueTempPath exists after mkdir: {}", diffblueTempPath.toFile().exists());
    return testTask;
  }

  /**
   * Keeps the directory and replaces the file name, so any exec path maps to tag_test.exec beside
   * it.
   */
  private static Path getTagExecPath(Path diffblueTestExec) {
    return Paths.get(diffblueTestExec.getParent().toString(),
        "tag_test.exec");
  }

  /**
   * JUnit 5 tags and TestNG groups take the raw group name; an absent group sets an empty set,
   * which clears any filter set in the build script.
   */
  private static void setJunit5Tag(JUnitPlatformTestFramework testFramework, Optional<String> includeGroup, Optional<String> excludeGroup) {
    setGroup(set -> testFramework.getOptions().setIncludeTags(set), includeGroup);
    setGroup(set -> testFramework.getOptions().setExcludeTags(set), excludeGroup);
  }

  /**
   * JUnit 4 categories are class names, so each group passes through the String overload below to
   * expand the short annotation name before being set.
   */
  private static void setJunit4Categories(JUnitTestFramework testFramework, Optional<String> includeGroup, Optional<String> excludeGroup) {
    setGroup(set -> testFramework.getOptions().setIncludeCategories(set), includeGroup.map(g -> setGroup(g)));
    setGroup(set -> testFramework.getOptions().setExcludeCategories(set), excludeGroup.map(g -> setGroup(g)));
  }

  private static void setTestNGGroups(TestNGTestFramework testFramework, Optional<String> includeGroup, Optional<String> excludeGroup) {
    setGroup(set -> testFramework.getOptions().setIncludeGroups(set), includeGroup);
    setGroup(set -> testFramework.getOptions().setExcludeGroups(set), excludeGroup);
  }

  /**
   * Only the exact value "MaintainedByDiffblue" becomes
   * "com.zalviren.cover.annotations.MaintainedByDiffblue"; any other value, and null, is returned
   * unchanged.
   */
  private static String setGroup(String s) {
    return s != null && s.equals("MaintainedByDiffblue") ? "com.zalviren.cover.annotations." + s : s;
  }

  /**
   * Wraps the value as a one-element set or an empty set; the consumer always receives a set, so
   * the setter is called even when no group is given.
   */
  @VisibleForTesting
  static void setGroup(Consumer<Set> setGroupConsumer, Optional<String> group) {
    if (group.isPresent()) {
      setGroupConsumer.accept(Collections.singleton(group.get()));
    } else {
      setGroupConsumer.accept(Collections.emptySet());
    }
  }

  private JacocoReport configureJacocoReportTask(Test testTask, Optional<Path> defaultExecFile) {
    JacocoReport jacocoReportTask = project.getTasks().withType(JacocoReport.class).getByName("jacocoTestReport");
    logger.info("Configuring task {} for use with Diffblue Cover", jacocoReportTask.getPath());

      // Being a finalizer, the report runs after `test` even when tests fail, and is not scheduled
      // unless `test` runs.
      testTask.finalizedBy(jacocoReportTask);
      // Read after configureTestTask, so in merge mode this already ends in tag_test.exec and
      // getTagExecPath returns the same file.
      Optional<Path> execFilePath = getExecFilePath(testTask);
      if (execFilePath.isPresent() && isMergeCoverageEnabled()) {

        Path tagExecFilePath = getTagExecPath(execFilePath.get());

        if (defaultExecFile.isPresent()) {
          logger.info("Adding exec files to make report: {}, {}", defaultExecFile.get(), tagExecFilePath);
          // Example: report data becomes build/jacoco/test.exec plus build/jacoco/tag_test.exec,
          // so coverage from earlier runs and the current run is combined.
          jacocoReportTask.executionData(defaultExecFile.get(), tagExecFilePath);
        } else {
          logger.info("Adding exec files to make report: {}", tagExecFilePath);
          jacocoReportTask.executionData(tagExecFilePath);
        }
      }
      logger.info("executionData: {}", jacocoReportTask.getExecutionData());
      logger.info("exec files to make report: {}", jacocoReportTask.getExecutionData().getFiles());
      logger.info("exec files to make report from: {}", jacocoReportTask.getExecutionData().getFrom());

    // Replaces any existing onlyIf conditions, so the report is never skipped by them.
    jacocoReportTask.setOnlyIf(spec -> true);
    setJacocoReportXmlRequired(jacocoReportTask);
    // After the report is generated, emits one log line such as
    // {"jacocoXmlReport":"/abs/path/report.xml"} between fixed markers so it can be found in build
    // output; the value is null when no location could be determined.
    jacocoReportTask.doLast(task -> {
      Map<String, String> yson = Collections.singletonMap("jacocoXmlReport",
          getJacocoReportOutputLocation(jacocoReportTask)
              .map(File::getAbsoluteFile)
              .map(File::toString)
              .orElse(null));
      String json = JsonOutput.toJson(yson);
      logger.info("(diffblue-json){}(/diffblue-json)", json);
    });
    return jacocoReportTask;
  }

  /**
   * Same lookup as getDefaultExecFile, but for whatever destination the given task currently has.
   */
  private Optional<Path> getExecFilePath(Test testTask) {
    JacocoTaskExtension ext = testTask.getExtensions().getByType(JacocoTaskExtension.class);
    return Optional.ofNullable(ext.getDestinationFile()).map(File::getAbsoluteFile).map(File::toPath);
  }

  private Task configureJacocoReportDeletePrevious(JacocoReport jacocoReport) {
    // Named from the report, e.g. jacocoTestReportDeletePrevious; the report depends on it so it
    // runs first.
    return project.getTasks().create(jacocoReport.getName() + "DeletePrevious", task -> {
      logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

      jacocoReport.dependsOn(task);

      getJacocoReportOutputLocation(jacocoReport).ifPresent(file -> {
        logger.info("Adding {} to be deleted", file);
        // Registered as a destroyable only when the XML report location could be resolved.
        task.getDestroyables().register(file);
      });
    });
  }

  /**
   * The task is created only when this method is called; it would run before `test` and register
   * diffblueTemp as destroyable only when not merging and the directory exists at configuration
   * time.
   */
  private Task configureMoveTestXMLTask(Test test) {
    return project.getTasks().create(test.getName() + "MoveTestXML", task -> {
      logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

      test.dependsOn(task);

      logger.info("Getting testXMLPath");
      Path testXMLPath = test.getReports().getJunitXml()
          .getOutputLocation().get().getAsFile().toPath();
      logger.info("testXMLPath exists: {}", testXMLPath.toFile().exists());
      Path diffblueTempPath =  testXMLPath.getParent().resolve("diffblueTemp");
      logger.info("diffblueTempPath: {}", diffblueTempPath.toFile());

      if (isMergeCoverageEnabled()) {
        logger.info("Not adding {} to be deleted - merging", diffblueTempPath);
      } else {
        if (diffblueTempPath.toFile().exists()) {
          logger.info("diffblueTempPath files: {}", diffblueTempPath.toFile().listFiles());
          logger.info("Adding {} to be deleted - no merging and diffbluePath exists", diffblueTempPath);
          task.getDestroyables().register(diffblueTempPath);
          }
        }
    });
  }

  private Task configureMoveTestXMLBackTask(Test test) {
    // Finalizer of `test`, so it runs after tests complete, including failed runs.
    return project.getTasks().create(test.getName() + "MoveTestXMLBack", task -> {
      logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

      test.finalizedBy(task);

      // Checked at configuration time: when the XML directory does not exist yet, no action is
      // attached and the task does nothing.
      if (!test.getReports().getJunitXml()
          .getOutputLocation().get().getAsFile().exists()) {
        return;
      }
      final Path testXMLPath = test.getReports().getJunitXml()
          .getOutputLocation().get().getAsFile().toPath();
      logger.info("testXMLPath exists: {}", testXMLPath.toFile().exists());
      final Path diffblueTempPath =  testXMLPath.getParent().resolve("diffblueTemp");

      logger.info("diffblueTempPath before: {}", diffblueTempPath.toFile().listFiles());
      logger.info("textXmlPAth files before: {}", testXMLPath.toFile().listFiles());

      // Paths are captured at configuration time; the action only runs if diffblueTemp exists at
      // execution time.
      task.doLast(new Action<Task>() {
        @Override
        public void execute(Task task) {
          if (diffblueTempPath.toFile().exists()) {
            safely.runFirst(
                () -> {
                  try {
                    // Merging copies saved XML results from diffblueTemp into the report
                    // directory; otherwise current results are copied into diffblueTemp. Files are
                    // copied, not moved, and in both directions existing targets are skipped.
                    if (isMergeCoverageEnabled()) {
                      Files.walkFileTree(diffblueTempPath, new SimpleFileVisitor<Path>(){
                        @Override
                        public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs)
                            throws IOException {
                          Path targetPath = testXMLPath.resolve(filePath.getFileName());
                          // Only names ending in .xml in any case, e.g. TEST-Foo.XML, are copied;
                          // REPLACE_EXISTING never applies because existing targets were already
                          // excluded.
                          if (!Files.exists(targetPath) && targetPath.getFileName().toString().toUpperCase()
                              .endsWith(".XML")) {
                            logger.info("Moving {} to {}", filePath, targetPath);
                            Files.copy(filePath, targetPath,
                                StandardCopyOption.REPLACE_EXISTING);
                          }
                          return FileVisitResult.CONTINUE;
                        }
                      });
                    } else {
                      Files.walkFileTree(testXMLPath, new SimpleFileVisitor<Path>(){
                        @Override
                        public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs)
                            throws IOException {
                          Path targetPath = diffblueTempPath.resolve(filePath.getFileName());
                          if (!Files.exists(targetPath) && targetPath.getFileName().toString().toUpperCase()
                              .endsWith(".XML")) {
                            logger.info("Moving {} to {}", filePath, targetPath);
                            Files.copy(filePath, targetPath,
                                StandardCopyOption.REPLACE_EXISTING);
                          }
                          return FileVisitResult.CONTINUE;
                        }
                      });
                    }
                  } catch (IOException exception) {
                    // IO failures are logged at info level and do not fail the build.
                    logger.info("Failed to move files: {}", exception);
                  }

                },
                () -> logger.info("No files to move"));
          }
        }
      });

    });
  }

  /**
   * Copies a directory tree or a single file using Gradle's bundled commons-io.
   */
  private static void copyContents(File src, File dest) throws IOException {
    if (src.isDirectory()) {
      FileUtils.copyDirectory(src, dest);
    } else {
      FileUtils.copyFile(src, dest);
    }
  }

  private Task configureJacocoReportPrepareEmptyExecTask(Test testTask, JacocoReport jacocoReportTask) {
    // Runs between `test` and the report so the report always finds an exec file, even when no
    // tests ran.
    return project.getTasks().create(jacocoReportTask.getName() + "PrepareEmptyExec", task -> {
      logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

      task.dependsOn(testTask);
      jacocoReportTask.dependsOn(task);

      // Read when the task is created, after configureTestTask, so in merge mode this is
      // tag_test.exec.
      JacocoTaskExtension ext = testTask.getExtensions().getByType(JacocoTaskExtension.class);
      Optional<Path> executionDataFile =
              Optional.ofNullable(ext.getDestinationFile()).map(File::getAbsoluteFile).map(File::toPath);
      executionDataFile.ifPresent(path -> {
        // Declaring the file as output lets Gradle order this task against other tasks that use
        // it.
        task.getOutputs().file(path);
        task.doLast(new Action<Task>() {
              @Override
              public void execute(Task task) {
                logger.info("preparing empty exec: {}", path);
                // An existing exec file is never overwritten; a missing one is created as a
                // zero-length file, with parent directories first, and IO errors are ignored so a
                // failure here only shows up later in the report.
                if (!Files.exists(path)) {
                  try {
                    Files.createDirectories(path.getParent());
                  } catch (IOException exception) {
                    // ignoring
                  }
                  try {
                    Files.createFile(path);
                  } catch (IOException exception) {
                    // ignoring
                  }
                } else {
                  logger.info("not creating empty exec: {}", path);
                }
              }
            }
        );
      });
    });
  }

  /**
   * The XML report is required because its path is what the report task's log line announces.
   */
  private void setJacocoReportXmlRequired(JacocoReport jacocoReportTask) {
    jacocoReportTask.reports(reports -> safely.runFirst(
        // Use Report.getRequired().
        () -> reports.getXml().getRequired().set(true),
        // Fall back to Report.setEnabled().
        () -> reports.getXml().setEnabled(true)
    ));
  }

  /**
   * Returns an absolute file, or empty if neither API yields one, which makes the JSON value null
   * and skips destroyable registration.
   */
  private Optional<File> getJacocoReportOutputLocation(JacocoReport report) {
    return safely.getFirst(
        // Use Report.getOutputLocation()
        () -> report.getReports().getXml().getOutputLocation().get().getAsFile(),
        // Use SingleFileReport.getDestination()
        () -> report.getReports().getXml().getDestination()
    ).map(File::getAbsoluteFile);
  }
}
