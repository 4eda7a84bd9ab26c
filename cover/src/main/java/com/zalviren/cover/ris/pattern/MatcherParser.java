package com.zalviren.cover.ris.pattern;

import com.zalviren.cover.ris.runtime.util.ObjectList;
import com.zalviren.shaded.cover.ris.runtime.util.StringSplitter;

public final class MatcherParser {
  private static NamePattern parseClassPattern(String pattern) {
    // Dots become slashes, so "com.foo.Bar" and "com/foo/Bar" give the same internal-name pattern.
    String sanitizedPattern = pattern.replace('.', '/');
    // Pattern contains a '**'
    NamePattern anyNamesSuffix = NamePattern.split(sanitizedPattern, "**", NamePattern.anyName);
    if (anyNamesSuffix != null) return anyNamesSuffix;
    // Pattern contains a '*'
    NamePattern simpleNamesSuffix =
        NamePattern.split(sanitizedPattern, "*", NamePattern.simpleName);
    if (simpleNamesSuffix != null) return simpleNamesSuffix;
    // Pure name pattern without wildcards
    return NamePattern.literal(sanitizedPattern);
  }

  private static MethodMatcher parseMethodSpec(String spec) {
    ObjectList<NamePattern> methodPatterns = new ObjectList<>();
    int separator = spec.indexOf('{');
    if (separator == -1) {
      // No method list: the whole spec is a class pattern
      return new MethodMatcher(parseClassPattern(spec.trim()));
    }
    // When there is no '}' at all, end is -1 and the spec is rejected here as well.
    int end = spec.lastIndexOf('}');
    if (end < separator)
      throw new IllegalArgumentException(
          "'" + spec + "': syntax error, cannot find closing '}' bracket");
    NamePattern classPattern = parseClassPattern(spec.substring(0, separator).trim());
    String methodList = spec.substring(separator + 1, end).trim();
    // Hint on how to separate methods patterns.
    if (methodList.contains(","))
      throw new IllegalArgumentException(
          "'" + spec + "': syntax error, use ';' instead of ',' to separate method name patterns");
    // Parse method patterns.
    for (String item : StringSplitter.split(methodList, ';')) {
      // Empty items between consecutive semicolons are skipped, so "a;;b" yields two patterns.
      if (item.isEmpty()) continue;
      item = item.trim();
      // Check typos. After the semicolon split, a method pattern cannot contain any
      // spaces.
      if (item.indexOf(' ') != -1)
        throw new IllegalArgumentException(
            "'" + item + "': invalid method pattern, cannot contain spaces");
      NamePattern wildCard = NamePattern.split(item, "*", NamePattern.anyName);
      NamePattern p = (wildCard != null ? wildCard : NamePattern.literal(item));
      // A bare "*" discards every other pattern in the list, whether it comes before or after it.
      if (p.isMatchAll()) {
        // A bare '*' matches every method, so the method list is ignored.
        return new MethodMatcher(classPattern);
      } else {
        methodPatterns.add(p);
      }
    }
    return new MethodMatcher(classPattern, methodPatterns);
  }

  /** Parses each of the given patterns into a method matcher. */
  public static MethodMatcher[] parseAll(String... patterns) {
    MethodMatcher[] result = new MethodMatcher[patterns.length];
    for (int i = 0; i < patterns.length; i++) {
      result[i] = parseMethodSpec(patterns[i]);
    }
    return result;
  }
}
