package com.zalviren.cover.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start: the launcher runs the program on a small project, and the licence check refuses it. */
class MainIT {
  @TempDir Path home;
  @TempDir Path project;

  @Test
  void refusedLicenceEndsTheRunWithTheLicensingMessage() throws IOException, InterruptedException {
    Path source = project.resolve("src/main/java/com/example/Calc.java");
    Files.createDirectories(source.getParent());
    Files.write(source, "package com.example; public class Calc { public int add(int a, int b) { return a + b; } }"
        .getBytes(StandardCharsets.UTF_8));
    Path launcher = Paths.get(System.getProperty("cover.build.dir", "cover/target"), "cover-launcher.jar");
    ProcessBuilder builder = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home,
        "-jar", launcher.toAbsolutePath().toString(), "com.example.Calc", "com.example.Calc.add:(II)I")
        .directory(project.toFile()).redirectErrorStream(true);
    Map<String, String> environment = builder.environment();
    environment.put("DIFFBLUE_LICENSE_KEY", "ABCD-EFGH-IJKL-MNOP");
    // the licensing servers the code names point at this machine
    environment.put("DIFFBLUE_COVER_LICENSING_URL", "https://127.0.0.1:9");
    environment.put("DIFFBLUE_COVER_LICENSING_API_URL", "https://127.0.0.1:9");
    Process process = builder.start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));

    assertEquals(1, process.exitValue(), output);
    assertTrue(output.contains("The license is not found - have you entered the key correctly?"), output);
  }
}
