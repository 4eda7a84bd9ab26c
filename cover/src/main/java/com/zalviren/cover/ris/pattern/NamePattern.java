package com.zalviren.cover.ris.pattern;

import javax.annotation.Nullable;

/**
 * A name matches when it starts with prefix, ends with suffix, and the part between passes the
 * middle predicate. A literal has an empty suffix and requires an empty middle.
 */
public final class NamePattern {
  interface StringPredicate {
    boolean test(String s);
  }

  private static StringPredicate emptyName = String::isEmpty;

  static StringPredicate anyName = value -> true;

  static StringPredicate simpleName =
      value ->
          (value.indexOf('/') == -1 && value.indexOf('.') == -1 && value.indexOf('$') == -1);

  private final String prefix;
  private final StringPredicate middle;
  private final String suffix;

  private NamePattern(String prefix, StringPredicate middle, String suffix) {
    this.prefix = prefix;
    this.middle = middle;
    this.suffix = suffix;
  }

  /** Creates a pattern that only matches names equal to the given literal {@code name} */
  static NamePattern literal(String name) {
    return new NamePattern(name, emptyName, "");
  }

  /**
   * Attempts to split the pattern argument around an infix string.
   *
   * @return a pattern with the given discriminator if infix occurs in pattern, null otherwise.
   */
  @Nullable
  static NamePattern split(String pattern, String infix, StringPredicate discriminator) {
    int at = pattern.indexOf(infix);
    if (at != -1) {
      return new NamePattern(pattern.substring(0, at), discriminator, pattern.substring(at + infix.length()));
    }
    return null;
  }

  /** @return true if the given class or method name matches this pattern. */
  public final boolean matches(String name) {
    if (!(name.startsWith(prefix) && name.endsWith(suffix))) {
      return false;
    }

    // Prefix and suffix may overlap in a short name. "ab*ba" against "aba" passes both checks
    // above but needs at least four characters, so it is rejected here.
    if ((prefix.length() + suffix.length()) > name.length()) {
      return false;
    }
    // the middle match without the prefix and suffix.
    String middle = name.substring(prefix.length(), name.length() - suffix.length());
    return this.middle.test(middle);
  }

  /**
   * @return false if the pattern could possibly not match another name e.g. {@code "/foo"} should
   *     return false as it does not match {@code "xyz/bar"}, and true if this pattern matches all
   *     names. For example a class pattern {@code "**"} would return true.
   */
  public final boolean isMatchAll() {
    // This is an identity comparison against the shared anyName predicate. A class "**" or a
    // method "*" qualifies, but a class "*" (simpleName) does not.
    return this.prefix.isEmpty() && this.suffix.isEmpty() && (this.middle == anyName);
  }
}
