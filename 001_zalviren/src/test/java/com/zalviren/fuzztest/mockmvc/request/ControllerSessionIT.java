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
 * The session takes a controller method of a project with Spring MVC (and neither Bean Validation
 * nor JPA) as a Spring controller scenario, whose MockMvc request, with its path variable,
 * parameter, header and cookie, the refinement loop sends to the controller, and whose test asserts
 * on the controller's response, compiles and passes.
 */
class ControllerSessionIT {

  private static final String CONTROLLER = "package demo;\n"
      + "import org.springframework.web.bind.annotation.*;\n"
      + "@RestController\n"
      + "public class ItemController {\n"
      + "  @GetMapping(\"/items/{id}\")\n"
      + "  public String item(@PathVariable(\"id\") String id, @RequestParam(\"q\") String query,\n"
      + "      @RequestHeader(\"X-Tag\") String tag, @CookieValue(\"session\") String session) {\n"
      + "    return id + query + tag + session;\n"
      + "  }\n"
      + "}\n";

  @Test
  void theControllerMethodIsPlannedAsASpringControllerScenario(@TempDir Path dir)
      throws Exception {
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Path file = Files.createDirectories(dir.resolve("src/demo")).resolve("ItemController.java");
    Files.writeString(file, CONTROLLER);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        classes.toString(), "-cp", System.getProperty("java.class.path"), file.toString()));
    String[] spring = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> entry.matches(".*(springframework|javax/servlet|hamcrest).*")).toArray(String[]::new);
    Configuration configuration = Configuration.buildConfiguration(dir,
            Classpath.parseClasspath(classes.toString()).withFullEntries(spring))
        .withTestOutputDirectory(dir.resolve("tests"))
        .withObserverMethodSpecification(new MethodSpecification())
        .withComplianceLevel(ComplianceLevel.getDefault())
        .withPerMethodTimeouts(CommonsDefaults.PER_METHOD_TIMEOUTS);
    MethodIdentifier item;
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()},
        getClass().getClassLoader())) {
      item = MethodIdentifier.of(loader.loadClass("demo.ItemController").getMethod("item",
          String.class, String.class, String.class, String.class));
    }
    try (FuzzTestSession session = FuzzTestSession.create(configuration, dir.toString())) {
      List<AbstractScenarioSource> scenarios =
          session.generateScenarios(Collections.singletonList(item));
      assertEquals(1, scenarios.size());
      assertTrue(scenarios.get(0).toString().contains("SBC"), scenarios.toString());
      List<PlannedTest> tests = scenarios.get(0).buildPlan().getTests();
      assertFalse(tests.isEmpty());
      String source = SourceGenerator.generate(
          configuration.withEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5), tests.get(0).getTestCase());
      System.out.println(source);
      assertTrue(source.contains(".perform(") && source.contains(".andExpect("), source);
      String name = source.replaceAll("(?s).*class (\\w+) \\{.*", "$1");
      Path test = dir.resolve("src/demo/" + name + ".java");
      Files.writeString(test, source);
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
          classes.toString(), "-cp", classes + File.pathSeparator
              + System.getProperty("java.class.path"), test.toString()), source);
      try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()},
          getClass().getClassLoader())) {
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(loader.loadClass("demo." + name)))
            .build(), summary);
        assertEquals(1, summary.getSummary().getTestsSucceededCount(), source);
      }
    }
  }
}
