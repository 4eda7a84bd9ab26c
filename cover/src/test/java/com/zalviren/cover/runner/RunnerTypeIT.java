package com.zalviren.cover.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.IsolationJarLoadingMessage;
import com.zalviren.cover.utils.DefaultConfiguration;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each runner on small test classes that the test compiles; the frameworks' factories come from
 * the built Spring isolation jar.
 */
class RunnerTypeIT {

  private static final String[][] TESTS = {
    {"demo/Four.java", "package demo; public class Four {"
        + " @org.junit.Test public void adds() { org.junit.Assert.assertEquals(2, 1 + 1); }"
        + " @org.junit.Test public void fails() { org.junit.Assert.fail(\"four\"); } }"},
    {"demo/Five.java", "package demo; public class Five {"
        + " @org.junit.jupiter.api.Test void adds() {}"
        + " @org.junit.jupiter.api.Test void fails() { throw new IllegalStateException(\"five\"); } }"},
    {"demo/Ng.java", "package demo; public class Ng {"
        + " @org.testng.annotations.Test public void adds() {}"
        + " @org.testng.annotations.Test public void fails() { throw new IllegalStateException(\"ng\"); } }"},
  };

  @TempDir static Path dir;
  private static ClassLoader user;

  @BeforeAll
  static void compileTests() throws Exception {
    List<String> args = new java.util.ArrayList<>(List.of("-d", dir.toString(), "-cp",
        System.getProperty("java.class.path")));
    for (String[] source : TESTS) {
      Path file = dir.resolve(source[0]);
      Files.createDirectories(file.getParent());
      Files.writeString(file, source[1]);
      args.add(file.toString());
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    user = new URLClassLoader(new URL[] {dir.toUri().toURL()}, RunnerTypeIT.class.getClassLoader());
  }

  /** Runs as the program runs user tests: with the user's loader as context class loader. */
  private static List<String> run(RunnerType type, String testClass, String method) throws Exception {
    Thread.currentThread().setContextClassLoader(user);
    try {
      return type.getRunner(user).runTest(user.loadClass(testClass), method).stream()
          .map(Throwable::getMessage)
          .collect(Collectors.toList());
    } finally {
      Thread.currentThread().setContextClassLoader(RunnerTypeIT.class.getClassLoader());
    }
  }

  @Test
  void frameworksRunAClassOrOneMethodAndReportTheFailures() throws Exception {
    assertEquals(List.of("four"), run(RunnerType.JUnit4, "demo.Four", null));
    assertEquals(List.of(), run(RunnerType.JUnit4, "demo.Four", "adds"));
    assertEquals(List.of("five"), run(RunnerType.JUnit5, "demo.Five", null));
    assertEquals(List.of(), run(RunnerType.JUnit5, "demo.Five", "adds"));
    assertEquals(List.of("four"), run(RunnerType.JUnit5, "demo.Four", "fails"));
    assertEquals(List.of("ng"), run(RunnerType.TestNG, "demo.Ng", null));
    assertEquals(List.of(), run(RunnerType.TestNG, "demo.Ng", "adds"));
  }

  @Test
  void junit5ReportsAMissingMethodAndAClassWithoutTests() throws Exception {
    assertEquals(List.of("No method matching the given name"), run(RunnerType.JUnit5, "demo.Five", "nope"));
    assertEquals(List.of("No runnable methods"), run(RunnerType.JUnit5, "demo.Ng", null));
  }

  @Test
  void plainRunnerInvokesOneMethodAndThrowsItsFailure() throws Exception {
    assertEquals(List.of(), run(RunnerType.None, "demo.Four", "adds"));
    assertEquals(List.of("nope"), run(RunnerType.None, "demo.Four", "nope"));
    assertThrows(BaseException.class, () -> run(RunnerType.None, "demo.Four", "fails"));
  }

  @Test
  void aMissingIsolationJarIsReported() {
    String property = DefaultConfiguration.DIFFBLUE_SPRING_ISOLATION_JAR_PROPERTY;
    System.setProperty(property, dir.resolve("absent.jar").toString());
    try {
      BaseException thrown =
          assertThrows(BaseException.class, () -> run(RunnerType.JUnit4, "demo.Four", null));
      assertInstanceOf(IsolationJarLoadingMessage.class, thrown.getBaseMessage());
      assertTrue(thrown.getMessage().contains("absent.jar"));
    } finally {
      System.clearProperty(property);
    }
  }
}
