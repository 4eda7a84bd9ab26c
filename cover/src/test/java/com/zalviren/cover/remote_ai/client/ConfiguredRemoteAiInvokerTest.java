package com.zalviren.cover.remote_ai.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.analysis.ClassFinder;
import com.zalviren.analysis.Classpath;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.engine.RemoteAiAnalysisEngine;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.remote_ai.client.rewrite.AiResponseRewriter;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.zalviren.stubs.remoteai.RemoteAiEndpoint;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir2jdt.SourceGenerator;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the remote-AI mode set, the analysis engine asks the endpoint stand-in for tests of a small
 * class's methods (the prompt built from its source and class file), maps the reply's test methods
 * to test cases, and the source writer writes each as a test that compiles.
 */
class ConfiguredRemoteAiInvokerTest {
  private static final String ADDER = "package demo;\n\nimport java.util.List;\n\n"
      + "/** Adds numbers to a base. */\npublic class Adder {\n  private final int base;\n\n"
      + "  public Adder(int base) {\n    this.base = base;\n  }\n\n"
      + "  public int add(int a, int b) {\n    return base + a + b;\n  }\n\n"
      + "  public int sum(List<Integer> values) {\n    return values.stream().reduce(base, Integer::sum);\n  }\n}\n";

  @TempDir Path project;

  @AfterEach
  void resetEnvironment() {
    DiffblueEnvironmentVariable.resetGetEnv();
  }

  @Test
  void remoteAiEngineGivesTestsThatTheWriterWritesAndThatCompile() throws Exception {
    Path source = project.resolve("src/main/java/demo/Adder.java");
    Files.createDirectories(source.getParent());
    Files.write(source, ADDER.getBytes());
    Path classes = project.resolve("classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-g", "-d", classes.toString(), source.toString()));
    Configuration configuration = Configuration.buildConfiguration(project,
        com.zalviren.cover.commons.classloading.Classpath.buildClasspath()
            .withEntries(classes.toString()));

    List<TestCase> tests = new ArrayList<>();
    try (RemoteAiEndpoint endpoint = RemoteAiEndpoint.start(0, 0)) {
      Map<String, String> env = new HashMap<>();
      env.put("DIFFBLUE_REMOTE_AI_MODE", "FULL_TESTS_ONLY");
      env.put("DIFFBLUE_REMOTE_AI_MODEL", AiModel.LLAMA2_7B.toString());
      env.put("DIFFBLUE_REMOTE_AI_URL", endpoint.getUri().toString());
      env.put("DIFFBLUE_REMOTE_AI_DEPLOYMENT_NAME", "cover-test");
      env.put("DIFFBLUE_REMOTE_AI_TOKEN", "secret");
      DiffblueEnvironmentVariable.mockGetEnv(env::get);
      try (AnalysisEngine engine = AnalysisEngine.create(configuration, null).build()) {
        assertTrue(engine instanceof RemoteAiAnalysisEngine, engine.toString());
        engine.analyze(new MethodsUnderTest(Arrays.asList(
                MethodIdentifier.of("demo.Adder", "add", "(II)I"),
                MethodIdentifier.of("demo.Adder", "sum", "(Ljava/util/List;)I"))))
            .forEachRemaining(result -> tests.addAll(((AnalysisResult.Success) result).getTestCases()));
      }
    }

    // One test case per test method of the reply, which the stand-in wrote from the prompt.
    assertEquals(2, tests.size());
    String junit = Test.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    for (TestCase test : tests) {
      String written = SourceGenerator.generate(configuration, test);
      // The reply's test, rewritten into the class's package, is what the test case holds.
      assertTrue(written.contains("\"package demo;\\n\"") && written.contains("new Adder("), written);
      Path file = Files.createDirectories(project.resolve("test/demo")).resolve("AdderDiffblueTest.java");
      Files.write(file, written.getBytes());
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
          project.resolve("test-classes").toString(), "-cp", classes + File.pathSeparator + junit,
          file.toString()), written);
    }
  }

  @Test
  void theRewrittenReplyImportsJavaLangSubPackagesAndKeepsWildcardStaticImports() {
    String reply = "package demo;\nimport static org.junit.Assert.*;\nimport org.junit.Test;\n"
        + "public class AdderTest {\n  @Test\n  public void testAdd() throws Exception {\n"
        + "    Method add = Adder.class.getMethod(\"add\", int.class, int.class);\n"
        + "    assertEquals(2, add.invoke(new Adder(0), 1, 1));\n  }\n}\n";
    ClassFinder finder = new ClassFinder() {
      @Override
      public List<String> findClasses(Predicate<String> filter) {
        return Stream.of("java.lang.reflect.Method", "demo.Adder").filter(filter).collect(Collectors.toList());
      }

      @Override
      public boolean isAvailable(ClassName className, String packageName) {
        return true;
      }
    };
    String rewritten = AiResponseRewriter.rewrite(reply, "demo", Configuration.buildConfiguration(project,
        com.zalviren.cover.commons.classloading.Classpath.buildClasspath()), finder);
    assertTrue(rewritten.contains("import java.lang.reflect.Method;"), rewritten);
    assertTrue(rewritten.contains("import static org.junit.jupiter.api.Assertions.*;"), rewritten);
  }

  @Test
  void theRemoteAiProvidersFactoryPromptNamesTheClass() throws Exception {
    Path source = Files.createDirectories(project.resolve("demo")).resolve("Adder.java");
    Files.write(source, ADDER.getBytes());
    Path classes = project.resolve("classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-d", classes.toString(), source.toString()));
    Configuration configuration = Configuration.buildConfiguration(project,
        com.zalviren.cover.commons.classloading.Classpath.buildClasspath()
            .withEntries(classes.toString()));
    Classpath classpath = new Classpath(configuration.getClasspath());
    // As RemoteAiObjectProvider asks for a factory of the type of a value.
    String prompt = RemoteAiInvoker.generate(new TestClassRef(ClassName.of("demo.Adder"), null),
        classpath, new SourceCodeIndex(classpath, configuration), "demo", 1000).toString();
    assertTrue(prompt.startsWith("Write a Java class Factory that contains a parameterless static "
        + "method create() that returns an instance of the Java class demo.Adder. "), prompt);
  }

  @Test
  void aStubOverTheTokenBudgetKeepsTheClassesVisibleMethods() throws Exception {
    Path source = Files.createDirectories(project.resolve("demo")).resolve("Adder.java");
    Files.write(source, ADDER.getBytes());
    Path classes = project.resolve("classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-d", classes.toString(), source.toString()));
    Configuration configuration = Configuration.buildConfiguration(project,
        com.zalviren.cover.commons.classloading.Classpath.buildClasspath()
            .withEntries(classes.toString()));
    Classpath classpath = new Classpath(configuration.getClasspath());
    String prompt = RemoteAiInvoker.generate(new TestClassRef(ClassName.of("demo.Adder"), null),
        classpath, new SourceCodeIndex(classpath, configuration), "demo", 1).toString();
    assertTrue(prompt.contains(" add(") && prompt.contains(" sum("), prompt);
  }
}
