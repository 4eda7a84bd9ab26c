/*
 * Holds the options for one assertion-suggestion run, filled either by picocli from command-line
 * flags or in code through build and the chained setters, each of which returns this. The method
 * signature is the single source of the class, method and package names: each derived getter
 * re-parses it on every call, so changing it through methodSignature changes all of them.
 * AssertionGenerator reads the two classpaths to build its class loader, the index options to open
 * or build the index, and the timeout, framework and one-line flag to run the test and filter the
 * results.
 */
package com.zalviren.assertion;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import com.zalviren.cover.runner.RunnerType;

import picocli.CommandLine;

/**
 * Configuration class for how the assertion generator runs.
 *
 * <p>Includes information such as:
 *
 * - The method-under-test configuration (method name, class name, signature).
 *
 * - The paths of all the projects' classes along with any dependency classes, located in
 * fullClasspath and applicationClasspath.
 *
 * - Any additional configuration such as timeouts or the test framework to run with.
 */
@CommandLine.Command(
    name = "assertion-suggestion",
    description = "Generates assertion suggestions from a designated unit test and line number.",
    mixinStandardHelpOptions = true,
    version = "1.0")
public final class AssertionConfig implements Serializable {
  /**
   * Expected as a dotted class and method name, a colon, then the rest of the signature; every
   * derived-name getter depends on that colon being present.
   */
  @CommandLine.Option(
      names = {"-m", "--method-signature"},
      description = "Signature of the method to analyse.",
      required = true)
  private String methodSignature = "";

  /**
   * The -1 is only the value before parsing, since picocli requires the flag and build sets it
   * directly.
   */
  @CommandLine.Option(
      names = {"-l", "--line-number"},
      description = "Line at which we want to generate an assertion.",
      required = true)
  private int lineNumber = -1;

  /**
   * The chosen RunnerType supplies the runner through getRunner, given the run's class loader.
   */
  @CommandLine.Option(
      names = {"-f", "--test-framework"},
      description =
          "Test framework we should use to run the method. The default one uses reflection, the "
              + "other supported frameworks are JUnit4 and JUnit5. Note that if the tests are meant "
              + "for JUnit and the test framework is not specified this will lead to tags such as "
              + "@BeforeAll to be ignored by the instrumentation which means incorrect tests or no "
              + "tests can be generated.",
      defaultValue = "None")
  private RunnerType testFramework = RunnerType.None;

  /**
   * When true, any suggested assertion containing the platform line separator is removed after
   * synthesis.
   */
  @CommandLine.Option(
      names = "--one-line-only",
      description =
          "Should we filter out assertions that require some setup code which prevents them from "
              + "fitting on one line.",
      defaultValue = "false")
  private boolean oneLineOnly = false;

  /**
   * These entries are added to the class loader before the application classpath entries.
   */
  @CommandLine.Option(
      names = {"-c", "--full-classpath"},
      arity = "1..*",
      description =
          "Space-separated list of paths composing the full classpath (including application, "
              + "dependencies, and rt.jar).")
  private List<String> fullClasspath = new LinkedList<>();

  /**
   * The class file to instrument is searched for only in these entries, in list order.
   */
  @CommandLine.Option(
      names = {"-a", "--application-classpath"},
      arity = "1..*",
      description = "Space-separated list of paths including the classpath for the main application.")
  private List<String> applicationClasspath = new LinkedList<>();

  /**
   * Left empty, opening the index throws IllegalArgumentException in the generator, so this must
   * be set before suggestAssertions.
   */
  @CommandLine.Option(
      names = {"-i", "--index-database"},
      description = "Directory containing the fuzztest index database for the project. "
          + "If not provided, the database will be build in a temporary directory.",
      defaultValue = "")
  private String indexDatabase = "";

  /**
   * Zero or a negative value makes the generator wait for the runner with no time limit.
   */
  @CommandLine.Option(
      names = {"-t", "--timeout"},
      description = "Upper-bound on the time in seconds we are willing to wait for the runner of "
          + "the test to terminate.",
      defaultValue = "3")
  private long timeoutSeconds = 3;

  /**
   * Consulted only when the folder at indexDatabase is missing or its index is not ready; the
   * index is then built before it is opened.
   */
  @CommandLine.Option(
      names = {"-b", "--create-index-if-none-exists"},
      description = "Creates an index at --index-database if none exists. Should only be used "
          + "debugging/ease of use, as the index thread is meant to be kept alive.",
      defaultValue = "false")
  private boolean createIndexIfNoneExists = false;

  /**
   * Sets only the two required values; every other field keeps its default, so indexDatabase is
   * still empty and must be set before use.
   */
  public static AssertionConfig build(String methodSignature, int lineNumber) {
    return new AssertionConfig()
        .methodSignature(methodSignature)
        .lineNumber(lineNumber);
  }

  /**
   * Cuts at the last colon, so "a.b.C.m:(I)V" gives "a.b.C.m"; with no colon, lastIndexOf returns
   * -1 and substring throws StringIndexOutOfBoundsException.
   */
  public final String getClassAndMethodName() {
    return getMethodSignature().substring(0, getMethodSignature().lastIndexOf(':'));
  }

  /**
   * Text after the last dot, so "a.b.C.m" gives "m"; with no dot the index is -1 + 1 = 0 and the
   * whole name is returned.
   */
  public final String getMethodName() {
    String classAndMethodName = getClassAndMethodName();
    return classAndMethodName.substring(classAndMethodName.lastIndexOf('.') + 1);
  }

  /**
   * "a.b.C.m" gives "a.b.C"; with no dot there is no class part and the empty string is returned.
   */
  public final String getClassName() {
    int indexOfName = getClassAndMethodName().lastIndexOf('.');

    if (indexOfName == -1) {
      return "";
    }

    return getClassAndMethodName().substring(0, indexOfName);
  }

  /**
   * "a.b.C" gives "a.b"; a class name without a dot yields the empty string.
   */
  public final String getPackageName() {
    String className = getClassName();
    int indexOfName = className.lastIndexOf('.');

    if (indexOfName == -1) {
      return "";
    }

    return className.substring(0, indexOfName);
  }

  public final RunnerType getTestFramework() {
    return testFramework;
  }

  public final AssertionConfig testFramework(RunnerType testFramework) {
    this.testFramework = testFramework;
    return this;
  }

  public final String getMethodSignature() {
    return methodSignature;
  }

  public final AssertionConfig methodSignature(String methodSignature) {
    this.methodSignature = methodSignature;
    return this;
  }

  public final int getLineNumber() {
    return lineNumber;
  }

  public final AssertionConfig lineNumber(int lineNumber) {
    this.lineNumber = lineNumber;
    return this;
  }

  public final List<String> getFullClasspath() {
    return fullClasspath;
  }

  /**
   * Stores the caller's list itself, so later changes to that list are seen here.
   */
  public final AssertionConfig fullClasspath(List<String> fullClasspath) {
    this.fullClasspath = fullClasspath;
    return this;
  }

  public final List<String> getApplicationClasspath() {
    return applicationClasspath;
  }

  public final AssertionConfig applicationClasspath(List<String> applicationClasspath) {
    this.applicationClasspath = applicationClasspath;
    return this;
  }

  public final AssertionConfig indexDatabase(String i) {
    this.indexDatabase = i;
    return this;
  }

  public final AssertionConfig createIndexIfNoneExists(boolean createIndex) {
    this.createIndexIfNoneExists = createIndex;
    return this;
  }

  public final String getIndexDatabase() {
    return indexDatabase;
  }

  public final boolean isCreateIndexIfNoneExists() {
    return createIndexIfNoneExists;
  }

  public final long getTimeoutSeconds() {
    return timeoutSeconds;
  }

  public final AssertionConfig timeoutSeconds(long timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
    return this;
  }

  public final AssertionConfig oneLineOnly(boolean oneLineOnly) {
    this.oneLineOnly = oneLineOnly;
    return this;
  }

  public final boolean isOneLineOnly() {
    return oneLineOnly;
  }
}
