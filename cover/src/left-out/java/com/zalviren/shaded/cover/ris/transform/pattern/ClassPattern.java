package com.zalviren.shaded.cover.ris.transform.pattern;

import com.zalviren.shaded.cover.ris.runtime.InvocationRecorder;
import com.zalviren.shaded.cover.ris.runtime.util.SimpleStack;

import java.util.Iterator;

/**
 * Selects classes, and the methods inside them, by pattern.
 *
 * <p>A pattern looks like {@code org/project/**{get*;size}}. The part before
 * the first opening curly brace denotes which classes this pattern applies to.
 * The part between the first opening and the last closing curly brace lists
 * the method name patterns, separated by semicolons. Method patterns may not
 * contain spaces; a method pattern of just <samp>*</samp> selects all methods.
 *
 * <p>A pattern without curly braces selects all methods of the matching
 * classes.
 */
public class ClassPattern {
  private final NamePattern classMatcher;
  private final SimpleStack<NamePattern> methodMatchers;

  /**
   * Class selectors use internal names, so dots become slashes. For example, "org.project.**"
   * yields prefix "org/project/" with an any-middle.
   */
  private static NamePattern toNameMatcher(final String arg) {
    final String dotsReplaced = arg.replace('.', '/');
    // "**" is tried before "*", because splitting at the first "*" of "**" would leave a literal
    // "*" in the suffix. Only the first wildcard acts; later ones stay literal.
    NamePattern matcher = NamePattern.split(dotsReplaced, "**", NamePattern.ANY);
    if (matcher != null) {
      return matcher;
    }
    // A single "*" matches one name segment with no '/', '.' or '$', which excludes subpackages
    // and nested classes.
    matcher = NamePattern.split(dotsReplaced, "*", NamePattern.SIMPLE);
    if (matcher != null) {
      return matcher;
    }
    return NamePattern.exact(dotsReplaced);
  }

  public static ClassPattern[] compile(final String... args) {
    final ClassPattern[] result = new ClassPattern[args.length];
    for (int i = 0; i < args.length; i++) {
      final String original = args[i];
      ClassPattern compiledPattern;
      final SimpleStack<NamePattern> methodMatchers = new SimpleStack<>();
      // Only separate methods if a section exists at all:
      final int sectionStart = original.indexOf('{');
      if (sectionStart != -1) {
        // A missing '}' gives -1, which also fails the check below. Text after the last '}' is
        // ignored.
        final int sectionEnd = original.lastIndexOf('}');
        if (sectionEnd < sectionStart) {
          throw new IllegalArgumentException(
              "Syntax error in class pattern: " + original + ", expecting '}'");
        }
        final String selector =
            original.substring(0, sectionStart).trim();
        final String methodSpecs =
            original.substring(sectionStart + 1, sectionEnd).trim();

        final NamePattern classMatcher = ClassPattern.toNameMatcher(selector);
        // A method pattern matching every name makes the whole class match.
        boolean allMethodsMatch = false;
        for (final String entry : InvocationRecorder.ShadowVisitor
                              .split(methodSpecs,
            ';')) {
          final String trimmed = entry.trim();
          if (trimmed.indexOf(' ') != -1) {
            throw new IllegalArgumentException(
                "invalid method pattern " + trimmed);
          }
          // Method wildcards use ANY, unlike the class selector, and dots are not replaced. For
          // example, "get*" matches every name starting with get.
          NamePattern pointwiseMatcher =
              NamePattern.split(trimmed, "*", NamePattern.ANY);
          if (pointwiseMatcher == null) {
            pointwiseMatcher = NamePattern.exact(trimmed);
          }
          // A bare "*" makes the method list moot. Breaking here discards the collected matchers,
          // so the pattern matches all methods.
          if (pointwiseMatcher.isUniversal()) {
            allMethodsMatch = true;
            break;
          } else {
            methodMatchers.add(pointwiseMatcher);
          }
        }

        if (allMethodsMatch) {
          compiledPattern = new ClassPattern(classMatcher);
        } else {
          compiledPattern = new ClassPattern(classMatcher, methodMatchers);
        }
      } else {
        // Without braces, every method of the matching classes is selected.
        compiledPattern = new ClassPattern(ClassPattern.toNameMatcher(original.trim()));
      }
      result[i] = compiledPattern;
    }
    return result;
  }

  private ClassPattern(
      final NamePattern classMatcher,
      final SimpleStack<NamePattern> methodMatchers) {
    this.classMatcher = classMatcher;
    this.methodMatchers = methodMatchers;
  }

  private ClassPattern(final NamePattern classMatcher) {
    this.classMatcher = classMatcher;
    this.methodMatchers = null;
  }

  public boolean matchesMethod(final String method) {
    // A null list comes from having no method section or from a "*" entry, and it matches every
    // method.
    if (this.methodMatchers == null) {
      return true;
    }
    for (final NamePattern methodMatcher : this.methodMatchers) {
      if (methodMatcher.matches(method)) {
        return true;
      }
    }
    return false;
  }

  public boolean matchesAllMethods() {
    return this.methodMatchers == null;
  }

  public boolean matchesClass(final String name) {
    return this.classMatcher.matches(name);
  }

  public boolean matchesClassAndMethod(final String clazz,
      final String method) {
    return this.matchesClass(clazz) && this.matchesMethod(method);
  }
}
