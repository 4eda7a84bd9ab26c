package com.zalviren.cover.commons.system;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Compliance level codes used inside the CLI. Each compliance level has a release code and which
 * JDK version allow that release code
 */
public enum ComplianceLevel {
  // Levels before 10 use the legacy "1.x" form, where the minor number is the Java version.
  JDK3("1.3", "6"),
  /**
   * Levels 1.3 to 1.6 all map to release "6".
   */
  JDK4("1.4", "6"),
  JDK5("1.5", "6"),
  JDK6("1.6", "6"),
  JDK7("1.7", "7"),
  JDK8("1.8", "8"),
  JDK9("1.9", "9"),
  /**
   * From 10 onward, the level and the release are the same plain number.
   */
  JDK10("10", "10"),
  JDK11("11", "11"),
  JDK12("12", "12"),
  JDK13("13", "13"),
  JDK14("14", "14"),
  JDK15("15", "15"),
  JDK16("16", "16"),
  JDK17("17", "17"),
  JDK18("18", "18"),
  JDK19("19", "19"),
  JDK20("20", "20"),
  /**
   * The order of the constants matters. ofJavaVersion indexes values() by version minus 3, so they
   * must run from JDK3 with no gaps, and new levels go at the end.
   */
  JDK21("21", "21");

  private static final Logger logger = LoggerFactory.getLogger(ComplianceLevel.class);

  /**
   * Regular expression fragments for the separate sections of a version string.
   *
   * <p>These fragments are combined when compiling the {@link #VSTR_PATTERN}, that is the
   * pattern used to match the version string to the regex. An incoming version string tries to
   * match against the desired regex capture groups.
   */
  private static final String VNUM_RE = "[1-9][0-9]*((\\.0)*\\.[0-9][0-9]*)*";

  /**
   * These fragments add their own numbered groups, but only the named groups a to f are read.
   */
  private static final String PRE_RE = "([a-zA-Z0-9]+)";
  private static final String BUILD_RE = "(0|[1-9][0-9]*)";
  private static final String OPT_RE = "([-a-zA-Z0-9.]+)";

  /**
   * The {@code $VNUM} is a dot-separated list of integers of arbitrary length starting with major
   * version, followed by minor version and so on. The number of integers in the list is called
   * "depth".
   *
   * <p>$VNUM has the following syntax:
   *
   * <pre>{@code
   * $VNUM = UNIVERSAL | CLASSIC | STANDARD
   * UNIVERSAL = [1-9][0-9]{0,8}
   * CLASSIC := 1.$UNIVERSAL | $UNIVERSAL
   * STANDARD := $UNIVERSAL | UNIVERSAL.$VNUM
   * }</pre>
   *
   * the major change here is that $UNIVERSAL is {@code [1-9][0-9]*}
   */
  private static final Pattern
      VSTR_PATTERN = // $VSTR = $VNUM($PRE)?(\+($B(-$OPT)?)?)?(-$OPT)?
      Pattern.compile(
          String.join(
              "|",
              "(?<a>" + VNUM_RE + ")",
              "(?<b>"
                  + VNUM_RE
                  + ")(-"
                  + PRE_RE
                  + ")?\\+"
                  + BUILD_RE
                  + "(-"
                  + OPT_RE
                  + ")?",
              "(?<c>" + VNUM_RE + ")-" + PRE_RE + "(-" + OPT_RE + ")?",
              "(?<d>" + VNUM_RE + ")-" + PRE_RE + "(\\+-" + OPT_RE + ")?",
              "(?<e>" + VNUM_RE + ")_[0-9]+(-" + PRE_RE + ")?\\+" + BUILD_RE + "(-" + OPT_RE + ")?",
              "(?<f>" + VNUM_RE + ")" + "u[0-9]+"));

  /**
   * Each named group holds just the VNUM part of its alternative. Form f covers strings like
   * "8u292".
   */
  private static final List<String> VERSION_GROUP_NAMES =
      Arrays.asList("a", "b", "c", "d", "e", "f");

  /**
   * Parses a java version string using the regex defined in the JEP 223.
   *
   * @param version Java version string, "1.7", "10.4.1", "11+28", etc
   * @return the closest ComplianceLevel to the given Java version string
   */
  public static Optional<ComplianceLevel> parseJavaVersion(@Nullable String version) {
    if (version == null) {
      return Optional.empty();
    }
    Matcher matcher = VSTR_PATTERN.matcher(version);
    if (!matcher.matches()) {
      logger.debug("Compliance level {} not recognised", version);
      return Optional.empty();
    }

    // Takes the VNUM part from whichever alternative matched. For example, "11.0.2+9" yields
    // "11.0.2" and "1.8" yields "1.8".
    final Optional<String> level =
        VERSION_GROUP_NAMES.stream().map(matcher::group).filter(Objects::nonNull).findFirst();
    if (!level.isPresent()) {
      logger.debug("Compliance level {} not recognised", version);
      return Optional.empty();
    }

    String[] elements = level.get().split("\\.");
    int major = Integer.parseInt(elements[0]);
    // A major number above 1 is the Java version itself, no "1.x" handling needed
    if (major > 1) {
      // For example, "17.0.1" gives major 17, which maps to JDK17.
      return ofJavaVersion(major);
    }

    // A bare "1" has no minor number, so it cannot be mapped to a level.
    if (elements.length < 2) {
      logger.debug(
          "Compliance level {} is not valid. Couldn't find MINOR number, see JEP 223", level.get());
      return Optional.empty();
    }

    // For example, "1.8.0" gives minor 8, which maps to JDK8. Any further numbers are ignored.
    int minor = Integer.parseInt(elements[1]);
    return ofJavaVersion(minor);
  }

  private static Optional<ComplianceLevel> ofJavaVersion(int level) {
    // JDK3 sits at index 0, so version 8 gives index 5, which is JDK8. Versions below 3 or above
    // the last constant yield empty.
    int index = level - 3;
    ComplianceLevel[] values = ComplianceLevel.values();
    if (index >= 0 && index < values.length) {
      return Optional.of(ComplianceLevel.values()[level - 3]);
    } else {
      logger.debug(
          "Compliance level {} not supported (must be between {} and {})",
          level,
          values[0],
          values[values.length - 1]);
      return Optional.empty();
    }
  }

  public static ComplianceLevel getDefault() {
    // Goes through the parser and falls back to JDK8 if parsing yields nothing.
    return parseJavaVersion("1.8").orElse(JDK8);
  }

  private final String level;
  private final String release;

  ComplianceLevel(String level, String release) {
    this.level = level;
    this.release = release;
  }

  public String getLevel() {
    return level;
  }

  public String getRelease() {
    return release;
  }

  @Override
  public String toString() {
    return level;
  }

  /**
   * Independent of parsing: parseJavaVersion can return levels for which this is false.
   */
  public boolean isSupported() {
    switch (this) {
      // Only these levels are supported.
      case JDK8:
      case JDK11:
      case JDK17:
      case JDK21:
        return true;
      default:
        return false;
    }
  }
}
