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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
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
 * a bean of its configuration class, as a Spring Framework scenario, and a method of a repository
 * of a Spring Boot project as the Spring component scenario, whose collaborator is a
 * {@code @MockBean} and whose {@code @Value} property comes from the project's properties file:
 * each test runs in its Spring test context, which fills the test's autowired
 * fields, and the written test, with its context configuration and fields, compiles and passes.
 */
class SpringContextSessionIT {

  /** Spring Framework's jars: core, beans, context, AOP, expression, JCL and test. */
  private static final String SPRING =
      "springframework/spring-(core|beans|context|aop|expression|jcl|test)/";

  /** Spring Framework's jars, Spring Boot's and Mockito's. */
  private static final String BOOT = SPRING + "|springframework/boot/|mockito|byte-buddy|objenesis";

  private static final String[] SOURCES = {
      "package demo;\npublic class Salutation {\n  public String text() {\n    return \"Hello\";\n  }\n}\n",
      "package demo;\nimport org.springframework.context.annotation.*;\n@Configuration\n"
          + "@ComponentScan(\"demo\")\npublic class AppConfig {\n"
          + "  @Bean\n  public Salutation salutation() {\n    return new Salutation();\n  }\n}\n",
      "package demo;\n@org.springframework.stereotype.Repository\npublic class GreetingDao {\n"
          + "  private final Salutation salutation;\n"
          + "  public GreetingDao(Salutation salutation) {\n    this.salutation = salutation;\n  }\n"
          + "  public String greet(String name) {\n    return salutation.text() + \" \" + name;\n  }\n}\n"};

  private static final String[] BOOT_SOURCES = {
      "package demo;\n@org.springframework.boot.autoconfigure.SpringBootApplication\n"
          + "public class ShopApplication {\n}\n",
      "package demo;\n@org.springframework.stereotype.Service\npublic class RegionTable {\n"
          + "  public int percent(String country) {\n    return 19;\n  }\n}\n",
      "package demo;\n@org.springframework.stereotype.Service\npublic class TaxCalculator {\n"
          + "  private final RegionTable regions;\n"
          + "  public TaxCalculator(RegionTable regions) {\n    this.regions = regions;\n  }\n"
          + "  public int taxPercent(String country) {\n"
          + "    return regions.percent(country);\n  }\n}\n",
      "package demo;\n@org.springframework.stereotype.Repository\npublic class RateDao {\n"
          + "  private final TaxCalculator taxCalculator;\n  private final int floor;\n"
          + "  public RateDao(TaxCalculator taxCalculator,\n"
          + "      @org.springframework.beans.factory.annotation.Value(\"${shop.floor}\")\n"
          + "      int floor) {\n"
          + "    this.taxCalculator = taxCalculator;\n    this.floor = floor;\n  }\n"
          + "  public String band(String country, int amount) {\n"
          + "    return amount < floor ? \"below \" + floor\n"
          + "        : taxCalculator.taxPercent(country) > 10 ? \"high\" : \"low\";\n  }\n}\n"};

  @Test
  void theRepositoryTestRunsInTheSpringTestContext(@TempDir Path dir) throws Exception {
    String source = writtenTest(dir, SOURCES, SPRING, "demo.AppConfig", "GreetingDao", "SFrX");
    assertTrue(source.contains("@ContextConfiguration") && source.contains("@Autowired"), source);
  }

  @Test
  void theComponentTestMocksItsCollaboratorAsMockBeanInTheSpringBootTestContext(@TempDir Path dir)
      throws Exception {
    String source = writtenTest(dir, BOOT_SOURCES, BOOT, null, "RateDao", "SM");
    assertTrue(source.contains("@MockBean") && source.contains("@Autowired"), source);
  }

  /**
   * The integration test's context is made until it loads: the collaborator's own bean joins it,
   * and the component's {@code @Value} property comes from the project's application.properties.
   */
  @Test
  void theComponentIntegrationTestContextGetsTheMissingBeanAndThePropertyFile(@TempDir Path dir)
      throws Exception {
    String source = writtenTest(dir, BOOT_SOURCES, BOOT, null, "RateDao", "SMI");
    assertTrue(source.contains("RegionTable.class") && !source.contains("@MockBean")
        && source.contains("classpath:application.properties"), source);
  }

  /**
   * Plans the one method of the class in a session of the project (the sources, whose libraries are
   * the test's class path entries that match), as the scenario, and writes, compiles and runs its
   * first test; returns the written test class.
   */
  private String writtenTest(Path dir, String[] sources, String libraries,
      String configurationClass, String className, String scenario) throws Exception {
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Files.writeString(classes.resolve("application.properties"), "shop.floor=5\n");
    Path src = Files.createDirectories(dir.resolve("src/demo"));
    List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-cp",
        System.getProperty("java.class.path")));
    for (String source : sources) {
      Path file = src.resolve(source.replaceAll("(?s).*class (\\w+) \\{.*", "$1") + ".java");
      javac.add(Files.writeString(file, source).toString());
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        javac.toArray(new String[0])));
    String[] spring = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> entry.matches(".*(" + libraries + ").*"))
        .toArray(String[]::new);
    Configuration configuration = Configuration.buildConfiguration(dir,
            Classpath.parseClasspath(classes.toString()).withFullEntries(spring))
        .withSpringConfigurationClasses(
            Stream.ofNullable(configurationClass).collect(Collectors.toList()))
        .withTestOutputDirectory(dir.resolve("tests"))
        .withObserverMethodSpecification(new MethodSpecification())
        .withComplianceLevel(ComplianceLevel.getDefault())
        .withPerMethodTimeouts(CommonsDefaults.PER_METHOD_TIMEOUTS);
    if (scenario.equals("SMI")) {
      configuration = configuration.withEnabled(Feature.SPRING_INTEGRATION_TESTS);
    }
    MethodIdentifier method;
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()},
        getClass().getClassLoader())) {
      method = MethodIdentifier.of(loader.loadClass("demo." + className).getDeclaredMethods()[0]);
    }
    try (FuzzTestSession session = FuzzTestSession.create(configuration, dir.toString())) {
      List<AbstractScenarioSource> scenarios =
          session.generateScenarios(Collections.singletonList(method));
      assertTrue(scenarios.get(0).toString().contains(scenario), scenarios.toString());
      List<PlannedTest> tests = scenarios.get(0).buildPlan().getTests();
      assertFalse(tests.isEmpty());
      String source = SourceGenerator.generate(
          configuration.withEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5), tests.get(0).getTestCase());
      System.out.println(source);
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
      return source;
    }
  }
}
