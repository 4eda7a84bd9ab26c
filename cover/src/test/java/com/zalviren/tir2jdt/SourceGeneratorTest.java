package com.zalviren.tir2jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.TestUnit;
import com.zalviren.tir.UnitInfo;
import com.zalviren.tir.code.mocks.parts.ReturnAction;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.step.CastStep;
import com.zalviren.tir.step.ImmediateStep;
import com.zalviren.tir.step.InstanceInvocationStep;
import com.zalviren.tir.step.StaticInvocationStep;
import com.zalviren.tir.step.assertion.EqualsAssertionStep;
import com.zalviren.tir.step.assertion.SameAssertionStep;
import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.step.mock.StubStep;
import com.zalviren.tir.step.reflection.ReflectiveFieldReadStep;
import com.zalviren.tir.step.reflection.ReflectiveFieldWriteStep;
import com.zalviren.tir.steps.ConstructorStep;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;
import java.lang.reflect.Executable;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import javax.tools.ToolProvider;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;

/** A test case built in code is written as JUnit 5, JUnit 4 and TestNG source that compiles. */
class SourceGeneratorTest {

  /** The test class name from the defaults file's class name template. */
  private static final String TEST_CLASS =
      DefaultConfiguration.CLASS_NAME_TEMPLATE.replace("${CLASS_NAME}", "Greeter");

  /** Mocks Greeter's collaborator, creates a Greeter, greets and asserts on the greeting. */
  static TestCase greeting(String greeting, String name) throws Exception {
    CreateMockStep supplier = new CreateMockStep(TypeInfo.of(Supplier.class));
    ImmediateStep nameValue = new ImmediateStep(TypeInfo.of(String.class), name);
    StubStep stub = new StubStep(term(Supplier.class, Supplier.class.getMethod("get")), supplier,
        Collections.emptyList(), Collections.singletonList(new ReturnAction(nameValue)));
    ConstructorStep greeter = new ConstructorStep(
        term(Greeter.class, Greeter.class.getConstructor(Supplier.class)),
        Collections.singletonList(supplier));
    ImmediateStep greetingValue = new ImmediateStep(TypeInfo.of(String.class), greeting);
    ExecutableTerm greet = term(Greeter.class, Greeter.class.getMethod("greet", String.class));
    InstanceInvocationStep call =
        new InstanceInvocationStep(greet, greeter, Collections.singletonList(greetingValue));
    ImmediateStep expected = new ImmediateStep(TypeInfo.of(String.class), greeting + " " + name);
    return new TestCase(
        TestEnvironment.of(new ClassLoaderTypes(Greeter.class.getClassLoader())),
        new TestUnit(greet, new UnitInfo(null)),
        new TestClassRef(ClassName.of(Greeter.class), null),
        Arrays.asList(supplier, nameValue, stub, greeter, greetingValue, call, expected,
            new EqualsAssertionStep(expected, call, null, null)),
        Collections.singleton(call));
  }

  static Configuration configuration(Path dir, Feature framework) {
    return Configuration.buildConfiguration(dir, Classpath.parseClasspath(dir.toString()))
        .withEnabled(framework);
  }

  private static ExecutableTerm term(Class<?> owner, Executable executable) {
    return ((ClassTypeTerm) ClassTypeTerm.of(owner).build()).forExecutable(executable)
        .withDefaultArgs();
  }

  @Test
  void writesCompilingTestsForEachFrameworkAndTheJupiterTestPasses(@TempDir Path dir)
      throws Exception {
    String jupiter = SourceGenerator.generate(
        configuration(dir, Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5), greeting("Hello", "World"));
    assertTrue(jupiter.contains("class " + TEST_CLASS + " {"), jupiter);
    assertTrue(jupiter.contains("  void testGreeterGreet() {"), jupiter);
    assertTrue(jupiter.contains("import static org.junit.jupiter.api.Assertions.assertEquals;"));
    assertTrue(jupiter.contains("mock(Supplier.class);"), jupiter);
    assertTrue(jupiter.matches("(?s).*// Arrange.*// Act.*// Assert.*"), jupiter);
    assertTrue(jupiter.contains("assertEquals(\"Hello World\", "), jupiter);
    compile(dir, jupiter);
    try (URLClassLoader loader = new URLClassLoader(
        new URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
      SummaryGeneratingListener summary = new SummaryGeneratingListener();
      LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
          .selectors(DiscoverySelectors.selectClass(
              loader.loadClass("com.zalviren.tir2jdt." + TEST_CLASS)))
          .build(), summary);
      assertEquals(1, summary.getSummary().getTestsSucceededCount());
    }

    String junit4 = SourceGenerator.generate(
        configuration(dir, Feature.TESTING_FRAMEWORK_JUNIT4_13), greeting("Hello", "World"));
    assertTrue(junit4.contains("public class " + TEST_CLASS + " {"), junit4);
    assertTrue(junit4.contains("import static org.junit.Assert.assertEquals;"), junit4);
    compile(dir, junit4);

    // TestNG takes the actual value first.
    String testNg = SourceGenerator.generate(
        configuration(dir, Feature.TESTING_FRAMEWORK_TESTNG), greeting("Hello", "World"));
    assertTrue(testNg.contains("import org.testng.annotations.Test;"), testNg);
    assertTrue(testNg.contains(", \"Hello World\");"), testNg);
    compile(dir, testNg);
  }

  /** Without Spring's ReflectionTestUtils the test gets the writer's own reflection helpers. */
  @Test
  void aFieldIsWrittenAndReadByReflectionWithoutSpring(@TempDir Path dir) throws Exception {
    CreateMockStep supplier = new CreateMockStep(TypeInfo.of(Supplier.class));
    ExecutableTerm constructor = term(Greeter.class, Greeter.class.getConstructor(Supplier.class));
    ConstructorStep greeter = new ConstructorStep(constructor, Collections.singletonList(supplier));
    ReflectiveFieldWriteStep write =
        new ReflectiveFieldWriteStep(TypeInfo.of(Greeter.class), greeter, "name", supplier);
    ReflectiveFieldReadStep read =
        new ReflectiveFieldReadStep(TypeInfo.of(Greeter.class), greeter, "name");
    String source = SourceGenerator.generate(configuration(dir,
        Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5).withoutEnabled(Feature.SPRING_TESTS_ENABLED),
        new TestCase(
            TestEnvironment.of(new ClassLoaderTypes(Greeter.class.getClassLoader())),
            new TestUnit(constructor, new UnitInfo(null)),
            new TestClassRef(ClassName.of(Greeter.class), null),
            Arrays.asList(supplier, greeter, write, read,
                new SameAssertionStep(supplier, read, null, null)),
            Collections.singleton(write)));
    assertTrue(source.contains("setField(Greeter.class, greeterResult, \"name\", name);")
        && source.contains("private static Object getField("), source);
    compile(dir, source);
  }

  /** A cast that narrows an element of an array literal stays, else the array does not compile. */
  @Test
  void aNarrowingCastInAnArrayLiteralIsKept(@TempDir Path dir) throws Exception {
    ImmediateStep value = new ImmediateStep(TypeInfo.of(double.class), 1.5d);
    CastStep cast = new CastStep(TypeInfo.of(float.class), value);
    ArrayLiteral array =
        new ArrayLiteral(TypeInfo.of(float[].class), Collections.singletonList(cast));
    ExecutableTerm toString = term(Arrays.class, Arrays.class.getMethod("toString", float[].class));
    StaticInvocationStep call =
        new StaticInvocationStep(toString, Collections.singletonList(array));
    String source = SourceGenerator.generate(
        configuration(dir, Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5),
        new TestCase(TestEnvironment.of(new ClassLoaderTypes(Greeter.class.getClassLoader())),
            new TestUnit(toString, new UnitInfo(null)),
            new TestClassRef(ClassName.of(Greeter.class), null),
            Arrays.asList(value, cast, array, call), Collections.singleton(call)));
    assertTrue(source.contains("new float[]{(float) 1.5d}"), source);
  }

  /** A wildcard type argument is written as its bound, if it has one, under the wildcard. */
  @Test
  void aWildcardTypeArgumentIsWrittenWithItsBound() {
    AST ast = AST.newAST(AST.JLS8);
    AstBuilder types = new AstBuilder(ast, new TypeNameResolver(ast, null, "demo", new HashMap<>()),
        new AstNodeFactory(ast));
    assertEquals("java.util.List<?>", types.createGenericType(
        Term.of(TypeUtils.parameterize(List.class, TypeUtils.WILDCARD_ALL))).toString());
    assertEquals("java.util.List<? extends Number>", types.createGenericType(Term.of(TypeUtils.parameterize(
        List.class, TypeUtils.wildcardType().withUpperBounds(Number.class).build()))).toString());
    assertEquals("java.util.List<? super Integer>", types.createGenericType(Term.of(TypeUtils.parameterize(
        List.class, TypeUtils.wildcardType().withLowerBounds(Integer.class).build()))).toString());
  }

  private static void compile(Path dir, String source) throws Exception {
    Path file = dir.resolve(TEST_CLASS + ".java");
    Files.write(file, source.getBytes());
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", dir.toString(), "-cp", System.getProperty("java.class.path"), file.toString()),
        source);
  }
}
