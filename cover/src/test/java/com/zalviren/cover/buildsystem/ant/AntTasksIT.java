package com.zalviren.cover.buildsystem.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.buildsystem.model.DefaultEventMessage;
import com.zalviren.cover.buildsystem.model.DefaultProjectModuleMessage;
import com.zalviren.cover.buildsystem.model.EventMessage;
import com.zalviren.cover.buildsystem.model.Message;
import com.zalviren.cover.buildsystem.model.PrintedMessages;
import com.zalviren.cover.buildsystem.model.ProjectModule;
import com.zalviren.cover.buildsystem.model.State;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import org.apache.tools.ant.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Ant on a build.xml that takes the tasks from the built jar. */
class AntTasksIT {

  @TempDir Path dir;

  @Test
  void printsTheModuleAndBuildEventsAndRejectsAnIncompleteModule() throws Exception {
    Path jar = Paths.get(System.getProperty("cover.build.dir", "cover/target"), "cover-ant.jar");
    Files.writeString(dir.resolve("build.xml"), """
        <project name="demo" default="all" xmlns:cover="antlib:com.zalviren.cover.buildsystem.ant">
          <taskdef uri="antlib:com.zalviren.cover.buildsystem.ant"
              resource="com/zalviren/cover/buildsystem/ant/antlib.xml" classpath="%s"/>
          <target name="all">
            <cover:installListener/>
            <cover:projectModule>
              <cover:moduleName>demo</cover:moduleName>
              <cover:projectLocation path="${basedir}"/>
              <cover:antVersion>${ant.version}</cover:antVersion>
              <cover:submodules>
                <cover:projectModule>
                  <cover:moduleName>sub</cover:moduleName>
                  <cover:projectLocation path="sub"/>
                  <cover:classpath path="sub/classes:lib/x.jar"/>
                  <cover:productionSources path="sub/src"/>
                  <cover:productionClasses path="sub/classes"/>
                  <cover:buildDirectory path="sub"/>
                  <cover:jacocoDestFile path="sub/jacoco.exec"/>
                  <cover:jacocoReport path="sub/jacoco.xml"/>
                  <cover:jacocoFormats>xml,html</cover:jacocoFormats>
                </cover:projectModule>
              </cover:submodules>
            </cover:projectModule>
            <cover:projectModule>
              <cover:moduleName>leaf</cover:moduleName>
              <cover:projectLocation path="${basedir}"/>
            </cover:projectModule>
          </target>
        </project>
        """.formatted(jar.toAbsolutePath()));

    String ant = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", ant, Main.class.getName(), "-f", dir.resolve("build.xml").toString())
        .redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(1, process.waitFor(), output);
    assertTrue(output.contains("module: leaf, classpath is not set or is empty"), output);

    List<Message> messages = PrintedMessages.readBack(output);
    assertTrue(messages.contains(new DefaultEventMessage("demo", "all.cover:projectModule", null, State.SUCCESS)));
    List<EventMessage> events = PrintedMessages.ofType(messages, EventMessage.class);
    EventMessage last = events.get(events.size() - 1);
    assertEquals(new DefaultEventMessage("demo", "build", null, State.ERROR), last);
    assertTrue(last.getCause().getMessage().contains("classpath is not set"), last.getCause().getMessage());

    ProjectModule root = PrintedMessages.ofType(messages, DefaultProjectModuleMessage.class).get(0).getProject();
    assertEquals("demo", root.getFullModuleName());
    assertTrue(root.getVersion().startsWith("Apache Ant"), root.getVersion());
    ProjectModule sub = root.getSubModules().get(0);
    assertEquals("demo", sub.getParentModuleName());
    assertEquals(List.of(dir.resolve("sub/classes").toFile(), dir.resolve("lib/x.jar").toFile()), sub.getClasspath());
    assertEquals(List.of("xml", "html"), sub.getJacocoFormats());
  }
}
