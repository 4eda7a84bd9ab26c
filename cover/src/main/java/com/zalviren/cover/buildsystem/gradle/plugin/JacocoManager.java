/*
 * Sets up a Java project's test task and its JaCoCo report for coverage runs once the build script
 * has been evaluated, and does nothing when the Java plugin is absent. The test task is tuned from
 * project properties: failure handling, include and exclude patterns, and group filters for each
 * test framework. When mergeCoverage is "true", it writes execution data to tag_test.exec beside
 * the default file. Helper tasks are wired around it: before the test, old exec data is deleted;
 * before the report, an empty exec file is prepared and the old report is declared destroyed;
 * after the test, the JUnit XML results are exchanged with a sibling temp folder and the default
 * exec file is restored. Caching and up-to-date checks are switched off for the report and every
 * helper task, so each run recomputes coverage.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.jetbrains.annotations.VisibleForTesting;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;
import org.gradle.testing.jacoco.plugins.JacocoTaskExtension;
import org.gradle.testing.jacoco.tasks.JacocoReport;

/**
 * Holds the project and a Safely helper that every configuration step shares; the helper is handed
 * lambdas for the caching, report-XML and file-moving steps.
 */
class JacocoManager {
  private final Project project;
  private static final Logger logger = Logging.getLogger(JacocoManager.class);
  private final Safely safely;

  /**
   * Defers all work to afterEvaluate, so plugins applied and properties set by the build script
   * are visible when the test task is inspected.
   */
  static void configure(Project project) {
    JacocoManager manager = new JacocoManager(project);
    project.afterEvaluate(ignored -> manager.configure());
  }

  JacocoManager(Project project) {
    this.project = project;
    safely = new Safely(logger);
  }

  void configure() {
    // Task configuration needs the JaCoCo plugin, and therefore the jacocoTestReport task, which
    // configurePlugins applies only when the Java plugin is present.
    if (configurePlugins()) {
      configureTasks();
    }
  }

  /**
   * Returns false and leaves the project untouched when the Java plugin is missing; otherwise
   * applies the JaCoCo plugin, which adds the test task's JaCoCo extension and the
   * jacocoTestReport task that later steps look up by name.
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
    // The default exec path is read first, before configureTestTask may redirect the test's
    // destination to tag_test.exec, because the report and the exec-restore task need the original
    // path; later steps read the test's destination again and see the redirected one.
    Optional<Path> defaultExecFile = getDefaultExecFile();
    Test test = configureTestTask();
    JacocoReport jacocoReportTask = configureJacocoReportTask(test, defaultExecFile);
    Task deletePrevious = configureJacocoReportDeletePrevious(jacocoReportTask);
    Task prepareEmptyExec = configureJacocoReportPrepareEmptyExecTask(test, jacocoReportTask);
    Task moveTestXMLBack = configureMoveTestXMLBackTask(test);
    Task moveBackExecFile = configureMoveBackTestExecTask(test, defaultExecFile);
    Task deletePreviousExecFile = configureDeletePreviousExecFiles(test);
    // The test task itself is not in this list, so only the report and the helper tasks lose state
    // tracking.
    configureTasksDisableCaching(
        jacocoReportTask,
        deletePrevious,
        prepareEmptyExec,
        moveTestXMLBack,
        moveBackExecFile,
        deletePreviousExecFile);
  }

  /**
   * Reads the test task's JaCoCo destination as an absolute path and is empty when none is set;
   * getByName fails if the project has no task named test.
   */
  private Optional<Path> getDefaultExecFile() {
    return Optional.ofNullable(
            project
                .getTasks()
                .withType(Test.class)
                .getByName("test")
                .getExtensions()
                .getByType(JacocoTaskExtension.class)
                .getDestinationFile())
        .map(File::getAbsoluteFile)
        .map(File::toPath);
  }

  /**
   * For each task, doNotTrackState is offered first and an up-to-date check that always answers
   * false is offered as the alternative; either one stops Gradle from skipping the task because
   * its outputs look current.
   */
  private void configureTasksDisableCaching(Task... tasks) {
    for (Task task : tasks) {
      safely.runFirst(
          () ->
              task.doNotTrackState("Cover needs fresh coverage information"),
          () ->
              task.getOutputs().upToDateWhen((t) -> false));
    }
  }

  @VisibleForTesting
  boolean isMergeCoverageEnabled() {
    // Only a value equal to the String "true" enables merging: -PmergeCoverage=true gives true,
    // while "TRUE", "yes" or an absent property give false.
    return Optional.ofNullable(project.findProperty("mergeCoverage"))
        .map("true"::equals)
        .orElse(false);
  }

  private Test configureTestTask() {
    Test test = project.getTasks().withType(Test.class).getByName("test");
    logger.info("Configuring task {} for use with Diffblue Cover", test.getPath());

    // A present ignoreFailures property always sets the flag: "true" sets it to true and any other
    // value, such as "yes", sets it to false; only an absent property keeps the build script's
    // setting.
    Optional.ofNullable(project.findProperty("ignoreFailures"))
        .map("true"::equals)
        .ifPresent(test::setIgnoreFailures);
    // The whole value is passed as one pattern, so unlike the group properties a comma-separated
    // list is not split.
    Optional.ofNullable(project.findProperty("excludeTests"))
        .map(Object::toString)
        .ifPresent(test::exclude);
    Optional.ofNullable(project.findProperty("includeTests"))
        .map(Object::toString)
        .ifPresent(test::include);
    // Group values are kept raw here; splitGroup splits them on commas when they are applied to
    // the framework below.
    Optional<String> includeGroup =
        Optional.ofNullable(project.findProperty("includeGroup")).map(Object::toString);

    Optional<String> excludeGroup =
        Optional.ofNullable(project.findProperty("excludeGroup")).map(Object::toString);

    // Debug
    logger.info("ignoreFailures: {}", test.getIgnoreFailures());
    logger.info("excludes: {}", test.getExcludes());
    logger.info("includes: {}", test.getIncludes());
    if (includeGroup.isPresent()) {
      logger.info("includeGroup: {}", includeGroup.get());
    }
    if (excludeGroup.isPresent()) {
      logger.info("excludeGroup: {}", excludeGroup.get());
    }

    if (!includeGroup.isPresent() && !excludeGroup.isPresent()) {
      logger.info("No group filtering configured");
    }

    // Redirect execution data to the tag exec file when merging coverage
    final Optional<Path> execFile = getExecFilePath(test);
    if (test == null) {
      // Edge case: If we get here there's no test task
      // so nothing more to do.
    } else {
      if (execFile.isPresent()) {
        Path execFilePath = execFile.get();
        if (isMergeCoverageEnabled()) {
          execFilePath = getTagExecPath(execFile.get());
        }
        logger.info("Saving execution data to: {}", execFilePath);
        test.getExtensions()
            .getByType(JacocoTaskExtension.class)
            .setDestinationFile(execFilePath.toFile());
      }
      // apply group filtering to the test framework
      TestFramework testFramework = test.getTestFramework();
      if (testFramework == null) {
        logger.warn("TestFramework is not set");
      } else {
        logger.info("testFramework: {}", testFramework.getClass());
        if (testFramework instanceof JUnitPlatformTestFramework) {
          // junit 5
          setJunit5Tag((JUnitPlatformTestFramework) testFramework, includeGroup, excludeGroup);
        } else if (testFramework instanceof JUnitTestFramework) {
          // junit 4
          setJunit4Categories((JUnitTestFramework) testFramework, includeGroup, excludeGroup);
        } else if (testFramework instanceof TestNGTestFramework) {
          // testng
          setTestNGGroups((TestNGTestFramework) testFramework, includeGroup, excludeGroup);
        } else {
          logger.warn("TestFramework is not supported");
        }
      }

      logger.info("Getting testXMLPath");
      // The JUnit XML output location is a directory, e.g. build/test-results/test, and the temp
      // folder is resolved as its sibling, e.g. under build/test-results.
      Path testXmlPath = test.getReports().getJunitXml().getOutputLocation().get().getAsFile().toPath();

      logger.info("testXMLPath exists: {}", testXmlPath.toFile().exists());

      Path diffblueTempPath = testXmlPath.getParent().resolve("diffblueTemp");
      logger.info("diffblueTempPath: {}", diffblueTempPath.toFile());
      // mkdir creates only the last level of the path, so the parent results folder must already
      // exist for it to succeed.
      if (!diffblueTempPath.toFile().exists()) {
        logger.info("Creating diffblueTempPath");
        diffblueTempPath.toFile().mkdir();
      }
      // clean up any old files in diffblueTempPath
      if (!isMergeCoverageEnabled() && diffblueTempPath.toFile().exists()) {
        safely.runFirst(
            () -> {
              try {
                Files.walkFileTree(
                    diffblueTempPath,
                    new SimpleFileVisitor<Path>() {
                      @Override
                      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                          throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                      }
                    });
              } catch (IOException e) {
                logger.info("Failed delete files: {}", e);
              }
            },
            () -> logger.info("No files to move"));
      }
      logger.info("diffblueTempPath exists after mkdir: {}", diffblueTempPath.toFile().exists());
    }
    return test;
  }

  /**
   * Builds the merge destination in the same folder as the given exec file, e.g.
   * /p/build/jacoco/test.exec gives /p/build/jacoco/tag_test.exec.
   */
  private static Path getTagExecPath(Path execFile) {
    return Paths.get(execFile.getParent().toString(), "tag_test.exec");
  }

  @VisibleForTesting
  static Path getTempExecPath(Path execFile) {
    return Paths.get(execFile.getParent().toString(), "diffblue_temp.exec");
  }

  @VisibleForTesting
  static void setJunit5Tag(
      JUnitPlatformTestFramework testFramework,
      Optional<String> includeGroup,
      Optional<String> excludeGroup) {
    // Both sets are always replaced, so an absent include or exclude property sets that tag filter
    // to an empty set.
    testFramework.getOptions().setIncludeTags(splitGroup(includeGroup));
    testFramework.getOptions().setExcludeTags(splitGroup(excludeGroup));
  }

  @VisibleForTesting
  static void setJunit4Categories(
      JUnitTestFramework testFramework,
      Optional<String> includeGroup,
      Optional<String> excludeGroup) {
    // Names are expanded after splitting, and the LinkedHashSet keeps their order, so "Fast,Slow"
    // gives Fast then Slow.
    testFramework
        .getOptions()
        .setIncludeCategories(
            splitGroup(includeGroup)
                .stream()
                .map(JacocoManager::convertJunit4Category)
                .collect(Collectors.toCollection(LinkedHashSet::new)));

    testFramework
        .getOptions()
        .setExcludeCategories(
            splitGroup(excludeGroup)
                .stream()
                .map(JacocoManager::convertJunit4Category)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
  }

  @VisibleForTesting
  static void setTestNGGroups(
      TestNGTestFramework testFramework,
      Optional<String> includeGroup,
      Optional<String> excludeGroup) {
    testFramework.getOptions().setIncludeGroups(splitGroup(includeGroup));
    testFramework.getOptions().setExcludeGroups(splitGroup(excludeGroup));
  }

  /**
   * Expands exactly two short annotation names to fully qualified names in the annotations
   * package; any other value, including null or an already qualified name, is returned unchanged.
   */
  private static String convertJunit4Category(String category) {
    if (category != null
        && (category.equals("MaintainedByDiffblue") || category.equals("ContributionFromDiffblue"))) {
      return "com.zalviren.cover.annotations." + category;
    }
    return category;
  }

  /**
   * Splits on commas without trimming and drops duplicates while keeping order: "a,b,a" gives [a,
   * b], "a, b" gives [a, " b"], and an absent value gives an empty set.
   */
  private static Set<String> splitGroup(Optional<String> group) {
    return group
        .map(s -> Arrays.stream(s.split(",")).collect(Collectors.toCollection(LinkedHashSet::new)))
        .orElse(new LinkedHashSet<>());
  }

  private JacocoReport configureJacocoReportTask(Test test, Optional<Path> defaultExecFile) {
    JacocoReport jacocoReport = project.getTasks().withType(JacocoReport.class).getByName("jacocoTestReport");
    logger.info("Configuring task {} for use with Diffblue Cover", jacocoReport.getPath());

    // As a finalizer, the report runs after every test run, including a failed one, without being
    // requested on the command line.
    test.finalizedBy(jacocoReport);

    // Add any exec files if option given
    final Optional<Path> execFile = getExecFilePath(test);
    // With merging, the report reads both the default exec file and the tag file, or only the tag
    // file when there is no default destination; without merging, its execution data is left as
    // configured.
    if (execFile.isPresent() && isMergeCoverageEnabled()) {
      Path tagExecPath = getTagExecPath(execFile.get());
      if (defaultExecFile.isPresent()) {
        // There is an exec file created by default
        logger.info("Adding exec files to make report: {}, {}", defaultExecFile.get(), tagExecPath);
        jacocoReport.executionData(defaultExecFile.get(), tagExecPath);
      } else {
        // No default exec file, only the tag exec file is reported
        logger.info("Adding exec files to make report: {}", tagExecPath);
        jacocoReport.executionData(tagExecPath);
      }
    }
    logger.info("executionData: {}", jacocoReport.getExecutionData());
    // setOnlyIf replaces every earlier onlyIf condition with one that always passes, so no
    // predicate can skip the report.
    jacocoReport.setOnlyIf((t) -> true);

    setJacocoReportXmlRequired(jacocoReport);

    // After the report runs, logs its absolute XML path as JSON between marker tags so it can be
    // picked out of the build output, e.g. {"jacocoXmlReport":"/p/report.xml"}; the value is null
    // when the location cannot be read.
    jacocoReport.doLast(
        task -> {
          String json =
              JsonOutput.toJson(
                  Collections.singletonMap(
                      "jacocoXmlReport",
                      getJacocoReportOutputLocation(jacocoReport)
                          .map(File::getAbsoluteFile)
                          .map(File::toString)
                          .orElse(null)));
          logger.info("(diffblue-json){}(/diffblue-json)", json);
        });
    return jacocoReport;
  }

  /**
   * Unlike getDefaultExecFile, reads the destination at call time, so after configureTestTask it
   * returns the tag path when merging.
   */
  private Optional<Path> getExecFilePath(Test test) {
    return Optional.ofNullable(
            test.getExtensions().getByType(JacocoTaskExtension.class).getDestinationFile())
        .map(File::getAbsoluteFile)
        .map(File::toPath);
  }

  private Task configureJacocoReportDeletePrevious(JacocoReport jacocoReport) {

    // Declares the report's XML file as destroyed by a task that the report depends on, so Gradle
    // orders this task before the report.
    return project
        .getTasks()
        .create(
            jacocoReport.getName() + "DeletePrevious",
            task -> {
              logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

              jacocoReport.dependsOn(task);
              getJacocoReportOutputLocation(jacocoReport)
                  .ifPresent(
                      file -> {
                        logger.info("Adding {} to be deleted", file);
                        task.getDestroyables().register(file);
                      });
            });
  }

  private Task configureMoveTestXMLTask(Test test) {
    // Creates a task the test depends on; without merging, it declares the temp folder as
    // destroyed if that folder exists when the task is created.
    return project
        .getTasks()
        .create(
            test.getName() + "MoveTestXML",
            task -> {
              logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

              test.dependsOn(task);

              logger.info("Getting testXMLPath");
              Path testXmlPath = test.getReports().getJunitXml().getOutputLocation().get().getAsFile().toPath();

              logger.info("testXMLPath exists: {}", testXmlPath.toFile().exists());

              Path diffblueTempPath = testXmlPath.getParent().resolve("diffblueTemp");
              logger.info("diffblueTempPath: {}", diffblueTempPath.toFile());


              if (!isMergeCoverageEnabled()) {
                if (diffblueTempPath.toFile().exists()) {
                  logger.info("diffblueTempPath files: {}", diffblueTempPath.toFile().listFiles());
                  logger.info("Adding {} to be deleted - no merging and diffbluePath exists", diffblueTempPath);
                  task.getDestroyables().register(diffblueTempPath);
                }
              } else {
                logger.info("Not adding {} to be deleted - merging", diffblueTempPath);
              }
            });
  }

  private Task configureMoveTestXMLBackTask(Test test) {
    return project
        .getTasks()
        .create(
            test.getName() + "MoveTestXMLBack",
            task -> {
              logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

              // Runs as a finalizer of the test, so it also runs when tests fail.
              test.finalizedBy(task);

              // Evaluated when the task is created, during afterEvaluate and before any test has
              // run in this build; if the XML directory is missing then, no action is added.
              if (!test.getReports().getJunitXml().getOutputLocation().get().getAsFile().exists()) {
                // return if report not generated
                return;
              }

              Path testXmlPath = test.getReports().getJunitXml().getOutputLocation().get().getAsFile().toPath();
              logger.info("testXMLPath exists: {}", testXmlPath.toFile().exists());

              Path diffblueTempPath = testXmlPath.getParent().resolve("diffblueTemp");
              logger.info("diffblueTempPath before: {}", diffblueTempPath.toFile().listFiles());
              logger.info("textXmlPAth files before: {}", testXmlPath.toFile().listFiles());

              // At execution the direction depends on merging: with it, XML files kept in the temp
              // folder are copied into the results directory; without it, this run's XML results
              // are copied into the temp folder. In both directions a name already present at the
              // target is left alone, and files from subfolders land flat in the target folder.
              task.doLast(new Action<Task>() {
                @Override
                public void execute(Task ignored) {

                  if (diffblueTempPath.toFile().exists()) {
                    safely.runFirst(
                        () -> {
                          try {
                            if (isMergeCoverageEnabled()) {
                              Files.walkFileTree(
                                  diffblueTempPath,
                                  new SimpleFileVisitor<Path>() {
                                    @Override
                                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                                        throws IOException {
                                      Path target = testXmlPath.resolve(file.getFileName());
                                      if (!Files.exists(target)
                                          && target.getFileName().toString().toUpperCase().endsWith(".XML")) {
                                        logger.info("Moving {} to {}", file, target);
                                        Files.createDirectories(target.getParent());
                                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                                      }
                                      return FileVisitResult.CONTINUE;
                                    }
                                  });
                            } else {
                              Files.walkFileTree(
                                  testXmlPath,
                                  new SimpleFileVisitor<Path>() {
                                    @Override
                                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                                        throws IOException {
                                      Path target = diffblueTempPath.resolve(file.getFileName());
                                      if (!Files.exists(target)
                                          && target.getFileName().toString().toUpperCase().endsWith(".XML")) {
                                        logger.info("Moving {} to {}", file, target);
                                        Files.createDirectories(target.getParent());
                                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                                      }
                                      return FileVisitResult.CONTINUE;
                                    }
                                  });
                            }
                          } catch (IOException e) {
                            logger.info("Failed to move files: {}", e);
                          }
                        },
                        () -> {
                          logger.info("No files to move");
                        });
                  }
                }
              });
            });
  }

  @VisibleForTesting
  Task configureDeletePreviousExecFiles(Test test) {
    return project
        .getTasks()
        .create(
            test.getName() + "DeletePreviousExecFiles",
            task -> {
              logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

              test.dependsOn(task);

              Optional<Path> execFile = getExecFilePath(test);

              task.doFirst(
                  (t) -> {
                    // A missing file or a failed delete is only logged, so the test still runs.
                    if (execFile.isPresent() && Files.exists(execFile.get())) {
                      logger.info("Adding {} to be deleted", execFile.get());
                      try {
                        Files.delete(execFile.get());
                      } catch (IOException e) {
                        logger.info("Failed to delete previous exec file", e);
                      }
                    }
                  });
            });
  }

  @VisibleForTesting
  Task configureMoveBackTestExecTask(Test test, Optional<Path> defaultExecFile) {
    return project
        .getTasks()
        .create(
            test.getName() + "MoveBackJacocoExec",
            task -> {
              logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

              test.finalizedBy(task);

              // This copy runs now, while the task is configured, not when it executes: with
              // merging, the default exec file from an earlier build is saved to the temp path
              // before the test starts.
              if (isMergeCoverageEnabled()) {
                defaultExecFile.ifPresent(
                    file -> {
                      try {
                        Path tempFile = getTempExecPath(file);
                        if (Files.exists(file)) {
                          logger.info("Copying exec file {} to {}", file, tempFile);
                          Files.copy(file, tempFile, StandardCopyOption.REPLACE_EXISTING);
                        } else {
                          logger.info("Not copying exec file as it doesn't exist: {}", file);
                        }
                      } catch (IOException e) {
                        logger.info("Failed to copy exec file", e);
                      }
                    });
              }
              // After the test, the temp copy is copied back and then deleted only when the
              // default file is absent; if the default file exists, the temp file stays where it
              // is.
              task.doLast(
                  (ignored) -> {
                    defaultExecFile.ifPresent(
                        file -> {
                          try {
                            Path tempFile = getTempExecPath(file);
                            if (Files.exists(tempFile) && !Files.exists(defaultExecFile.get())) {
                              logger.info("Moving temp exec file {} back to {}", tempFile, defaultExecFile.get());
                              Files.copy(tempFile, defaultExecFile.get());
                              Files.delete(tempFile);
                            }
                          } catch (IOException e) {
                            logger.info("Failed to move exec file back,", e);
                          }
                        });
                  });
            });
  }

  /**
   * Picks a recursive folder copy or a single-file copy depending on whether the source is a
   * folder.
   */
  private static void copyContents(File source, File dest) throws IOException {
    if (source.isDirectory()) {
      FileUtils.copyDirectory(source, dest);
    } else {
      FileUtils.copyFile(source, dest);
    }
  }

  private Task configureJacocoReportPrepareEmptyExecTask(Test test, JacocoReport jacocoReport) {
    // Sits between the test and the report; the path is the test's destination as read when this
    // task is created, which is the tag file when merging, so the report's execution data path
    // exists even when the test wrote nothing.
    return project
        .getTasks()
        .create(
            jacocoReport.getName() + "PrepareEmptyExec",
            task -> {
              logger.info("Configuring task {} for use with Diffblue Cover", task.getPath());

              task.dependsOn(test);
              jacocoReport.dependsOn(task);
              Optional.ofNullable(
                      test.getExtensions().getByType(JacocoTaskExtension.class).getDestinationFile())
                  .map(File::getAbsoluteFile)
                  .map(File::toPath)
                  .ifPresent(
                      path -> {
                        task.getOutputs().file(path);
                        task.doLast(
                            new Action<Task>() {
                              @Override
                              public void execute(Task ignored) {
                                logger.info("preparing empty exec: {}", path);
                                // An existing file is never overwritten, so real coverage from the
                                // test run survives; failures to create the folder or the file are
                                // ignored, and the task still succeeds.
                                if (!Files.exists(path)) {
                                  try {
                                    Files.createDirectories(path.getParent());
                                  } catch (IOException e) {
                                    // Do nothing
                                  }
                                  try {
                                    Files.createFile(path);
                                  } catch (IOException e) {
                                    // Do nothing
                                  }
                                } else {
                                  logger.info("not creating empty exec: {}", path);
                                }
                              }
                            });
                      });
            });
  }

  private void setJacocoReportXmlRequired(JacocoReport jacocoReport) {
    // getRequired forces XML output, which the logged report path points to. (The older
    // setEnabled is gone from the Gradle 8 API.)
    jacocoReport.reports(
        reports ->
            safely.runFirst(
                () -> reports.getXml().getRequired().set(true)));
  }

  /**
   * Gives the report's XML location as an absolute file; it supplies both the DeletePrevious
   * destroyable and the path logged after the report runs.
   */
  private Optional<File> getJacocoReportOutputLocation(JacocoReport jacocoReport) {
    // The output location API; the older getDestination is gone from the Gradle 8 API.
    return safely.<File>getFirst(
            () ->
                jacocoReport.getReports().getXml().getOutputLocation().get().getAsFile())
        .map(File::getAbsoluteFile);
  }
}
