/*
 * Holds the outcome of a Maven run, namely its exit value, failing tests and optional validation
 * XML results, and renders them as one diagnostic string. A regex picks the goal name out of
 * "[ERROR] Failed to execute goal" lines.
 */
package com.zalviren.cover.report2;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class MavenResult {

  private static final Logger logger = LoggerFactory.getLogger(MavenResult.class);

  private int exitValue;

  /** May be null */
  private ValidationXmlResults validationXmlResults;

  private List<String> testFailures;

  /**
   * The goal group stops at the first space, so "[ERROR] Failed to execute goal a:b:c (x) on y"
   * yields "a:b:c".
   */
  private static Pattern goalFailurePattern =
      Pattern.compile("\\[ERROR\\] Failed to execute goal (?<goal>[^ ]*)\\s.*");

  private static Pattern outputLineToJavaPattern = Pattern.compile("(?<withoutExtension>.*).java");

  @Override
  public String toString() {
    return "exitValue: "
        + exitValue
        + "; test failures: {"
        + String.join(", ", testFailures)
        + "}; validationXMLResults: "
        + (validationXmlResults == null ? "null" : validationXmlResults.toString());
  }

  private static String extractGoal(Matcher matcher) {
    return matcher.group("goal");
  }
}
