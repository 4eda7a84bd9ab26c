package com.zalviren.cover.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start: the launcher runs the program on a small project, and the licence check refuses it; an
 * option without its value, or too few per-method timeouts, ends the run before it.
 */
class MainIT {
  @TempDir Path home;
  @TempDir Path project;

  @Test
  void refusedLicenceEndsTheRunWithTheLicensingMessage() throws IOException, InterruptedException {
    Path source = project.resolve("src/main/java/com/example/Calc.java");
    Files.createDirectories(source.getParent());
    Files.write(source, "package com.example; public class Calc { public int add(int a, int b) { return a + b; } }"
        .getBytes(StandardCharsets.UTF_8));
    String output = run("com.example.Calc", "com.example.Calc.add:(II)I");

    assertTrue(output.contains("The license is not found - have you entered the key correctly?"), output);
  }

  @Test
  void anOptionWithoutItsValueOrTooFewTimeoutsAreRefused() throws IOException, InterruptedException {
    String output = run("com.example.Calc", "--class-name-template");
    assertTrue(output.contains("--class-name-template takes a value"), output);
    output = run("--per-method-timeouts", "20s", "com.example.Calc");
    assertTrue(output.contains("--per-method-timeouts takes SOFT,HARD,SPRING-STARTUP"), output);
  }

  /** The output of the launcher's run on the project, which ends with exit status 1. */
  private String run(String... args) throws IOException, InterruptedException {
    Path launcher = Paths.get(System.getProperty("cover.build.dir", "cover/target"), "cover-launcher.jar");
    ProcessBuilder builder = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home,
        "-jar", launcher.toAbsolutePath().toString())
        .directory(project.toFile()).redirectErrorStream(true);
    builder.command().addAll(Arrays.asList(args));
    Map<String, String> environment = builder.environment();
    environment.put("DIFFBLUE_LICENSE_KEY", "ABCD-EFGH-IJKL-MNOP");
    // the licensing servers the code names point at this machine
    environment.put("DIFFBLUE_COVER_LICENSING_URL", "https://127.0.0.1:9");
    environment.put("DIFFBLUE_COVER_LICENSING_API_URL", "https://127.0.0.1:9");
    Process process = builder.start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(1, process.exitValue(), output);
    return output;
  }
}
