package com.zalviren.fuzztest.mockmvc.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.PlannedTest;
import com.zalviren.tir2jdt.SourceGenerator;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

/**
 * The session takes a method of a repository of a Spring Framework project, whose collaborator is
 * a bean of its configuration class, as a Spring Framework scenario: its test runs in the Spring
 * test context, which fills the test's autowired field, and the written test, with its context
 * configuration and autowired field, compiles and passes.
 */
class SpringContextSessionIT {

  private static final String[] SOURCES = {
      "package demo;\npublic class Salutation {\n  public String text() {\n    return \"Hello\";\n  }\n}\n",
      "package demo;\nimport org.springframework.context.annotation.*;\n@Configuration\n"
          + "@ComponentScan(\"demo\")\npublic class AppConfig {\n"
          + "  @Bean\n  public Salutation salutation() {\n    return new Salutation();\n  }\n}\n",
      "package demo;\n@org.springframework.stereotype.Repository\npublic class GreetingDao {\n"
          + "  private final Salutation salutation;\n"
          + "  public GreetingDao(Salutation salutation) {\n    this.salutation = salutation;\n  }\n"
          + "  public String greet(String name) {\n    return salutation.text() + \" \" + name;\n  }\n}\n"};

  @Test
  void theRepositoryTestRunsInTheSpringTestContext(@TempDir Path dir) throws Exception {
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Path src = Files.createDirectories(dir.resolve("src/demo"));
    for (String source : SOURCES) {
      Files.writeString(src.resolve(source.replaceAll("(?s).*class (\\w+) \\{.*", "$1") + ".java"), source);
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        classes.toString(), "-cp", System.getProperty("java.class.path"),
        src.resolve("Salutation.java").toString(), src.resolve("AppConfig.java").toString(),
        src.resolve("GreetingDao.java").toString()));
    String[] spring = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> entry.matches(".*springframework/spring-(core|beans|context|aop|expression|jcl|test)/.*"))
        .toArray(String[]::new);
    Configuration configuration = Configuration.buildConfiguration(dir,
            Classpath.parseClasspath(classes.toString()).withFullEntries(spring))
        .withSpringConfigurationClasses(List.of("demo.AppConfig"))
        .withTestOutputDirectory(dir.resolve("tests"))
        .withObserverMethodSpecification(new MethodSpecification())
        .withComplianceLevel(ComplianceLevel.getDefault())
        .withPerMethodTimeouts(CommonsDefaults.PER_METHOD_TIMEOUTS);
    MethodIdentifier greet;
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()},
        getClass().getClassLoader())) {
      greet = MethodIdentifier.of(loader.loadClass("demo.GreetingDao").getMethod("greet", String.class));
    }
    try (FuzzTestSession session = FuzzTestSession.create(configuration, dir.toString())) {
      List<AbstractScenarioSource> scenarios =
          session.generateScenarios(Collections.singletonList(greet));
      assertTrue(scenarios.get(0).toString().contains("SFrX"), scenarios.toString());
      List<PlannedTest> tests = scenarios.get(0).buildPlan().getTests();
      assertFalse(tests.isEmpty());
      String source = SourceGenerator.generate(
          configuration.withEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5), tests.get(0).getTestCase());
      System.out.println(source);
      assertTrue(source.contains("@ContextConfiguration") && source.contains("@Autowired"), source);
      String name = source.replaceAll("(?s).*class (\\w+) \\{.*", "$1");
      Path test = src.resolve(name + ".java");
      Files.writeString(test, source);
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
          classes.toString(), "-cp", classes + File.pathSeparator
              + System.getProperty("java.class.path"), test.toString()), source);
      try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()},
          getClass().getClassLoader())) {
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        // The context scans the project's classes through the thread's class loader.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(loader.loadClass("demo." + name)))
            .build(), summary);
        Thread.currentThread().setContextClassLoader(previous);
        assertEquals(1, summary.getSummary().getTestsSucceededCount(), source);
      }
    }
  }
}
