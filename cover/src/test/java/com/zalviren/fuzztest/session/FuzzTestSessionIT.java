package com.zalviren.fuzztest.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.tir.PlannedTest;
import com.zalviren.tir2jdt.SourceGenerator;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

/**
 * The session's scenarios for the methods of a small class are written as tests that compile,
 * run and pass; a collaborator is mocked and the test verifies the call on it.
 */
class FuzzTestSessionIT {

  private static final String ACCOUNT = "package demo;\n"
      + "public class Account {\n"
      + "  private String owner;\n"
      + "  public Account(String owner) { this.owner = owner; }\n"
      + "  public String getOwner() { return owner; }\n"
      + "  public void setOwner(String owner) { this.owner = owner; }\n"
      + "  public String classify(int amount) {\n"
      + "    if (amount < 0) { return \"negative\"; } else if (amount > 100) { return \"large\"; }\n"
      + "    return \"small\";\n"
      + "  }\n"
      + "  public boolean isLarge(int amount) { return amount > 100; }\n"
      + "  public int larger(int a, int b) { return a > b ? a : b; }\n"
      + "}\n";

  private static final String NOTIFIER = "package demo;\n"
      + "public class Notifier {\n"
      + "  public interface Mailer { boolean send(String to); }\n"
      + "  private final Mailer mailer;\n"
      + "  public Notifier(Mailer mailer) { this.mailer = mailer; }\n"
      + "  public String notify(String to) { return mailer.send(to) ? \"sent\" : \"failed\"; }\n"
      + "}\n";

  private static final String POINT = "package demo;\n"
      + "public class Point {\n"
      + "  private final int x;\n"
      + "  public Point(int x) { this.x = x; }\n"
      + "  public boolean equals(Object o) { return o instanceof Point && ((Point) o).x == x; }\n"
      + "  public int hashCode() { return x; }\n"
      + "}\n";

  @Test
  void theMethodsOfAClassGetPassingTests(@TempDir Path dir) throws Exception {
    List<String> tests = writeTests(dir, "Account", ACCOUNT, ".*");
    assertTrue(tests.stream().anyMatch(t -> t.contains(".classify(")), String.join("\n", tests));
    assertTrue(tests.stream().anyMatch(t -> t.contains(".getOwner()")), String.join("\n", tests));
    // Without edge coverage the return-value and numeric-set criteria keep tests of other values.
    assertTrue(tests.stream().anyMatch(t -> t.contains(".isLarge(") && t.contains("assertTrue(")),
        String.join("\n", tests));
    assertTrue(tests.stream().anyMatch(t -> t.contains(".isLarge(") && t.contains("assertFalse(")),
        String.join("\n", tests));
    assertTrue(tests.stream().filter(t -> t.contains(".larger(")).count() > 1,
        String.join("\n", tests));
  }

  @Test
  void equalObjectsGetAnAssertionOnTheirHashCodes(@TempDir Path dir) throws Exception {
    List<String> tests = writeTests(dir, "Point", POINT, "equals");
    assertTrue(tests.stream().anyMatch(t -> t.contains(".hashCode()")
        && t.lastIndexOf("assertEquals(") > t.indexOf(".hashCode()")), String.join("\n", tests));
  }

  @Test
  void aCollaboratorIsMockedAndItsCallVerified(@TempDir Path dir) throws Exception {
    // The constructor alone has no observer to assert on (the engine's missing-observer limit).
    List<String> tests = writeTests(dir, "Notifier", NOTIFIER, "notify");
    assertTrue(tests.stream().anyMatch(t -> t.contains("mock(Notifier.Mailer.class)")
        && t.contains("verify(mailer).send(")), String.join("\n", tests));
  }

  /**
   * Compiles the class, has the session write tests for its methods that match, compiles and runs
   * them. The project's class path holds the class and the Mockito of this test's class path.
   */
  private static List<String> writeTests(Path dir, String name, String source, String methods)
      throws Exception {
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Path file = Files.createDirectories(dir.resolve("src/demo")).resolve(name + ".java");
    Files.writeString(file, source);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", classes.toString(), file.toString()));
    Configuration configuration =
        Configuration.buildConfiguration(dir, Classpath.parseClasspath(classes + File.pathSeparator
            + Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> entry.matches(".*(mockito|byte-buddy|objenesis).*"))
                .collect(Collectors.joining(File.pathSeparator))))
            .withTestOutputDirectory(dir.resolve("tests"))
            .withObserverMethodSpecification(new MethodSpecification())
            .withComplianceLevel(ComplianceLevel.getDefault())
            .withPerMethodTimeouts(CommonsDefaults.PER_METHOD_TIMEOUTS);
    List<MethodIdentifier> targets = new ArrayList<>();
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()})) {
      MethodIdentifier.findAll(loader.loadClass("demo." + name)).stream()
          .filter(method -> method.getClassName().equals("demo." + name)
              && method.getMethodName().matches(methods))
          .forEach(targets::add);
    }
    List<String> written = new ArrayList<>();
    try (FuzzTestSession session = FuzzTestSession.create(configuration, dir.toString())) {
      for (AbstractScenarioSource scenario : session.generateScenarios(targets)) {
        for (PlannedTest test : scenario.buildPlan().getTests()) {
          written.add(SourceGenerator.generate(configuration, test.getTestCase()));
        }
      }
    }
    assertFalse(written.isEmpty());
    for (int i = 0; i < written.size(); i++) {
      String test = written.get(i);
      Path tests = Files.createDirectories(dir.resolve("tests" + i));
      String testClass = test.replaceAll("(?s).*class (\\w+) \\{.*", "$1");
      Path testFile = tests.resolve(testClass + ".java");
      Files.writeString(testFile, test);
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
          tests.toString(), "-cp", classes + File.pathSeparator
              + System.getProperty("java.class.path"), testFile.toString()), test);
      try (URLClassLoader loader = new URLClassLoader(new URL[] {tests.toUri().toURL(),
          classes.toUri().toURL()}, FuzzTestSessionIT.class.getClassLoader())) {
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(loader.loadClass("demo." + testClass)))
            .build(), summary);
        assertEquals(0, summary.getSummary().getTotalFailureCount(), test);
        assertTrue(summary.getSummary().getTestsSucceededCount() > 0, test);
      }
    }
    return written;
  }
}
