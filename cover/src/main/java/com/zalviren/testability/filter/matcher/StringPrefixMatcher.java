package com.zalviren.testability.filter.matcher;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

/**
 * Match a method based on a prefix to its string form.
 */
public final class StringPrefixMatcher implements ReflectMatcher {

  private String prefix;

  public StringPrefixMatcher(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public final boolean accepts(MethodIdentifier m) {
    // Matching depends wholly on the string form of MethodIdentifier. If that form changes, so do the
    // matched methods.
    return m.toString().startsWith(prefix);
  }
}
