package com.zalviren.assertion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.zalviren.assertion.AnalysisException;
import com.zalviren.assertion.AssertionConfig;
import com.zalviren.assertion.SuggestionResult;
import com.zalviren.assertion.service.framework.AssertionService;
import com.zalviren.assertion.service.framework.ClientRetriever;
import com.zalviren.assertion.service.framework.ConnectionInfo;
import com.zalviren.assertion.service.framework.RemoteClientRetriever;
import com.zalviren.assertion.service.framework.RemoteServiceRetriever;
import com.zalviren.assertion.service.framework.ServiceInfo;
import com.zalviren.assertion.service.monitoring.RemoteServiceMonitoringServer;
import com.zalviren.assertion.service.remote.RemoteAssertionProcess;
import com.zalviren.cover.runner.EssentialTestsCommand;
import com.zalviren.fuzztest.errors.ErrorReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.slf4j.LoggerFactory;

/** The assertion-suggestion service process, started as the program starts it. */
class RemoteAssertionServiceIT {

  private static final String JAVA =
      Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  private static final String CLASSPATH =
      System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

  @TempDir Path dir;

  private static List<String> command(String... options) {
    List<String> command = new ArrayList<>(List.of(
        JAVA, "-cp", CLASSPATH, RemoteAssertionProcess.class.getName()));
    command.addAll(Arrays.asList(options));
    return command;
  }

  private static final ServiceInfo SERVICE = new ServiceInfo() {
    @Override
    public String getServiceName() {
      return "assertion-suggestion-service";
    }

    @Override
    public List<String> getServiceProcessArguments(String logbackConfigFile) {
      return command("--service-lifespan", "30");
    }

    @Override
    public ClientRetriever getClientRetriever(ConnectionInfo connectionInfo) {
      return new RemoteClientRetriever(connectionInfo);
    }

    @Override
    public Duration getStartupTimeout() {
      return Duration.ofSeconds(60);
    }

    @Override
    public boolean isLocalLogging() {
      return false;
    }

    @Override
    public boolean startServiceAndWaitForAttach() {
      return false;
    }

    @Override
    public int getRemoteDebugPort() {
      return 0;
    }
  };

  @Test
  void answersSuggestionsPingAndTheSignatureCheck() throws Exception {
    Path classes = dir.resolve("classes");
    Path source = Files.createDirectories(dir.resolve("demo")).resolve("Plain.java");
    Files.writeString(source, "package demo;\npublic class Plain {\n  public void runs() {\n"
        + "    System.out.println();\n  }\n}\n");
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-g", "-d", classes.toString(), source.toString()));
    List<String> classpath = new ArrayList<>(List.of(classes.toString()));
    AssertionConfig config = AssertionConfig.build("demo.Plain.runs:()V", 4)
        .fullClasspath(classpath).applicationClasspath(classpath)
        .indexDatabase(dir.resolve("index").toString()).createIndexIfNoneExists(true);

    List<Object> answers = RemoteServiceRetriever.makeSingleServiceCall(SERVICE,
        (AssertionService client) -> {
          SuggestionResult result;
          try {
            result = client.getAssertionSuggestions(config);
          } catch (Exception e) {
            throw new AssertionError(e);
          }
          AnalysisException missing = assertThrows(AnalysisException.class,
              () -> client.getAssertionSuggestions(AssertionConfig.build("demo.Plain.nope:()V", 4)
                  .fullClasspath(classpath).applicationClasspath(classpath)
                  .indexDatabase(dir.resolve("index").toString())));
          return List.of(client.isAlive(), result.getAssertions(), result.getErrors(),
              client.isSignatureValid(), missing.getMessage());
        });

    assertEquals(List.of(true, List.of(), List.of(), false,
        "INTERNAL: Could not find method nope of class demo.Plain"), answers);
  }

  @Test
  void createsEssentialTestsThatPassAndReportsAMissingMethodOrNothingWritten() throws Exception {
    Path classes = dir.resolve("classes");
    Path source = Files.createDirectories(dir.resolve("demo")).resolve("Calc.java");
    Files.writeString(source, "package demo;\npublic class Calc {\n  public String sign(int x) {\n"
        + "    return x < 0 ? \"negative\" : \"positive\";\n  }\n}\n");
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-g", "-d", classes.toString(), source.toString()));
    EssentialTestsCommand noDescriptor = essentialTests(classes, "sign");
    noDescriptor.reportFileName = dir.resolve("bare.json").toString();
    List<Boolean> answers = RemoteServiceRetriever.makeSingleServiceCall(SERVICE,
        (AssertionService client) -> List.of(
            client.createEssentialTests(essentialTests(classes, "sign:(I)Ljava/lang/String;"))
                .isEnabled(),
            client.createEssentialTests(essentialTests(classes, "nope:()V")).isEnabled(),
            client.createEssentialTests(essentialTests(classes, "sign:(I)Ljava/lang/String;"))
                .isEnabled(),
            client.createEssentialTests(noDescriptor).isEnabled()));
    // The second call for sign writes nothing new; a name without descriptor is reported.
    assertEquals(List.of(true, false, false, false), answers);
    assertTrue(Files.readString(dir.resolve("bare.json"))
        .contains("\"signature\": \"demo.Calc.sign\""));

    Path testFile = dir.resolve("tests/demo/CalcDiffblueTest.java");
    String test = Files.readString(testFile);
    Path testClasses = dir.resolve("test-classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        testClasses.toString(), "-cp", classes + File.pathSeparator + CLASSPATH,
        testFile.toString()), test);
    try (URLClassLoader loader = new URLClassLoader(new URL[] {testClasses.toUri().toURL(),
        classes.toUri().toURL()}, getClass().getClassLoader())) {
      SummaryGeneratingListener summary = new SummaryGeneratingListener();
      LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(
          DiscoverySelectors.selectClass(loader.loadClass("demo.CalcDiffblueTest"))).build(),
          summary);
      assertEquals(0, summary.getSummary().getTotalFailureCount(), test);
      assertTrue(summary.getSummary().getTestsSucceededCount() > 0, test);
    }

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      ErrorReport.main(new String[] {dir.resolve("sign.json").toString(),
          dir.resolve("nope.json").toString()});
    } finally {
      System.setOut(out);
    }
    String[] reports = printed.toString().split("== end report ==");
    assertTrue(reports[0].endsWith("Methods to test\n"), reports[0]);
    assertTrue(reports[1].contains("     1  Error "), reports[1]);
  }

  private EssentialTestsCommand essentialTests(Path classes, String method) {
    EssentialTestsCommand command = new EssentialTestsCommand();
    command.methodName = "demo.Calc." + method;
    command.classPath = classes.toString();
    command.indexPath = dir.resolve("index").toString();
    command.outputDir = dir.resolve("tests").toString();
    command.reportFileName = dir.resolve(method.substring(0, 4) + ".json").toString();
    return command;
  }

  @Test
  void printsUsageRefusesLifespanZeroAndExitsWhenIdle() throws Exception {
    Process help = new ProcessBuilder(command("--help"))
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String usage = new String(help.getInputStream().readAllBytes());
    assertTrue(usage.startsWith("Usage: assertion-suggestion-service"), usage);

    Logger monitorLog = (Logger) LoggerFactory.getLogger(RemoteServiceMonitoringServer.class);
    ListAppender<ILoggingEvent> logged = new ListAppender<>();
    logged.start();
    monitorLog.addAppender(logged);
    RemoteServiceMonitoringServer monitor = new RemoteServiceMonitoringServer();
    try {
      String port = Integer.toString(monitor.getPort());
      Process refused = new ProcessBuilder(command("--service-lifespan", "0",
          "--monitoring-service-port", port)).redirectErrorStream(true).start();
      assertTrue(refused.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, monitor.getRemoteServerPort());
      assertEquals(List.of("Service lifespan must greater than 0."),
          logged.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList()));

      Process idle = new ProcessBuilder(command("--service-lifespan", "1",
          "--monitoring-service-port", port)).redirectErrorStream(true).start();
      assertTrue(idle.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, idle.exitValue());
      assertTrue(monitor.getRemoteServerPort() > 0);
    } finally {
      monitor.stop();
      monitorLog.detachAppender(logged);
    }
  }
}
