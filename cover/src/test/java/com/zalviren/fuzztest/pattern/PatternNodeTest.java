package com.zalviren.fuzztest.pattern;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** The example strings rendered from a compiled pattern's node graph match that pattern. */
class PatternNodeTest {

  @ParameterizedTest
  @ValueSource(
      strings = {
        "abc", "[a-z]+@x\\.com", "(foo|bar)baz", "\\d{3}-\\d{2}", "(ab)+c", "x?y*z",
        "[A-Z][a-z]{2,4}", "[^abc]", "\\w+\\s\\w+", "(a|bc)*d", "^a.c$", "a{0}b"
      })
  void renderedValueMatchesItsPattern(String regex) {
    Pattern pattern = Pattern.compile(regex);
    String value = PatternNode.toRegexString(pattern);
    assertTrue(pattern.matcher(value).matches(), regex + " -> " + value);
  }

  @Test
  void noPatternGivesNoValue() {
    assertNull(PatternNode.toRegexString(null));
  }
}
