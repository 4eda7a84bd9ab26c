package com.zalviren.cover.ris.pattern;

import com.zalviren.cover.ris.runtime.util.ObjectList;

import javax.annotation.Nullable;

/**
 * A null method list matches every method of a matching class. An empty list, as parsed from
 * "Foo{}", matches no method.
 */
public final class MethodMatcher {
  private final NamePattern classPattern;
  @Nullable private final ObjectList<NamePattern> methodPatterns;

  /** Use only in {@link MatcherParser}. */
  MethodMatcher(NamePattern classPattern, ObjectList<NamePattern> methodPatterns) {
    this.classPattern = classPattern;
    this.methodPatterns = methodPatterns;
  }

  /** Use only in {@link MatcherParser}. */
  MethodMatcher(NamePattern classPattern) {
    this.classPattern = classPattern;
    this.methodPatterns = null;
  }

  private boolean matchesMethod(String method) {
    if (methodPatterns == null) { // no method list to restrict the methods
      return true; // all methods match
    }
    // One matching pattern is enough, and the patterns are tried in list order.
    for (NamePattern p : methodPatterns) {
      if (p.matches(method)) return true;
    }
    return false;
  }

  /** @return {@code true} if this pattern matches all methods of the matched classes */
  public final boolean allowsAllMethods() {
    return methodPatterns == null;
  }

  /** @return {@code true} if this pattern matches the given class */
  public final boolean matchesClass(String className) {
    return classPattern.matches(className);
  }

  /**
   * @return {@code true} if this pattern matches the given method name in the given class, {@code
   *     false} otherwise.
   */
  public final boolean matches(String className, String method) {
    // The class is checked first, so method patterns are only tried for classes that match.
    return matchesClass(className) && matchesMethod(method);
  }
}
