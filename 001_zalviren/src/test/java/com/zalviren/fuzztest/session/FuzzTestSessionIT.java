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
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

/**
 * The session's scenarios for the methods of a small class are written as tests that compile,
 * run and pass.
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
      + "}\n";

  @Test
  void theMethodsOfAClassGetPassingTests(@TempDir Path dir) throws Exception {
    List<String> tests = writeTests(dir, "Account", ACCOUNT);
    assertTrue(tests.stream().anyMatch(t -> t.contains(".classify(")), String.join("\n", tests));
    assertTrue(tests.stream().anyMatch(t -> t.contains(".getOwner()")), String.join("\n", tests));
  }

  /** Compiles the class, has the session write tests for its methods, compiles and runs them. */
  private static List<String> writeTests(Path dir, String name, String source) throws Exception {
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Path file = Files.createDirectories(dir.resolve("src/demo")).resolve(name + ".java");
    Files.writeString(file, source);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", classes.toString(), file.toString()));
    Configuration configuration =
        Configuration.buildConfiguration(dir, Classpath.parseClasspath(classes.toString()))
            .withTestOutputDirectory(dir.resolve("tests"))
            .withObserverMethodSpecification(new MethodSpecification())
            .withComplianceLevel(ComplianceLevel.getDefault())
            .withPerMethodTimeouts(CommonsDefaults.PER_METHOD_TIMEOUTS);
    List<MethodIdentifier> targets = new ArrayList<>();
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()})) {
      MethodIdentifier.findAll(loader.loadClass("demo." + name)).stream()
          .filter(method -> method.getClassName().equals("demo." + name))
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
