package com.zalviren.cover.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check: the session writes verified tests for two classes of a small project
 * into its test sources, through the dummy analysis engine ({@code --dummy}), keeping the tests of
 * a test class that is there, and reports them; without {@code --dummy} the fuzzing engine writes
 * them for a class with a constructor, a getter/setter pair and a method with branches, with the
 * values that the project's rules file gives a method's parameters (its classes carry their
 * parameter names); with {@code --enable-analyzer-service} the forked analyzer service analyzes
 * and the session writes each test once; an entry point that does not exist ends the run with the
 * session's own message. The options change the tests written, and {@code --check-only} runs the
 * environment checks.
 */
class SessionIT {
  @TempDir Path project;
  private int exitValue;
  private boolean launched;
  /** Whether the launcher starts with the agent, as the README starts it. */
  private boolean agent;
  /** The session's current directory, if not the project. */
  private Path directory;
  /** The libraries of the test's class path that the project's CLASSPATH holds, and more jars. */
  private String libraries = ".*(junit|opentest4j|apiguardian).*";
  private String jars = "";

  @Test
  void testsForTwoClassesAreWrittenVerifiedCombinedAndReported() throws Exception {
    Path existing = project.resolve("src/test/java/com/example/GreeterDiffblueTest.java");
    Files.createDirectories(existing.getParent());
    Files.write(existing, ("package com.example; class GreeterDiffblueTest {"
        + " @org.junit.jupiter.api.Test void kept() {} }").getBytes(StandardCharsets.UTF_8));

    String output = run("--dummy", "com.example.Calc", "com.example.Greeter");

    for (String test : new String[] {"CalcDiffblueTest", "GreeterDiffblueTest"}) {
      Path file = project.resolve("src/test/java/com/example/" + test + ".java");
      assertTrue(Files.exists(file), output);
      assertTrue(Files.readString(file).contains("Method under test"), output);
    }
    assertTrue(Files.readString(existing).contains("void kept()"));
    assertTrue(output.contains("2 tests created for"), output);
  }

  @Test
  void withTheAnalyzerServiceTheForkedServiceAnalyzesAndEachTestIsWrittenOnce() throws Exception {
    String output = run("--enable-analyzer-service", "--dummy", "com.example.Calc", "com.example.Greeter");

    for (String test : new String[] {"CalcDiffblueTest", "GreeterDiffblueTest"}) {
      String source = Files.readString(project.resolve("src/test/java/com/example/" + test + ".java"));
      assertEquals(2, source.split("@Test").length, output + source);
    }
    assertTrue(output.contains("2 tests created for"), output);
    String log = Files.readString(project.resolve(".diffblue/log/support.log"));
    assertTrue(log.contains("monitor.ServiceServer] Server started"), log);
  }

  /** With REPLACE the tests of each method, together, take the place of the test class there. */
  @Test
  void withoutDummyTheFuzzingEngineWritesTestsForTheMethodsOfAClass() throws Exception {
    Path existing = project.resolve("src/test/java/com/example/AccountDiffblueTest.java");
    Files.createDirectories(existing.getParent());
    Files.writeString(existing, "package com.example; class AccountDiffblueTest { void kept() {} }");

    String output = run("--existing-file-behavior", "REPLACE", "com.example.Account", "com.example.Calc");

    String test = testClass("Account");
    assertTrue(test.contains(".classify(") && test.contains(".getOwner()") && !test.contains("kept()"),
        output + test);
    // Calc's trivial constructor fails alone: its other method still gets tests.
    String calc = testClass("Calc");
    assertTrue(calc.contains(".add(") && output.contains("Trivial constructor"), output + calc);
    assertTrue(output.contains("7 tests created for"), output);
  }

  @Test
  void aRuleOfTheProjectsRulesFileGivesTheValueOfAMethodsParameter() throws Exception {
    Files.write(project.resolve("DiffblueRules.yml"), ("int:\n  - method: classify\n"
        + "    parameter: amount\n    immediate: 4242\n").getBytes(StandardCharsets.UTF_8));

    String output = run("com.example.Account");

    String test = testClass("Account");
    assertTrue(test.contains("int amount = 4242;"), output + test);
  }

  /**
   * Started from another directory than the project: Calc's test class, which does not parse, is
   * left as it is; Greeter's, which uses Java 9 API, takes the new test (compiled at the JDK's
   * level), and a second run does not add it again.
   */
  @Test
  void existingTestClassesAreKeptAndASecondRunFromAnotherDirectoryAddsNothing() throws Exception {
    Path calc = project.resolve("src/test/java/com/example/CalcDiffblueTest.java");
    Path greeter = calc.resolveSibling("GreeterDiffblueTest.java");
    String broken = "package com.example; class CalcDiffblueTest {";
    Files.createDirectories(calc.getParent());
    Files.write(calc, broken.getBytes(StandardCharsets.UTF_8));
    Files.write(greeter, ("package com.example; class GreeterDiffblueTest { @org.junit.jupiter.api"
        + ".Test void kept() { java.util.List.of(1); } }").getBytes(StandardCharsets.UTF_8));
    directory = Files.createDirectories(project.resolve("elsewhere"));

    String output = run("--dummy", "com.example.Calc", "com.example.Greeter");

    assertEquals(broken, Files.readString(calc), output);
    assertTrue(output.contains("Parse error"), output);
    String merged = Files.readString(greeter);
    assertTrue(merged.contains("void kept()") && merged.contains("Method under test"), output);
    assertTrue(Files.notExists(directory.resolve("src")), output);
    output = run("--dummy", "com.example.Greeter");
    assertEquals(merged, Files.readString(greeter), output);
  }

  /**
   * Skeleton tests have no assertions to add, so a class with ordinary methods (Calc) gets its
   * constructor's; a method's, called on null, fails verification.
   */
  @Test
  void skeletonTestsOnlyWritesTheSkeletonTestsOfTheFallbackPlans() throws Exception {
    String output = run("--skeleton-tests-only", "com.example.Account", "com.example.Calc");

    String test = testClass("Account");
    assertTrue(test.contains("String owner = \"\";") && !test.contains(".classify("), output + test);
    String calc = testClass("Calc");
    assertTrue(calc.contains("new Calc()") && !(test + calc).matches("(?s).*assert[A-Z].*"), output + calc);
  }

  @Test
  void theMethodNameTemplateNamesTheWrittenTests() throws Exception {
    String output = run("--method-name-template", "check${UNIT_NAME}", "com.example.Account");

    String test = testClass("Account");
    assertTrue(test.contains("void checkAccountClassify()"), output + test);
  }

  @Test
  void checkOnlyWarnsOfAMissingMockitoExtensionAndWritesNoTests() throws Exception {
    libraries = ".*(junit-jupiter|junit-platform|opentest4j|apiguardian|mockito-core|byte-buddy|objenesis).*";
    jars = jar("jakarta.jakartaee-api-10.0.0.jar", "10.0.0", "jakarta/annotation/Resource.class",
        "META-INF/maven/jakarta.platform/jakarta.jakartaee-api/pom.properties");

    String output = run("--check-only", "com.example.Calc");

    assertTrue(output.contains("The Mockito Extension is not configured.") && exitValue == 0, output);
    assertFalse(Files.exists(project.resolve("src/test/java/com/example/CalcDiffblueTest.java")), output);
    jars += jar("mockito-junit-jupiter-4.11.0.jar", "4.11.0", "org/mockito/junit/jupiter/MockitoExtension.class");
    output = run("--check-only");
    assertTrue(output.contains("Environment checks: Success") && exitValue == 0, output);
  }

  /** The trace goes to the default trace directory under the user's home, which must exist. */
  @Test
  void enableTraceWritesATraceIntoTheTraceDirectory() throws Exception {
    String output = run("--enable-trace", "com.example.Calc");
    assertTrue(exitValue == 1 && output.contains("Invalid trace directory"), output);
    Path traces = Files.createDirectories(project.resolve(".diffblue/rec"));
    output = run("--enable-trace", "com.example.Calc");
    try (Stream<Path> written = Files.list(traces)) {
      assertTrue(written.anyMatch(trace -> Files.exists(trace.resolve("tape"))), output);
    }
  }

  @Test
  void anEntryPointThatDoesNotExistEndsWithNoMethodsToTest() throws Exception {
    String output = run("com.example.Missing");

    assertNotEquals(0, exitValue, output);
    assertTrue(output.contains("No methods found to test"), output);
  }

  /**
   * A method returning an enum, one with a boolean parameter, a class with two getters, and the
   * session going on past System.exit.
   */
  @Test
  void anEnumResultTwoGettersAndACallOfSystemExitGetTheirTestsAndTheSessionGoesOn() throws Exception {
    String output = run("com.example.Order", "com.example.Pet");

    // Order.quit calls System.exit, which the replays refuse; sizeOf, after it, gets its test
    String order = testClass("Order");
    assertTrue(order.contains("assertEquals(Order.Size.") && order.contains(".pick("), output + order);
    String pet = testClass("Pet");
    assertTrue(pet.contains("{@link Pet#getAge()}"), output + pet);
    assertTrue(!output.contains("Code generation failed"), output);
  }

  /**
   * Through the launcher, which closes the program's loader, the program ends with its exit status;
   * with the agent, whose sandbox runtime on the boot class path reads its table, tests are written.
   */
  @Test
  void throughTheLauncherTheProgramEndsWithTheLaunchersExitStatusAfterTheSession() throws Exception {
    launched = true;
    String output = run("--dummy", "com.example.Calc");

    assertEquals(1, exitValue, output);
    assertTrue(output.contains("1 test created for") && !output.contains("NoClassDefFoundError"), output);
    agent = true;
    output = run("--dummy", "com.example.Greeter");
    assertTrue(output.contains("1 test created for"), output);
  }

  /**
   * Runs the session in the project (its working directory), whose class path holds its classes,
   * JUnit (or the other libraries) and the jars; the dummy
   * engine's tests are typed by the program's own loader, which sees the project's classes too.
   */
  private String run(String... entryPoints) throws IOException, InterruptedException {
    Path classes = project.resolve("target/classes");
    Files.createDirectories(classes);
    Path calc = write("Calc", "public int add(int a, int b) { return a + b; }");
    Path greeter = write("Greeter", "public String greet(String name) { return \"Hello \" + name; }");
    Path account = write("Account", "private String owner;"
        + " public Account(String owner) { this.owner = owner; }"
        + " public String getOwner() { return owner; }"
        + " public void setOwner(String owner) { this.owner = owner; }"
        + " public String classify(int amount) {"
        + " if (amount < 0) { return \"negative\"; } else if (amount > 100) { return \"large\"; }"
        + " return \"small\"; }");
    Path order = write("Order", "public enum Size { SMALL, BULK }"
        + " public int quit(int code) { if (code > 0) { System.exit(77); } return code; }"
        + " public Size sizeOf(int count) { return count > 10 ? Size.BULK : Size.SMALL; }"
        + " public int pick(boolean first, int a, int b) { return first ? a : b; }");
    Path pet = write("Pet", "private final String owner; private final int age;"
        + " public Pet(String owner, int age) { this.owner = owner; this.age = age; }"
        + " public String getOwner() { return owner; } public int getAge() { return age; }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-g", "-d", classes.toString(), calc.toString(), greeter.toString(), account.toString(),
        order.toString(), pet.toString()));
    String junit = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> entry.matches(libraries))
        .collect(Collectors.joining(File.pathSeparator));

    ProcessBuilder builder = new ProcessBuilder(Stream.concat(launched ? launcher(classes) : Stream.of(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + project,
        "-cp", classes + File.pathSeparator + System.getProperty("java.class.path"),
        SessionRun.class.getName()),
        Stream.of(entryPoints)).collect(Collectors.toList()))
        .directory((directory != null ? directory : project).toFile()).redirectErrorStream(true);
    builder.environment().put("CLASSPATH", classes + File.pathSeparator + junit + jars);
    builder.environment().put("DIFFBLUE_WORKING_DIRECTORY", project.toString());
    Process process = builder.start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(10, TimeUnit.MINUTES));
    exitValue = process.exitValue();
    return output;
  }

  /**
   * Starts the launcher jar on a jar that names the program, the project's classes and
   * {@link SessionRun.Launched}, which returns from the session as Main does.
   */
  private Stream<String> launcher(Path classes) throws IOException {
    Path build = Paths.get(System.getProperty("cover.build.dir", "cover/target")).toAbsolutePath();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, build.resolve("cover-cli.jar").toUri()
        + " " + SessionRun.class.getProtectionDomain().getCodeSource().getLocation() + " " + classes.toUri());
    Path jar = project.resolve("target/program.jar");
    new JarOutputStream(Files.newOutputStream(jar), manifest).close();
    return Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        agent ? "-javaagent:" + build.resolve("cover-agent.jar") : "",
        "-Dcover.jar.path=" + jar, "-Dcover.main.class=" + SessionRun.Launched.class.getName(),
        "-jar", build.resolve("cover-launcher.jar").toString()).filter(option -> !option.isEmpty());
  }

  /** A jar of the entries (each holding the version) whose manifest names the version. */
  private String jar(String name, String version, String... entries) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Bundle-Version", version);
    Path jar = project.resolve(name);
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
      for (String entry : entries) {
        out.putNextEntry(new JarEntry(entry));
        out.write(("version=" + version + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
    return File.pathSeparator + jar;
  }

  private String testClass(String name) throws IOException {
    return Files.readString(project.resolve("src/test/java/com/example/" + name + "DiffblueTest.java"));
  }

  private Path write(String name, String method) throws IOException {
    Path source = project.resolve("src/main/java/com/example/" + name + ".java");
    Files.createDirectories(source.getParent());
    Files.write(source, ("package com.example; public class " + name + " { " + method + " }")
        .getBytes(StandardCharsets.UTF_8));
    return source;
  }
}
