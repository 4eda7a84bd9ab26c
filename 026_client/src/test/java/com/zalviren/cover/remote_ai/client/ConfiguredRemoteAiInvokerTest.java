package com.zalviren.cover.remote_ai.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.analysis.Classpath;
import com.zalviren.cover.classloading.ClassLoaderSource;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.remote_ai.client.rewrite.AiResponseRewriter;
import com.zalviren.cover.remote_ai.client.rewrite.SourceRewriter;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.zalviren.stubs.remoteai.RemoteAiEndpoint;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The prompt for a small class's methods, built from its source and class file, sent to the
 * endpoint stand-in, and the reply rewritten into test sources that compile.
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
  void promptForAClassGivesTestsThatCompile() throws Exception {
    Path source = project.resolve("src/main/java/demo/Adder.java");
    Files.createDirectories(source.getParent());
    Files.write(source, ADDER.getBytes());
    Path classes = project.resolve("classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-g", "-d", classes.toString(), source.toString()));
    Configuration configuration = Configuration.buildConfiguration(project,
        com.zalviren.cover.commons.classloading.Classpath.buildClasspath()
            .withEntries(classes.toString()));
    Classpath classpath = new Classpath(configuration.getClasspath());

    RemoteAiResults prompts = ConfiguredRemoteAiInvoker.generate(
        new MethodGroup(Arrays.asList(MethodIdentifier.of("demo.Adder", "add", "(II)I"),
            MethodIdentifier.of("demo.Adder", "sum", "(Ljava/util/List;)I"))),
        configuration, classpath, new SourceCodeIndex(classpath, configuration),
        AiModel.LLAMA2_7B.getMaxPromptTokens());
    String prompt = prompts.toString();
    assertTrue(prompt.startsWith("Write a JUnit Jupiter test called AdderDiffblueTest for the "
        + "method add, the method sum in the Adder Java class."), prompt);
    assertTrue(prompt.contains("public int sum(  List<Integer> values);"), prompt);
    assertFalse(prompt.contains("return base"), prompt);

    DiffblueEnvironmentVariable.mockGetEnv(
        name -> name.equals("DIFFBLUE_REMOTE_AI_TOKEN") ? "secret" : null);
    RemoteAiResponse response;
    try (RemoteAiEndpoint endpoint = RemoteAiEndpoint.start(0, 0)) {
      RemoteAiClient client =
          AiModel.LLAMA2_7B.newClient(project.resolve("cache"), endpoint.getUri(), "cover-test");
      response = client.send(client.createRequest(prompts));
    }
    List<String> tests;
    try (ClassLoaderSource finder = new ClassLoaderSource(configuration.getClasspath(), null)) {
      tests = SourceRewriter.extractTestMethods(
          AiResponseRewriter.rewrite(response.getResponseText(), "demo", configuration, finder));
    }

    assertEquals(2, tests.size());
    assertTrue(tests.get(1).contains("import java.util.List;"), tests.get(1));
    String junit = Test.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    for (String test : tests) {
      Path file = Files.createDirectories(project.resolve("test/demo")).resolve("AdderDiffblueTest.java");
      Files.write(file, test.getBytes());
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
          project.resolve("test-classes").toString(), "-cp", classes + File.pathSeparator + junit, file.toString()),
          test);
    }
  }
}
