package com.zalviren.fuzztest.mockmvc.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.provider.StringSeeds;
import com.zalviren.tir.DefaultTypeResolver;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir2jdt.SourceGenerator;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The request for a controller method, built as the engine builds it (with the program's Spring
 * proxy from the isolation jar and its String values), is written as a test that sends it through
 * MockMvc to the controller.
 */
class MockMvcRequestIT {

  /** A controller whose method takes a path variable, a parameter, a header and a cookie. */
  @RestController
  public static class ItemController {
    static String received;

    @GetMapping("/items/{id}")
    public String item(@PathVariable("id") String id, @RequestParam("q") String query,
        @RequestHeader("X-Tag") String tag, @CookieValue("session") String session) {
      received = id + "|" + query + "|" + tag + "|" + session;
      return received;
    }
  }

  /** A controller whose path variable carries a pattern and binds no parameter. */
  @RestController
  public static class CodeController {
    @GetMapping("/codes/{code:[a-z]+}")
    public String code() {
      return "code";
    }
  }

  @Test
  void aPatternedPathVariableWithoutParameterGetsAValue() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    MockMvcRequestBuilder builder = MockMvcRequestBuilder.create(
        SpringProxy.create(loader), new SandboxClassLoader(Classpath.buildClasspath()));
    ExecutableInvocation mut = ExecutableInvocation.of(CodeController.class.getMethod("code"));

    assertEquals("/codes/42", builder.resolveMethodArguments(mut, 10_000, null,
        new StringSeeds(3, new ClassLoaderTypes(loader)), 0).bindings.path);
  }

  @Test
  void theRequestCarriesEachArgumentToTheController(@TempDir Path dir) throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    ClassLoaderTypes types = new ClassLoaderTypes(loader);
    StringSeeds values = new StringSeeds(3, types);
    MockMvcRequestBuilder builder = MockMvcRequestBuilder.create(
        SpringProxy.create(loader), new SandboxClassLoader(Classpath.buildClasspath()));
    ExecutableInvocation mut = ExecutableInvocation.of(ItemController.class.getMethod(
        "item", String.class, String.class, String.class, String.class));

    ControllerCallInfo call = builder.resolveMethodArguments(mut, 10_000, null, values, 0);
    TestCase test =
        builder.buildRequest(mut, new DefaultTypeResolver(), call, types, values, 0);

    String source = SourceGenerator.generate(
        Configuration.buildConfiguration(dir, Classpath.parseClasspath(dir.toString()))
            .withEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5), test);
    String name = source.replaceAll("(?s).*class (\\w+) \\{.*", "$1");
    Path file = dir.resolve(name + ".java");
    Files.writeString(file, source);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        dir.toString(), "-cp", System.getProperty("java.class.path"), file.toString()), source);
    try (URLClassLoader tests = new URLClassLoader(new URL[] {dir.toUri().toURL()}, loader)) {
      SummaryGeneratingListener summary = new SummaryGeneratingListener();
      LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
          .selectors(DiscoverySelectors.selectClass(
              tests.loadClass(getClass().getPackageName() + "." + name)))
          .build(), summary);
      assertEquals(1, summary.getSummary().getTestsSucceededCount(), source);
    }
    assertTrue(ItemController.received.matches("[^|]+\\|[^|]+\\|[^|]+\\|[^|]+"),
        ItemController.received);
  }
}
