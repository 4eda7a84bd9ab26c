/*
 * Matches a name by checking a fixed prefix and suffix, then testing the part between them with a
 * predicate. exact puts the whole string into the prefix and requires an empty middle. split cuts
 * the pattern at the first occurrence of a separator and returns null when the separator is
 * absent, which lets callers try "**" before "*" before exact.
 */
package com.zalviren.shaded.cover.ris.transform.pattern;

/**
 * A name pattern made of a fixed prefix, a fixed suffix and a predicate on the
 * part of the name between them.
 *
 * <p>Examples of patterns this can express:
 *
 * <pre>
 *   name.abc.**.def
 *   name.*.ghi
 *   java.**
 *   **
 *   ghi
 *   *
 * </pre>
 */
final class NamePattern {
  private final String prefix;
  private final String suffix;
  private final StringPredicate matcher;

  /**
   * Paired with exact, an empty middle means the candidate must equal the prefix.
   */
  private static StringPredicate EMPTY = s -> s.isEmpty();

  static StringPredicate ANY = s -> true;

  /**
   * Rejects '/', '.' and '$', so a single "*" spans one name segment and cannot cross a package or
   * nested-class boundary.
   */
  static StringPredicate SIMPLE = s -> {
    return s.indexOf('/') == -1 && s.indexOf('.') == -1 && s.indexOf('$') == -1;
  };

  private NamePattern(
      final String prefix,
      final StringPredicate matcher,
      final String suffix) {
    this.prefix = prefix;
    this.matcher = matcher;
    this.suffix = suffix;
  }

  static NamePattern exact(final String arg) {
    return new NamePattern(arg, NamePattern.EMPTY, "");
  }

  static NamePattern split(
      final String arg,
      final String separator,
      final StringPredicate middleMatcher) {
    // Only the first separator splits: "a*b*c" becomes prefix "a" and literal suffix "b*c".
    final int index = arg.indexOf(separator);
    if (index != -1) {
      return new NamePattern(
          arg.substring(0, index),
          middleMatcher,
          arg.substring(index + separator.length()));
    } else {
      return null;
    }
  }

  public final boolean matches(final String candidate) {
    if (!candidate.startsWith(this.prefix) || !candidate.endsWith(this.suffix)) {
      return false;
    }
    // Guards overlapping ends: prefix "ab", suffix "ba" and candidate "aba" pass both checks, but
    // 4 > 3, so it is rejected instead of substring throwing.
    if (this.prefix.length() + this.suffix.length() > candidate.length()) {
      return false;
    }
    final String middle = candidate.substring(
        this.prefix.length(),
        candidate.length() - this.suffix.length());
    return this.matcher.test(middle);
  }

  public final boolean isUniversal() {
    // Compared by identity, so only patterns built with ANY and empty ends, such as "*" or "**",
    // count as universal.
    return this.prefix.isEmpty()
        && this.suffix.isEmpty()
        && this.matcher == NamePattern.ANY;
  }

  interface StringPredicate {
    boolean test(String s);
  }
}
