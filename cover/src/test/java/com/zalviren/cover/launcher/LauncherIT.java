package com.zalviren.cover.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the built launcher jar on jars that the test makes. */
class LauncherIT {

  @TempDir Path dir;

  private final Path launcherJar =
      Paths.get(System.getProperty("cover.build.dir", "cover/target"), "cover-launcher.jar");

  @Test
  void runsTheMainClassOfCoverCliJarBesideIt() throws Exception {
    Path home = Files.createDirectories(dir.resolve("home"));
    Files.copy(launcherJar, home.resolve("cover-launcher.jar"));
    makeJar(home.resolve("cover-cli.jar"), "demo.Hello");

    Result run = launch(home.resolve("cover-launcher.jar"), List.of(), "a", "b");

    assertEquals(0, run.status, run.output);
    assertEquals("hello [a, b]", run.output.trim());
  }

  @Test
  void endsWithItsOwnMessageWhenTheJarOrItsMainIsMissing() throws Exception {
    Path home = Files.createDirectories(dir.resolve("empty"));
    Files.copy(launcherJar, home.resolve("cover-launcher.jar"));
    Result noJar = launch(home.resolve("cover-launcher.jar"), List.of());
    assertEquals(1, noJar.status);
    assertTrue(noJar.output.startsWith("Could not find cover in inferred location"), noJar.output);

    Path jar = dir.resolve("other.jar");
    makeJar(jar, "demo.Hello");
    Result noClass =
        launch(launcherJar, List.of("-Dcover.jar.path=" + jar, "-Dcover.main.class=demo.Absent"));
    assertEquals(1, noClass.status);
    assertTrue(noClass.output.startsWith("Cannot find `demo.Absent' in `file:"), noClass.output);

    Path noMain = dir.resolve("nomain.jar");
    makeJar(noMain, null);
    Result noMainClass = launch(launcherJar, List.of("-Dcover.jar.path=" + noMain));
    assertEquals(1, noMainClass.status);
    assertTrue(
        noMainClass.output.contains("does not specify a main class in its manifest!"),
        noMainClass.output);

    Path noManifest = dir.resolve("nomanifest.jar");
    try (JarOutputStream jarOut = new JarOutputStream(Files.newOutputStream(noManifest))) {
      jarOut.putNextEntry(new JarEntry("demo/readme.txt"));
    }
    Result noManifestJar = launch(launcherJar, List.of("-Dcover.jar.path=" + noManifest));
    assertEquals(1, noManifestJar.status);
    assertTrue(
        noManifestJar.output.contains("does not specify a main class in its manifest!"),
        noManifestJar.output);
  }

  private void makeJar(Path jar, String mainClass) throws IOException {
    Path src = Files.createDirectories(dir.resolve("src/demo"));
    Files.writeString(
        src.resolve("Hello.java"),
        "package demo; public class Hello { public static void main(String[] a) {"
            + " System.out.println(\"hello \" + java.util.Arrays.toString(a)); } }");
    Path classes = Files.createDirectories(dir.resolve("classes"));
    assertEquals(
        0,
        ToolProvider.getSystemJavaCompiler()
            .run(null, null, null, "-d", classes.toString(), src.resolve("Hello.java").toString()));
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (mainClass != null) {
      manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
    }
    try (OutputStream out = Files.newOutputStream(jar);
        JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
      jarOut.putNextEntry(new JarEntry("demo/Hello.class"));
      jarOut.write(Files.readAllBytes(classes.resolve("demo/Hello.class")));
    }
  }

  private Result launch(Path jar, List<String> jvmOptions, String... args) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    command.addAll(jvmOptions);
    command.add("-jar");
    command.add(jar.toString());
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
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
