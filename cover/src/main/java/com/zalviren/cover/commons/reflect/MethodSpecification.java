package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.adt.TriState;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Specifies which methods to exclude from a test generation run.
 */
public class MethodSpecification {
  private List<String> excludedPrefixes;

  public MethodSpecification() {
    this(Collections.emptyList());
  }

  public MethodSpecification(List<String>excludedPrefixes) {
    // This is an unmodifiable view of the caller's list, so changes the caller makes afterwards
    // still show through. A null list throws a NullPointerException.
    this.excludedPrefixes = Collections.unmodifiableList(excludedPrefixes);
  }

  /**
   * @return A list of JBMC style fully qualified method prefixes. If any of these prefixes match a method that method
   *     will be excluded from test generation.
   */
  public List<String> getExcludedPrefixes() {
    return excludedPrefixes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MethodSpecification that = (MethodSpecification) o;
    return Objects.equals(excludedPrefixes, that.excludedPrefixes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(excludedPrefixes);
  }

  @Override
  public String toString() {
    return String.format("MethodSpecification[excludedPrefixes=%s]", excludedPrefixes);
  }

  /**
   *
   * @param methodId the method to test against this specification.
   * @return NO if the method matches an excluded prefix, MAYBE otherwise.
   */
  public TriState test(MethodIdentifier methodId) {
    final String methodJBMCSignature = methodId.toJbmcSignature();
    // This is a plain string prefix test. "a.B.foo" also excludes "a.B.fooBar", and an empty
    // prefix excludes every method.
    if (excludedPrefixes.stream().anyMatch(methodJBMCSignature::startsWith)) {
      return TriState.NO;
    }

    // The specification can only exclude methods, so a non-match is MAYBE rather than YES.
    return TriState.MAYBE;
  }
}
