package com.zalviren.cover.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts small programs that the test makes with the built agent jar. */
class AgentIT {

  @TempDir Path dir;

  static final Path AGENT_JAR =
      Paths.get(System.getProperty("cover.build.dir", "cover/target"), "cover-agent.jar");

  @Test
  void premainInstallsItselfAndTheDefenderRuntimeAndParsesItsOptions() throws Exception {
    Path classes = compile(dir, "Demo",
        "public class Demo { public static void main(String[] a) throws Exception {"
            + " Class<?> agent = Class.forName(\"com.zalviren.cover.agent.Agent\");"
            + " System.out.println(agent.getMethod(\"isPresent\").invoke(null) + \" \""
            + " + Class.forName(\"com.zalviren.cover.agent.common.AgentLogging\").getClassLoader()"
            + " + \" \" + Class.forName(\"com.zalviren.cover.wrappers.java.lang.System\").getClassLoader()); } }");
    Path debugDir = Files.createDirectories(dir.resolve("debug"));

    Result run = run(classes.toString(), "debug,validate,debug-output-dir=" + debugDir, "Demo");
    assertEquals(0, run.status, run.output);
    assertTrue(run.output.contains("true null null"), run.output);
    assertTrue(Files.isRegularFile(debugDir.resolve("agent.log")));

    Result bad = run(classes.toString(), "debug,bogus", "Demo");
    assertEquals(1, bad.status);
    assertTrue(bad.output.contains("Could not parse parameter bogus"), bad.output);

    Result noDir = run(classes.toString(), "save-instrumented", "Demo");
    assertEquals(1, noDir.status);
    assertTrue(noDir.output.contains(
        "When using save-instrumented or save-coverage-logs, a debug-output-dir must be set!"),
        noDir.output);
  }

  @Test
  void theTestClassLoadersRegisterTheTransformerGroupsThatRewriteTheirJdkTargets()
      throws Exception {
    Path classes = compile(dir, "Demo", String.join("\n",
        "import com.zalviren.cover.agent.ThreadStoppingAndExceptionHandlingRuntime;",
        "public class Demo { public static void main(String[] a) throws Exception {",
        "  new com.zalviren.cover.classloading.CodeUnderTestClassLoader(new java.net.URL[0], null);",
        "  ThreadStoppingAndExceptionHandlingRuntime.setThreadRecordingPredicate(() -> true);",
        "  java.util.concurrent.Executors.newSingleThreadExecutor().shutdown();",
        "  System.out.println(\"executors \""
            + " + ThreadStoppingAndExceptionHandlingRuntime.getRegisteredExecutorServices().size());",
        "} }"));
    Path debugDir = Files.createDirectories(dir.resolve("debug"));

    Result run = run(AGENT_JAR + File.pathSeparator + classes + File.pathSeparator
        + System.getProperty("java.class.path"),
        "debug,debug-output-dir=" + debugDir + ",save-instrumented", "Demo");

    assertEquals(0, run.status, run.output);
    assertTrue(run.output.contains("executors 1"), run.output);
    assertTrue(dump(debugDir, "java.io.FileInputStream").contains("onFileOpen"));
    assertTrue(dump(debugDir, "java.util.zip.ZipFile").contains("onFileClose"));
    assertTrue(dump(debugDir, "java.util.TimerThread").contains("onCatchBlock"));
    assertTrue(Files.exists(debugDir.resolve("java.lang.Thread.instrumented.class")));
  }

  private static String dump(Path debugDir, String className) throws Exception {
    return new String(Files.readAllBytes(debugDir.resolve(className + ".instrumented.class")),
        StandardCharsets.ISO_8859_1);
  }

  /** Compiles one class of the default package into {@code dir/classes}. */
  static Path compile(Path dir, String className, String source) throws Exception {
    Path src = Files.createDirectories(dir.resolve("src"));
    Path file = src.resolve(className + ".java");
    Files.writeString(file, source);
    Path classes = Files.createDirectories(dir.resolve("classes"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", System.getProperty("java.class.path"), "-d", classes.toString(), file.toString()));
    return classes;
  }

  /** Runs {@code java -javaagent:<agent jar>=options -cp classpath main}. */
  static Result run(String classpath, String options, String main) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    command.add("-Xshare:off");
    command.add("-javaagent:" + AGENT_JAR + (options.isEmpty() ? "" : "=" + options));
    command.add("-cp");
    command.add(classpath);
    command.add(main);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Result(process.waitFor(), output);
  }

  static final class Result {
    final int status;
    final String output;

    Result(int status, String output) {
      this.status = status;
      this.output = output;
    }
  }
}
