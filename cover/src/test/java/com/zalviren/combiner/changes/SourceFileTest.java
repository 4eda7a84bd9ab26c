package com.zalviren.combiner.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.test.GeneratedChanged;
import com.zalviren.cover.commons.test.GeneratedManually;
import com.zalviren.cover.commons.test.GeneratedUnchanged;
import com.zalviren.cover.exception.BaseException;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceFileTest {

  private static final String EXISTING = String.join("\n",
      "package p;",
      "",
      "import org.junit.jupiter.api.Test;",
      "import com.zalviren.cover.commons.test.GeneratedChanged;",
      "import com.zalviren.cover.commons.test.GeneratedManually;",
      "import com.zalviren.cover.commons.test.GeneratedUnchanged;",
      "",
      "class FooTest {",
      "  private int count = 0;",
      "  @Test void handWritten() { int x = 1; }",
      "  @Test @GeneratedManually void testEdited() { int x = 2; }",
      "  @Test @GeneratedChanged void testChanged() { int x = 3; }",
      "  @Test @GeneratedUnchanged void testUnchanged() { int x = 4; }",
      "}");

  @TempDir Path dir;

  private SourceFile existingFooTest() throws Exception {
    Path file = dir.resolve("FooTest.java");
    Files.write(file, EXISTING.getBytes());
    return new SourceFile(file, Configuration.buildConfiguration(dir, Classpath.buildClasspath()));
  }

  /** The generated test class with the members, each a test method or (not a test) a field. */
  private static ChangeSet generated(String... tests) {
    CodeGenerationCommand testClass = CodeGenerationCommand.ofClass(
        "package p; import org.junit.jupiter.api.Test;"
            + " import static org.junit.jupiter.api.Assertions.assertEquals; class FooTest {}");
    CodeGenerationCommand[] commands = new CodeGenerationCommand[tests.length + 1];
    commands[0] = testClass;
    for (int i = 0; i < tests.length; i++) {
      commands[i + 1] = tests[i].startsWith("@Test")
          ? CodeGenerationCommand.ofTestMethod(tests[i]) : CodeGenerationCommand.ofField(tests[i]);
    }
    return new ChangeSet("p.FooTest", null, Arrays.asList(commands), false, Optional.empty());
  }

  @Test
  void generatedTestsAreMergedIntoExistingTestsAsTheirMarkersSay() throws Exception {
    SourceFile source = existingFooTest();
    source.apply(generated(
        "@Test void handWritten() { assertEquals(1, 1); }",
        "@Test void testEdited() { assertEquals(2, 2); }",
        "@Test void testChanged() { assertEquals(3, 3); }",
        "@Test void testUnchanged() { assertEquals(4, 4); }",
        "@Test void testNew() { assertEquals(5, 5); }"));
    String merged = source.getDocument().get();

    Class<?> fooTest = compile(merged);
    Set<String> methods = new TreeSet<>();
    for (Method method : fooTest.getDeclaredMethods()) {
      methods.add(method.getName());
    }
    assertEquals(new TreeSet<>(Arrays.asList("handWritten", "handWritten2", "testChanged",
        "testEdited", "testEdited2", "testNew", "testUnchanged")), methods);
    assertTrue(fooTest.getDeclaredMethod("testEdited").isAnnotationPresent(GeneratedManually.class));
    assertTrue(
        fooTest.getDeclaredMethod("testUnchanged").isAnnotationPresent(GeneratedUnchanged.class));
    assertFalse(fooTest.getDeclaredMethod("testChanged").isAnnotationPresent(GeneratedChanged.class));
    assertTrue(merged.contains("int x = 1;") && merged.contains("int x = 2;")
        && merged.contains("assertEquals(3, 3);") && !merged.contains("int x = 3;")
        && merged.contains("int x = 4;") && !merged.contains("assertEquals(4, 4);"));
    assertEquals("p", source.getPackageName());
    assertEquals("FooTest", source.getClassName());
  }

  @Test
  void revertingAnAppliedChangeSetRebuildsTheSourceFromTheOthers() throws Exception {
    SourceFile source = existingFooTest();
    ChangeSet first = generated("@Test void testFirst() { assertEquals(1, 1); }");
    ChangeSet second = generated("@Test void testSecond() { assertEquals(2, 2); }");
    source.apply(first);
    source.apply(second);
    source.revert(first);
    String reverted = source.getDocument().get();
    assertTrue(reverted.contains("testSecond") && !reverted.contains("testFirst"));
    assertTrue(reverted.contains("int x = 3;"));
  }

  /** A field that the file declares and the change set declares again is written once. */
  @Test
  void aFieldThatTheFileDeclaresIsNotDeclaredAgain() throws Exception {
    SourceFile source = existingFooTest();
    source.apply(generated("private int count = 0;", "@Test void testCount() { count++; }"));
    compile(source.getDocument().get());
  }

  @Test
  void aTestThatDoesNotParseIsRejected() throws Exception {
    SourceFile source = existingFooTest();
    assertThrows(BaseException.class, () -> source.apply(generated("@Test void broken() {")));
  }

  private Class<?> compile(String source) throws Exception {
    Path sourceFile = Files.createDirectories(dir.resolve("src/p")).resolve("FooTest.java");
    Files.write(sourceFile, source.getBytes());
    Path classes = Files.createDirectories(dir.resolve("classes"));
    int status = ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", System.getProperty("java.class.path"), "-d", classes.toString(),
        sourceFile.toString());
    assertEquals(0, status, source);
    return new URLClassLoader(new URL[] {classes.toUri().toURL()}, getClass().getClassLoader())
        .loadClass("p.FooTest");
  }
}
