package com.zalviren.cover.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.messages.ClientType;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.detection.DetectorBase;
import com.zalviren.cover.detection.SpringProfilesDetector;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;
import com.zalviren.cover.report.EnvironmentChecksSummary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;

/** Preflight: the dependency rules on what a small project's class path lacks or has wrongly. */
class ChecksBuilderTest {
  @TempDir Path project;

  @Test
  void dependencyRulesReportMissingAndUnsupportedDependencies() throws IOException {
    // Jakarta EE 10 with Mockito but without mockito-junit-jupiter, for JUnit Jupiter tests
    assertEquals(
        Collections.singletonMap("DETECTED_MOCKITO_EXTENSION", "The Mockito Extension is not configured."),
        warnings(jakartaEeApi("10.0.0")));
    // a Jakarta EE newer than the ones supported
    assertEquals(
        Collections.singletonMap("DETECTED_JAKARTA_API", "Unsupported version of Java EE found: 11.0.0"),
        warnings(jakartaEeApi("11.0.0")));
  }

  @Test
  void aWarningAloneKeepsTheConfigAndGivesWarning() throws IOException {
    ConfigDetector<Object> detector = detect(jakartaEeApi("10.0.0"), facts -> Optional.of(facts));
    assertEquals(ConfigDetector.Status.WARNING, detector.getStatus());
  }

  @Test
  void springProfilesAreReadFromTheIndexWhenSpringTestsAreEnabled() {
    AnalysisBackend index = Mockito.mock(AnalysisBackend.class);
    Mockito.when(index.getSpringProfiles()).thenReturn(Collections.singletonList("dev"));
    ConfigDetector<Object> detector = new ChecksBuilder<>(
        ClientType.COMMAND_LINE::getMessageFormatter, new Listener(), facts -> Optional.empty(),
        (environment, facts) -> Collections.emptyMap())
        .addCheck(new DetectorBase(DetectorBase.builder().produces(
            ConfigurationKeys.USER_CODE_INFORMATION, CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED)) {
          @Override
          protected void execute(Facts facts, Object listener) {
            ConfigurationKeys.USER_CODE_INFORMATION.set(facts, index);
            CommonsFacts.SPECIFIED_SPRING_TESTS_ENABLED.set(facts, true);
          }
        })
        .addCheck(new SpringProfilesDetector())
        .build();
    detector.detect();
    assertEquals(Optional.of(Collections.singletonList("dev")),
        ConfigurationKeys.SPRING_PROFILES.getValue(detector.getSettings()));
  }

  @Test
  void theSummaryShowsAWarningAsAWarningOnTheWarningOutput() throws IOException {
    ConfigDetector<Object> detector = detect(jakartaEeApi("10.0.0"), facts -> Optional.of(facts));
    List<String> warnings = new ArrayList<>();
    EnvironmentChecksSummary.printSummary(detector, line -> {}, line -> {}, warnings::add, line -> {},
        ClientType.COMMAND_LINE.getMessageFormatter());
    assertTrue(warnings.get(0).matches("Mockito JUnit Jupiter version +Warning +"), warnings.toString());
  }

  /** The warnings of the framework and dependency checks on the jar and the test's Mockito. */
  private Map<String, String> warnings(Path jar) {
    return detect(jar, facts -> Optional.empty()).getWarnings().entrySet().stream().collect(Collectors.toMap(
        entry -> entry.getKey().toString(), entry -> entry.getValue().getFallbackMessage(),
        (a, b) -> a, LinkedHashMap::new));
  }

  private ConfigDetector<Object> detect(Path jar, Function<Facts, Optional<Object>> config) {
    String mockito = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> entry.matches(".*(mockito-core|byte-buddy|objenesis).*"))
        .collect(Collectors.joining(File.pathSeparator));
    Classpath classpath = Classpath.parseClasspath(jar + File.pathSeparator + mockito);
    ConfigDetector<Object> detector = new ChecksBuilder<>(
        ClientType.COMMAND_LINE::getMessageFormatter, new Listener(), config,
        (environment, facts) -> Collections.emptyMap())
        .withFrameworkChecks()
        .withDependencyChecks()
        .addCheck(new ProjectSettings(classpath))
        .build();
    detector.detect();
    return detector;
  }

  private Path jakartaEeApi(String version) throws IOException {
    Path jar = project.resolve("jakarta.jakartaee-api-" + version + ".jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      out.putNextEntry(new JarEntry("jakarta/annotation/Resource.class"));
      out.putNextEntry(new JarEntry("META-INF/maven/jakarta.platform/jakarta.jakartaee-api/pom.properties"));
      out.write(("version=" + version + "\n").getBytes(StandardCharsets.UTF_8));
    }
    return jar;
  }

  /** What the command specifies for the project: Java 17, Maven, JUnit Jupiter, mocking on. */
  private static final class ProjectSettings extends DetectorBase {
    private final Classpath classpath;

    ProjectSettings(Classpath classpath) {
      super(builder().produces(CommonsFacts.SELECTED_CLASSPATH, ConfigurationKeys.SELECTED_JAVA_VERSION,
          ConfigurationKeys.BUILD_SYSTEM_NAME, CommonsFacts.SELECTED_TESTING_FRAMEWORK,
          ConfigurationKeys.MOCKS_ENABLED, ConfigurationKeys.MOCK_CLASSES,
          ConfigurationKeys.MOCK_STATIC_CLASSES, ConfigurationKeys.MOCK_CONSTRUCTION_CLASSES,
          CommonsFacts.DETECTED_ANDROID_MANIFEST, CommonsFacts.SPECIFIED_STRICT_MODE,
          ConfigurationKeys.SPRING_BOOT, ConfigurationKeys.MODULE_IS_VALID));
      this.classpath = classpath;
    }

    @Override
    protected void execute(Facts facts, Object listener) {
      CommonsFacts.SELECTED_CLASSPATH.set(facts, classpath);
      ConfigurationKeys.SELECTED_JAVA_VERSION.set(facts, JavaVersion.parseString("17"));
      ConfigurationKeys.BUILD_SYSTEM_NAME.set(facts, BuildTool.MAVEN);
      CommonsFacts.SELECTED_TESTING_FRAMEWORK.set(facts, Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5);
      ConfigurationKeys.MOCKS_ENABLED.set(facts, true);
      ConfigurationKeys.MOCK_CLASSES.set(facts, Collections.emptyList());
      ConfigurationKeys.MOCK_STATIC_CLASSES.set(facts, Collections.emptyList());
      ConfigurationKeys.MOCK_CONSTRUCTION_CLASSES.set(facts, Collections.emptyList());
      CommonsFacts.DETECTED_ANDROID_MANIFEST.set(facts, false);
      CommonsFacts.SPECIFIED_STRICT_MODE.set(facts, false);
      ConfigurationKeys.SPRING_BOOT.markNotDetected(facts);
      ConfigurationKeys.MODULE_IS_VALID.set(facts, true);
    }
  }

  private static final class Listener implements ProgressListener {
    @Override
    public void reportProgress(Fact<?> fact, ProgressInfoMessage message) {}

    @Override
    public void reportDone(Fact<?> fact, ProgressInfoMessage message) {}

    @Override
    public void addWarning(Fact<?> fact, Optional<BaseMessage> progress, BaseMessage message) {}

    @Override
    public void addError(Fact<?> fact, Optional<BaseMessage> progress, BaseMessage message) {}
  }
}
