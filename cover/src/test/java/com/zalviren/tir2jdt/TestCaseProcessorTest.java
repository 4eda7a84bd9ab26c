package com.zalviren.tir2jdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.limitation.NoMeaningfulAssertionMessage;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.tir.TestCase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A batch of tests goes into one test class file; the retention policy drops failed ones. */
class TestCaseProcessorTest {

  @Test
  void keptTestsGoToOneTestClassFileAndDroppedOnesAreNotReported(@TempDir Path dir)
      throws Exception {
    TestCase withoutAssertions = SourceGeneratorTest.greeting("Bye", "Moon");
    withoutAssertions.setMessage(Optional.of(new NoMeaningfulAssertionMessage()));
    List<TestCase> tests = Arrays.asList(SourceGeneratorTest.greeting("Hello", "World"),
        withoutAssertions, SourceGeneratorTest.greeting("Hi", "There"));
    MethodGroup greet =
        new MethodGroup(MethodIdentifier.of(Greeter.class.getMethod("greet", String.class)));

    // The test without assertions is dropped: no KEEP feature is enabled.
    assertEquals(Arrays.asList("Hello World", "Hi There"), written(dir,
        SourceGeneratorTest.configuration(dir, Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5),
        tests, greet));
  }

  /** @return the greetings that the written test class asserts, in file order */
  private static List<String> written(
      Path root, Configuration configuration, List<TestCase> tests, MethodGroup request)
      throws Exception {
    RecordingListener recorder = new RecordingListener();
    new TestCaseProcessor(configuration, root, Collections.emptyMap(), recorder)
        .generateTests(tests, request);

    String testClass =
        DefaultConfiguration.CLASS_NAME_TEMPLATE.replace("${CLASS_NAME}", "Greeter");
    String source = new String(Files.readAllBytes(
        root.resolve("com/zalviren/tir2jdt/" + testClass + ".java")));
    List<String> greetings = new ArrayList<>();
    for (String line : source.split("\n")) {
      if (line.trim().startsWith("assertEquals(\"")) {
        greetings.add(line.trim().split("\"")[1]);
      }
    }

    // One change set per kept test, each a patch of that file; one result per kept test.
    JsonNode events = new ObjectMapper().readTree(recorder.toJson()).get("events");
    int changeSets = 0;
    int results = 0;
    for (JsonNode event : events) {
      if (event.get("type").asText().equals("OnOutputFragment")) {
        changeSets++;
        assertEquals("com.zalviren.tir2jdt." + testClass, event.get("classUnderTest").asText());
      } else if (event.get("type").asText().equals("OnOutputTest")) {
        results++;
      }
    }
    assertEquals(greetings.size(), changeSets);
    assertEquals(greetings.size(), results);
    assertTrue(source.contains("// Act"), source);
    return greetings;
  }
}
