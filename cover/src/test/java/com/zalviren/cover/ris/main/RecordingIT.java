package com.zalviren.cover.ris.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.recording.HitsReader;
import com.zalviren.cover.ris.runtime.recording.Recording;
import com.zalviren.cover.ris.runtime.recording.TraceManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Records a small Spring program with the built recording agent, then reads the recording with
 * the trace tool (assertions on), which finds it in the default recording directory of its user
 * home.
 */
class RecordingIT {

  @TempDir static Path dir;
  static Path classes;
  static Path home;
  static Path recDir;

  @BeforeAll
  static void record() throws Exception {
    Path src = Files.createDirectories(dir.resolve("src/com/example"));
    Files.writeString(src.resolve("Config.java"), "package com.example;"
        + " @org.springframework.context.annotation.Configuration public class Config {"
        + " @org.springframework.context.annotation.Bean public Demo demo() { return new Demo(); } }");
    Files.writeString(src.resolve("Demo.java"), "package com.example; public class Demo {"
        + " public int twice(int x) { return 2 * x; }"
        + " public String greet(String name) { return \"Hello \" + name; }"
        + " public static void main(String[] args) {"
        + " Demo demo = new org.springframework.context.annotation.AnnotationConfigApplicationContext("
        + "Config.class).getBean(Demo.class); int sum = 0;"
        + " for (int i = 0; i < 7; i++) { sum += demo.twice(i); }"
        + " System.out.println(demo.greet(System.getProperty(\"com.example.who\")) + \" \" + sum); } }");
    classes = dir.resolve("classes");
    String springJars = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> entry.contains("spring-")).collect(Collectors.joining(File.pathSeparator));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", springJars,
        "-d", classes.toString(), src.resolve("Config.java").toString(),
        src.resolve("Demo.java").toString()));
    Path agent = Paths.get(System.getProperty("cover.build.dir", "cover/target"), "cover-ris-agent.jar");
    home = dir.resolve("home");
    recDir = home.resolve(Paths.get(System.getProperty("user.home")).relativize(AgentConfig.defaultRecDir));

    Result run = run(List.of("-Dcom.zalviren.cover.target=com.example",
        "-Dcom.zalviren.cover.rec-dir=" + recDir, "-Dcom.zalviren.cover.exclude=com.example.Demo{greet}",
        "-Dcom.example.who=World", "-javaagent:" + agent, "-cp", classes + File.pathSeparator + springJars,
        "com.example.Demo"), dir);
    assertEquals(0, run.status, run.output);
    assertTrue(run.output.contains("Hello World 42"), run.output);
  }

  @Test
  void recordsTheFirstMaxIpmCallsOfTargetMethodsLeavingOutExcludedOnes() throws Exception {
    Recording recording = new TraceManager(recDir).openSelectedTrace();
    assertEquals("com.example", recording.readHeader().target);
    Map<Integer, String> members = new HashMap<>();
    for (MethodId member : recording.openMembersReader()) {
      members.put(member.uniqueId, member.className + "." + member.methodName);
    }
    assertFalse(members.containsValue("com.example.Demo.greet"), "excluded method is recorded");
    Map<String, Integer> hits = new HashMap<>();
    for (HitsReader.Hit hit : recording.openHitsReader()) {
      hits.put(members.get(hit.memberId), hit.hitCount);
    }
    assertEquals(5, hits.get("com.example.Demo.twice"));
  }

  @Test
  void traceToolPrintsTheRecording() throws Exception {
    assertTrue(tool("print-members").contains("hits 5, class com.example.Demo"));
    String trace = tool("print-trace");
    for (int i = 0; i < 5; i++) {
      assertTrue(trace.matches("(?s).*mA-  " + 2 * i + " = x\\p{XDigit}{8}\\.twice\\(" + i + "\\).*"), trace);
    }
    assertTrue(tool("print-trace-histogram").contains("com.example.Demo.twice(I)I"));
    assertTrue(tool("load-known-methods")
        .contains("executable 'public int com.example.Demo.twice(int)'"));
    assertTrue(tool().startsWith("Usage: Main instrument [PATH]..."));

    Result noTrace = run(List.of("-cp", toolClassPath(), Main.class.getName(), "print-trace"),
        Files.createDirectories(dir.resolve("empty")));
    assertNotEquals(0, noTrace.status);
    assertTrue(noTrace.output.contains("Could not find the specified trace root directory"), noTrace.output);
  }

  @Test
  void springContextAndSystemPropertiesAppearAsTheMetadataCollectorsRecordThem() throws Exception {
    String index = tool("print-trace-index");
    assertTrue(index.contains("Spring contexts (1):"), index);
    assertTrue(index.contains("name: 'demo'"), index);
    assertTrue(index.matches("(?s).*System Properties \\(\\d+\\):.*com\\.example\\.who +?= World.*"), index);
  }

  private static String tool(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("-ea", "-cp", toolClassPath(), Main.class.getName()));
    command.addAll(Arrays.asList(args));
    Result run = run(command, home);
    assertEquals(0, run.status, run.output);
    return run.output;
  }

  private static String toolClassPath() {
    return System.getProperty("java.class.path") + File.pathSeparator + classes;
  }

  private static Result run(List<String> arguments, Path userHome) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    command.add("-Duser.home=" + userHome);
    command.addAll(arguments);
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Result(process.waitFor(), output);
  }

  private static final class Result {
    final int status;
    final String output;

    Result(int status, String output) {
      this.status = status;
      this.output = output;
    }
  }
}
