package com.zalviren.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.activation.ActivationGate;
import com.zalviren.cover.runner.RunnerType;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Assertions on the values a small test's locals hold at a line, from the run of the test and the
 * getters in the class index that the generator builds.
 */
class AssertionGeneratorTest {

  static final String CALC = "package demo; public class Calc {"
      + " private int total; private String label = \"calc\";"
      + " public int getTotal() { return total; }"
      + " public String getLabel() { return label; }"
      + " public Calc add(int x) { total += x; return this; } }";

  static final String TEST = String.join("\n",
      "package demo;",
      "public class CalcTest {",
      "  public void adds() {",
      "    long sum = 1L + 2;",
      "    String name = \"a\\\"b\";",
      "    java.util.List<String> list = java.util.Arrays.asList(\"x\", \"y\");",
      "    Calc calc = new Calc().add(5);",
      "    System.out.println(sum);",
      "  }",
      "  public void loops() {",
      "    int x = 0;",
      "    for (int i = 0; i < 2; i++) { x += i; }",
      "    System.out.println(x);",
      "  }",
      "  public void numbers() {",
      "    int n = 4;",
      "    java.math.BigDecimal price = new java.math.BigDecimal(\"1.50\");",
      "    java.util.concurrent.atomic.AtomicLong count = new java.util.concurrent.atomic.AtomicLong(7);",
      "    double ratio = 0.0 / 0.0;",
      "    System.out.println(n);",
      "  }",
      "}");

  @TempDir static Path dir;

  @BeforeAll
  static void compileAndGetBehindTheGate() throws Exception {
    compile(dir.resolve("classes"), CALC, TEST);
    // The activation gate's location check passes as in a release location.
    Field location = ActivationGate.class.getDeclaredField("locationCache");
    location.setAccessible(true);
    location.set(ActivationGate.getInstance(), Boolean.TRUE);
  }

  static void compile(Path classes, String... sources) throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList("-g", "-d", classes.toString()));
    for (String source : sources) {
      String name = source.substring(source.indexOf("class ") + 6).split(" ")[0];
      Path file = dir.resolve("src/demo/" + name + ".java");
      Files.createDirectories(file.getParent());
      Files.writeString(file, source);
      args.add(file.toString());
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
  }

  static AssertionConfig config(String method) {
    return config(method, 8);
  }

  static AssertionConfig config(String method, int line) {
    List<String> classpath = new ArrayList<>(List.of(dir.resolve("classes").toString()));
    return AssertionConfig.build("demo.CalcTest." + method + ":()V", line)
        .testFramework(RunnerType.None)
        .fullClasspath(classpath)
        .applicationClasspath(classpath)
        .indexDatabase(dir.resolve("index").toString())
        .createIndexIfNoneExists(true);
  }

  @Test
  void assertsOnTheValuesOfTheLocalsAtTheLine() {
    SuggestionResult result = new AssertionGenerator().suggestAssertions(config("adds"));
    assertEquals(List.of(), result.getErrors());
    assertEquals(List.of(
        "assertEquals(\"calc\", calc.getLabel());",
        "assertEquals(5, calc.getTotal());",
        "assertEquals(2, list.size());",
        "assertEquals(\"x\", list.get(0));",
        "assertEquals(\"y\", list.get(1));",
        "assertEquals(\"a\\\"b\", name);",
        "assertEquals(3L, sum);"), result.getAssertions());
  }

  @Test
  void aLoopVariableIsOutOfScopeAtTheLineAfterTheLoop() {
    SuggestionResult result = new AssertionGenerator().suggestAssertions(config("loops", 13));
    assertEquals(List.of("assertEquals(1, x);"), result.getAssertions());
  }

  @Test
  void aBigDecimalAtomicCounterOrNaNGetsNoCodeThatDoesNotCompile() {
    SuggestionResult result = new AssertionGenerator().suggestAssertions(config("numbers", 20));
    assertEquals(List.of("assertEquals(Double.NaN, ratio, 0.0);", "assertEquals(4, n);"), result.getAssertions());
  }

  @Test
  void aMethodThatIsNotThereIsAnAnalysisFailure() {
    assertThrows(AnalysisException.class, () -> new AssertionGenerator().suggestAssertions(config("nope")));
  }
}
