package com.zalviren.spring.isolation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.launcher.FilteringClassLoader;
import com.zalviren.cover.launcher.LoadingPolicy;
import com.zalviren.cover.launcher.Packages;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.MockBeanCreator;
import com.zalviren.fuzztest.shared.proxy.junit4.JUnit4Factories;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncher;
import com.zalviren.fuzztest.shared.proxy.junit5.ISummaryGeneratingListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummary;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestMethodListener;
import com.zalviren.fuzztest.shared.proxy.junit5.JUnit5Factories;
import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.fuzztest.shared.proxy.testng.ITestListener;
import com.zalviren.fuzztest.shared.proxy.testng.ITestNG;
import com.zalviren.fuzztest.shared.proxy.testng.TestNGFactories;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy implementations of the built Spring isolation jar, defined in an isolated class
 * loader over a small Spring Boot project that the test compiles, as the launcher's loading
 * policy places them: the contracts from the program's loader, the implementations from the jar,
 * everything else from the user's class path.
 */
class IsolationJarIT {

  private static final String[][] PROJECT = {
    {"demo/Greeter.java", "package demo; public interface Greeter { String greet(String name); }"},
    {"demo/PoliteGreeter.java", "package demo; @org.springframework.stereotype.Component(\"polite\")"
        + " public class PoliteGreeter implements Greeter {"
        + " public String greet(String name) { return \"Good day, \" + name; } }"},
    {"demo/PlainGreeter.java", "package demo; @org.springframework.stereotype.Component(\"plain\")"
        + " public class PlainGreeter implements Greeter {"
        + " public String greet(String name) { return \"Hi \" + name; } }"},
    {"demo/GreetingService.java", "package demo; @org.springframework.stereotype.Service"
        + " public class GreetingService { @org.springframework.beans.factory.annotation.Autowired"
        + " @org.springframework.beans.factory.annotation.Qualifier(\"polite\") Greeter greeter; }"},
    {"demo/DemoApp.java", "package demo;"
        + " @org.springframework.boot.autoconfigure.SpringBootApplication public class DemoApp {}"},
    {"demo/DemoContextTest.java", "package demo;"
        + " @org.springframework.boot.test.context.SpringBootTest(classes = DemoApp.class)"
        + " public class DemoContextTest {}"},
    {"broken/NeedsClock.java", "package broken; @org.springframework.stereotype.Service"
        + " public class NeedsClock { public NeedsClock(java.time.Clock clock) {} }"},
    {"broken/BrokenContextTest.java", "package broken;"
        + " @org.springframework.test.context.ContextConfiguration(classes = NeedsClock.class)"
        + " public class BrokenContextTest {}"},
    {"demo/GreeterJupiterTest.java", "package demo; public class GreeterJupiterTest {"
        + " @org.junit.jupiter.api.Test void greets() { org.junit.jupiter.api.Assertions"
        + ".assertEquals(\"Hi Ann\", new PlainGreeter().greet(\"Ann\")); }"
        + " @org.junit.jupiter.api.Test void fails() { org.junit.jupiter.api.Assertions"
        + ".assertEquals(\"Hello Ann\", new PlainGreeter().greet(\"Ann\")); } }"},
    {"demo/GreeterNgTest.java", "package demo; public class GreeterNgTest {"
        + " @org.testng.annotations.Test public void greets() {}"
        + " @org.testng.annotations.Test public void fails() { throw new IllegalStateException(\"ng\"); } }"},
    {"demo/GreeterJUnit4Test.java", "package demo; public class GreeterJUnit4Test {"
        + " @org.junit.Test public void fails() { org.junit.Assert.fail(\"four\"); } }"},
  };

  /** The libraries of the project, from the test's own class path. */
  private static final List<String> LIBRARIES = List.of("/org/springframework/", "/org/junit/",
      "/org/opentest4j/", "/org/apiguardian/", "/org/testng/", "/com/beust/", "/org/webjars/",
      "/org/mockito/", "/net/bytebuddy/", "/org/objenesis/", "/junit/junit/", "/org/hamcrest/",
      "/org/slf4j/", "/javax/servlet/");

  @TempDir static Path dir;
  private static ClassLoader user;
  private static ClassLoader isolated;

  @BeforeAll
  static void compileProjectAndLoadTheJar() throws Exception {
    List<Path> libraries =
        Stream.of(
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                    .split(File.pathSeparator))
            .filter(p -> LIBRARIES.stream().anyMatch(p::contains))
            .map(Paths::get)
            .collect(Collectors.toList());
    Path classes = Files.createDirectories(dir.resolve("classes"));
    List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-cp",
        libraries.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator))));
    for (String[] source : PROJECT) {
      Path file = dir.resolve("src").resolve(source[0]);
      Files.createDirectories(file.getParent());
      Files.writeString(file, source[1]);
      args.add(file.toString());
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

    ClassLoader program =
        new FilteringClassLoader(new URL[0], IsolationJarIT.class.getClassLoader()) {
          @Override
          public LoadingPolicy findPolicy(String name) {
            return Packages.STANDARD_LIBRARY.test(name) || Packages.SHARED_JAR.test(name)
                ? LoadingPolicy.DELEGATE_ONLY
                : LoadingPolicy.DO_NOT_LOAD;
          }
        };
    List<URL> urls = new ArrayList<>(List.of(classes.toUri().toURL()));
    for (Path library : libraries) {
      urls.add(library.toUri().toURL());
    }
    user = new URLClassLoader(urls.toArray(new URL[0]), program);
    Path build = Paths.get(System.getProperty("cover.build.dir", "cover/target"));
    isolated =
        new FilteringClassLoader(
            new URL[] {build.resolve("cover-spring-isolation.jar").toUri().toURL()}, user) {
          @Override
          public LoadingPolicy findPolicy(String name) {
            return Packages.SPRING_ISOLATION_JAR.test(name)
                ? LoadingPolicy.LOCAL_ONLY
                : LoadingPolicy.DELEGATE_ONLY;
          }
        };
  }

  private static Object create(String implementation) throws Exception {
    return isolated.loadClass(implementation).getConstructor().newInstance();
  }

  /** Runs with the user's loader as context class loader, as the program runs user code. */
  private static <T> T inUserLoader(Callable<T> call) throws Exception {
    ClassLoader original = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(user);
    try {
      return call.call();
    } finally {
      Thread.currentThread().setContextClassLoader(original);
    }
  }

  @Test
  void readsBeansAndQualifiersOfASpringContextThroughTheProxy() throws Exception {
    IsolatedTypes types = (IsolatedTypes) create("com.zalviren.spring.isolation.IsolatedTypesImpl");
    assertSame(user.loadClass("org.springframework.test.web.servlet.MockMvc"), types.MockMvc());
    assertNotEquals(org.springframework.test.web.servlet.MockMvc.class, types.MockMvc());

    SpringFactories factories =
        (SpringFactories) create("com.zalviren.spring.isolation.SpringFactoriesImpl");
    ApplicationContext context =
        inUserLoader(() -> factories.makeTestContext(user.loadClass("demo.DemoContextTest")));
    Class<?> greeter = user.loadClass("demo.Greeter");
    assertEquals(Set.of("polite", "plain"), Set.of(context.getBeanNamesForType(greeter)));
    assertThrows(ApplicationContext.NoUniqueBeanDefinitionException.class,
        () -> context.getBean(greeter));

    Field dependency = user.loadClass("demo.GreetingService").getDeclaredField("greeter");
    String qualifier = Arrays.stream(dependency.getAnnotations())
        .map(factories::tryCastToQualifier)
        .flatMap(Optional::stream)
        .findFirst()
        .get()
        .value();
    assertEquals("polite", qualifier);
    dependency.setAccessible(true);
    assertSame(context.getBean(qualifier),
        dependency.get(context.getBean(dependency.getDeclaringClass())));

    MissingBeanException missing = assertThrows(MissingBeanException.class, () -> inUserLoader(
        () -> factories.makeTestContext(user.loadClass("broken.BrokenContextTest"))));
    assertEquals(Set.of(Clock.class), missing.getMissingBeans().getBeanTypes());
  }

  @Test
  void runsTestsWithTheUsersJUnitAndTestNg() throws Exception {
    JUnit5Factories junit5 = (JUnit5Factories)
        create("com.zalviren.spring.isolation.framework.junit5.JUnit5FactoriesImpl");
    int[] calls = new int[2];
    ITestExecutionSummary summary = inUserLoader(() -> {
      ILauncher launcher = junit5.launcherFactoryCreate(junit5.launcherConfigBuilder()
          .enableTestEngineAutoRegistration(false)
          .addTestEngines(junit5.makeJupiterTestEngine(), junit5.makeVintageTestEngine())
          .build());
      ISummaryGeneratingListener listener = junit5.makeSummaryGeneratingListener();
      launcher.registerTestExecutionListeners(listener,
          junit5.makeTestExecutionListener(new ITestMethodListener() {
            @Override
            public void beforeTest() {
              calls[0]++;
            }

            @Override
            public void afterTest() {
              calls[1]++;
            }
          }));
      launcher.execute(junit5.launcherDiscoveryRequestBuilderRequest()
          .selectors(junit5.selectClass(user.loadClass("demo.GreeterJupiterTest")))
          .build());
      return listener.getSummary();
    });
    assertEquals(2, summary.getTestsFoundCount());
    assertEquals(1, summary.getTotalFailureCount());
    assertEquals("expected: <Hello Ann> but was: <Hi Ann>",
        summary.getFailures().get(0).getException().getMessage());
    assertArrayEquals(new int[] {2, 2}, calls);

    TestNGFactories testng = (TestNGFactories)
        create("com.zalviren.spring.isolation.framework.testng.TestNGFactoriesImpl");
    ITestNG runner = testng.makeTestNG();
    runner.setClass(user.loadClass("demo.GreeterNgTest"));
    ITestListener failures = testng.makeTextListener();
    runner.addListener(failures);
    inUserLoader(() -> {
      runner.run();
      return null;
    });
    assertTrue(runner.hasFailure());
    assertEquals(List.of("ng"), failures.getFailedTests().stream()
        .map(Throwable::getMessage).collect(Collectors.toList()));

    JUnit4Factories junit4 = (JUnit4Factories)
        create("com.zalviren.spring.isolation.framework.junit4.JUnit4FactoriesImpl");
    Class<?> junit4Test = user.loadClass("demo.GreeterJUnit4Test");
    var result = junit4.makeJUnitCore().run(junit4.requestClass(junit4Test));
    assertFalse(result.wasSuccessful());
    assertEquals("four", result.getFailures().get(0).getException().getMessage());
  }

  @Test
  void createsMocksWithTheUsersMockitoThatCanBeStubbedAndVerified() throws Exception {
    Class<?> greeter = user.loadClass("demo.Greeter");
    MockBeanCreator creator = (MockBeanCreator)
        isolated.loadClass("com.zalviren.spring.isolation.framework.mocks.MockitoBeanCreator")
            .getConstructor(Class.class, boolean.class)
            .newInstance(greeter, true);
    Object mock = inUserLoader(creator::create);
    assertTrue(greeter.isInstance(mock));
    assertSame(mock, creator.create());

    Method greet = greeter.getMethod("greet", String.class);
    Class<?> mockito = user.loadClass("org.mockito.Mockito");
    Object stubbing = mockito.getMethod("when", Object.class).invoke(null, greet.invoke(mock, "Ann"));
    user.loadClass("org.mockito.stubbing.OngoingStubbing")
        .getMethod("thenReturn", Object.class)
        .invoke(stubbing, "stubbed");

    MockitoProxy proxy = (MockitoProxy)
        create("com.zalviren.spring.isolation.framework.mocks.MockitoProxyImpl");
    MockInvocationRecorder recorder = proxy.getMockInvocationRecorder();
    proxy.ensureInvocationListener(mock, recorder);
    proxy.ensureInvocationListener(mock, recorder);
    recorder.startRecording();
    assertEquals("stubbed", greet.invoke(mock, "Ann"));
    assertNull(greet.invoke(mock, "Bob"));
    recorder.stopRecording();
    greet.invoke(mockito.getMethod("verify", Object.class).invoke(null, mock), "Bob");

    MockMethodInvocations invocations = recorder.getMockMethodInvocations();
    assertEquals(Set.of(mock), invocations.getMockedObjects());
    assertEquals(Map.of(greet, 1L), invocations.getStubbedMethodCountsFor(mock));
  }
}
