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
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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

  private static final String REACTIVE_CONTROLLER = "package demo;\n"
      + "import org.springframework.web.bind.annotation.*;\n"
      + "import reactor.core.publisher.*;\n"
      + "@RestController\n"
      + "public class GreetingController {\n"
      + "  @PostMapping(\"/greeting\")\n"
      + "  public Mono<String> greeting(@RequestBody Mono<String> name) {\n"
      + "    return name.map(n -> \"Hello \" + n);\n"
      + "  }\n"
      + "  @PostMapping(\"/letters\")\n"
      + "  public Flux<String> letters(@RequestBody Flux<String> words) {\n"
      + "    return words.map(String::toUpperCase);\n"
      + "  }\n"
      + "}\n"
      + "@org.springframework.boot.autoconfigure.SpringBootApplication\n"
      + "class GreetingApplication {\n"
      + "}\n"
      + "class Names {\n"
      + "  static Mono<String> someMono() { return Mono.just(\"World\"); }\n"
      + "  static Flux<String> someFlux() { return Flux.just(\"a\", \"b\"); }\n"
      + "}\n";

  @Test
  void theControllerMethodIsPlannedAsASpringControllerScenario(@TempDir Path dir)
      throws Exception {
    String source = writtenTests(dir, CONTROLLER, "ItemController", "SBC").get(0);
    assertTrue(source.contains(".perform(") && source.contains(".andExpect("), source);
  }

  /**
   * The methods of a WebFlux controller that take a Mono and a Flux are the reactive controller
   * scenario: each test exchanges the request with the test's autowired WebTestClient and asserts
   * on the response's status and body.
   */
  @Test
  void reactiveControllerMethodsGetWebTestClientTests(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("DiffblueRules.yml"), Stream.of("Mono", "Flux").map(type ->
        "reactor.core.publisher." + type + ":\n  - factory: demo.Names.some" + type
            + ":()Lreactor/core/publisher/" + type + ";\n").collect(Collectors.joining()));
    for (String source : writtenTests(dir, REACTIVE_CONTROLLER, "GreetingController", "SRC")) {
      assertTrue(source.contains("@Autowired") && source.contains(".exchange()")
          && source.contains(".expectStatus()"), source);
    }
  }

  /**
   * Plans the public methods of the controller in a session, each as the scenario, and writes,
   * compiles and runs the first test of each; returns the written test classes.
   */
  private static List<String> writtenTests(Path dir, String controller, String className,
      String scenario) throws Exception {
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Path file = Files.createDirectories(dir.resolve("src/demo")).resolve(className + ".java");
    Files.writeString(file, controller);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        classes.toString(), "-cp", System.getProperty("java.class.path"), file.toString()));
    String[] spring = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> entry.matches(".*(springframework|javax/servlet|hamcrest|projectreactor|reactivestreams|fasterxml).*"))
        .toArray(String[]::new);
    Configuration configuration = Configuration.buildConfiguration(dir,
            Classpath.parseClasspath(classes.toString()).withFullEntries(spring))
        .withTestOutputDirectory(dir.resolve("tests"))
        .withObserverMethodSpecification(new MethodSpecification())
        .withComplianceLevel(ComplianceLevel.getDefault())
        .withPerMethodTimeouts(CommonsDefaults.PER_METHOD_TIMEOUTS);
    List<MethodIdentifier> methods;
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()},
        ControllerSessionIT.class.getClassLoader())) {
      methods = Stream.of(loader.loadClass("demo." + className).getDeclaredMethods())
          .filter(method -> Modifier.isPublic(method.getModifiers()))
          .map(MethodIdentifier::of).collect(Collectors.toList());
    }
    List<String> sources = new ArrayList<>();
    try (FuzzTestSession session = FuzzTestSession.create(configuration, dir.toString())) {
      List<AbstractScenarioSource> scenarios = session.generateScenarios(methods);
      assertEquals(methods.size(), scenarios.size());
      for (AbstractScenarioSource planned : scenarios) {
        assertTrue(planned.toString().contains(scenario), scenarios.toString());
        List<PlannedTest> tests = planned.buildPlan().getTests();
        assertFalse(tests.isEmpty(), planned.toString());
        String source = SourceGenerator.generate(configuration
            .withEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5), tests.get(0).getTestCase());
        System.out.println(source);
        // Each test class takes its scenario's number, so that all run in one class loader.
        String name = source.replaceAll("(?s).*class (\\w+) \\{.*", "$1") + sources.size();
        Path test = dir.resolve("src/demo/" + name + ".java");
        Files.writeString(test, source.replaceFirst("class \\w+ \\{", "class " + name + " {"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
            classes.toString(), "-cp", classes + File.pathSeparator
                + System.getProperty("java.class.path"), test.toString()), source);
        sources.add(source);
      }
    }
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()},
        ControllerSessionIT.class.getClassLoader())) {
      SummaryGeneratingListener summary = new SummaryGeneratingListener();
      Thread.currentThread().setContextClassLoader(loader);
      LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
          .selectors(DiscoverySelectors.selectPackage("demo")).build(), summary);
      Thread.currentThread().setContextClassLoader(ControllerSessionIT.class.getClassLoader());
      assertEquals(sources.size(), summary.getSummary().getTestsSucceededCount(),
          sources + "" + summary.getSummary().getFailures());
    }
    return sources;
  }
}
