package com.zalviren.shaded.cover.ris.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.recording.HitsReader;
import com.zalviren.cover.ris.runtime.recording.Recording;
import com.zalviren.cover.ris.runtime.recording.TraceManager;
import com.zalviren.cover.ris.runtime.trace.tape.ReferenceRecord;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;
import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;
import com.zalviren.cover.ris.runtime.trace.tape.TapeVisitor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records a small program with the built recording agent and reads the recording back. */
class AgentIT {

  @TempDir Path dir;

  @Test
  void recordsTheFirstMaxIpmCallsOfTargetMethodsLeavingOutExcludedOnes() throws Exception {
    Path src = Files.createDirectories(dir.resolve("src/com/example"));
    Files.writeString(
        src.resolve("Demo.java"),
        "package com.example; public class Demo {"
            + " public int twice(int x) { return 2 * x; }"
            + " public String greet(String name) { return \"Hello \" + name; }"
            + " public static void main(String[] args) { Demo demo = new Demo(); int sum = 0;"
            + " for (int i = 0; i < 7; i++) { sum += demo.twice(i); }"
            + " System.out.println(demo.greet(\"World\") + \" \" + sum); } }");
    Path classes = dir.resolve("classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-d", classes.toString(), src.resolve("Demo.java").toString()));
    Path agent = Paths.get(System.getProperty("cover.build.dir", "cover/target"), "cover-ris-agent.jar");
    Path recDir = dir.resolve("rec");

    Process process = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dcom.zalviren.cover.target=com.example", "-Dcom.zalviren.cover.rec-dir=" + recDir,
        "-Dcom.zalviren.cover.exclude=com.example.Demo{greet}", "-javaagent:" + agent,
        "-cp", classes.toString(), "com.example.Demo").redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), output);
    assertTrue(output.contains("Hello World 42"), output);

    Recording recording = new TraceManager(recDir).openSelectedTrace();
    assertEquals("com.example", recording.readHeader().target);
    Map<Integer, String> members = new HashMap<>();
    for (MethodId member : recording.openMembersReader()) {
      members.put(member.uniqueId, member.className + "." + member.methodName);
    }
    assertTrue(members.containsValue("com.example.Demo.twice"));
    assertTrue(!members.containsValue("com.example.Demo.greet"), "excluded method is recorded");
    Map<String, Integer> hits = new HashMap<>();
    for (HitsReader.Hit hit : recording.openHitsReader()) {
      hits.put(members.get(hit.memberId), hit.hitCount);
    }
    assertEquals(5, hits.get("com.example.Demo.twice"));

    List<String> calls = new ArrayList<>();
    try (TapeFileReader tape = recording.openTapeWriter(new TapeVisitor() {
      @Override public void beginTape(long size) { }
      @Override public void endTape() { }
      @Override public void beginRecord(long position, int index) { }
      @Override public void visitSimpleRecord(int id, long thread, long time, int kind,
          ReferenceRecord trgThis, TapeValue value) { }
      @Override public void visitRecord(int id, long thread, long time, int kind, int flags,
          TapeValue target, ReferenceRecord trgThis, TapeValue[] args) {
        if (members.get(kind).equals("com.example.Demo.twice")) {
          calls.add(args[0] + "->" + target);
        }
      }
    })) {
      tape.read();
    }
    assertEquals(List.of("0->0", "1->2", "2->4", "3->6", "4->8"), calls);
  }
}
