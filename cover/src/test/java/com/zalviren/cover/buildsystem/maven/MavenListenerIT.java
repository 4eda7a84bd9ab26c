package com.zalviren.cover.buildsystem.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.buildsystem.model.DefaultEventMessage;
import com.zalviren.cover.buildsystem.model.DefaultProjectModuleMessage;
import com.zalviren.cover.buildsystem.model.EventMessage;
import com.zalviren.cover.buildsystem.model.Message;
import com.zalviren.cover.buildsystem.model.PrintedMessages;
import com.zalviren.cover.buildsystem.model.ProjectInfoMessage;
import com.zalviren.cover.buildsystem.model.ProjectModule;
import com.zalviren.cover.buildsystem.model.State;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the installed mvn with the built listener jar on a two-module project the test makes. */
class MavenListenerIT {

  @TempDir Path dir;

  @Test
  void printsEventsModulesAndTheFailureCauseThatReadBack() throws Exception {
    write("pom.xml", "<packaging>pom</packaging><artifactId>parent</artifactId>"
        + "<modules><module>a</module><module>b</module></modules>"
        + "<properties><maven.compiler.release>17</maven.compiler.release></properties>"
        + "<build><pluginManagement><plugins>"
        + "<plugin><artifactId>maven-resources-plugin</artifactId><version>3.3.1</version></plugin>"
        + "<plugin><artifactId>maven-compiler-plugin</artifactId><version>3.13.0</version></plugin>"
        + "</plugins></pluginManagement></build>");
    write("a/pom.xml", "<parent><groupId>test</groupId><artifactId>parent</artifactId><version>1</version>"
        + "</parent><artifactId>a</artifactId><properties><jacoco.skip>false</jacoco.skip></properties>");
    write("b/pom.xml", "<parent><groupId>test</groupId><artifactId>parent</artifactId><version>1</version>"
        + "</parent><artifactId>b</artifactId><dependencies><dependency><groupId>test</groupId>"
        + "<artifactId>a</artifactId><version>1</version></dependency></dependencies>");
    Files.createDirectories(dir.resolve("a/src/main/java/a"));
    Files.writeString(dir.resolve("a/src/main/java/a/A.java"), "package a; public class A {}");
    Files.createDirectories(dir.resolve("b/src/main/java/b"));
    Files.writeString(dir.resolve("b/src/main/java/b/B.java"), "package b; class B { a.A x = ; }");
    Path jar = Paths.get(System.getProperty("cover.build.dir", "cover/target"), "cover-maven.jar");

    Process mvn = new ProcessBuilder("mvn", "-B", "-o", "-Dmaven.ext.class.path=" + jar.toAbsolutePath(), "compile")
        .directory(dir.toFile()).redirectErrorStream(true).start();
    String output = new String(mvn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(1, mvn.waitFor(), output);

    List<Message> messages = PrintedMessages.readBack(output);
    assertTrue(messages.contains(new DefaultEventMessage("test:a", "compile", null, State.SUCCESS)), output);
    EventMessage failure = PrintedMessages.ofType(messages, EventMessage.class).stream()
        .filter(m -> m.getState() == State.ERROR).findFirst().get();
    assertEquals("test:b:compile", failure.getProject() + ":" + failure.getGoal());
    assertTrue(failure.getCause().getMessage().contains("Compilation failure"), failure.getCause().getMessage());

    ProjectModule root = PrintedMessages.ofType(messages, DefaultProjectModuleMessage.class).get(0).getProject();
    assertEquals("test:parent", root.getFullModuleName());
    assertEquals("maven", root.getName());
    assertFalse(root.getSubModules().get(0).isJacocoSkipped());
    ProjectModule b = root.getSubModules().get(1);
    assertEquals("test:b", b.getFullModuleName());
    assertEquals("test:parent", b.getParentModuleName());
    assertEquals("17", b.getComplianceLevel());
    assertTrue(b.getClasspath().contains(dir.resolve("a/target/classes").toFile()), b.getClasspath().toString());

    assertEquals(List.of("test:parent", "test:a", "test:b"), PrintedMessages.ofType(messages, ProjectInfoMessage.class)
        .stream().map(ProjectInfoMessage::getProjectName).collect(Collectors.toList()));
  }

  private void write(String file, String project) throws Exception {
    Files.createDirectories(dir.resolve(file).getParent());
    Files.writeString(dir.resolve(file), "<project><modelVersion>4.0.0</modelVersion><groupId>test</groupId>"
        + "<version>1</version>" + project + "</project>");
  }
}
