/*
 * Builds readable method descriptions for error messages. Each method becomes its class name, a
 * dot and its method name, and a group joins these with comma and space, so methods a and b of
 * class C give "C.a, C.b".
 */
package com.zalviren.cover.verify;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.logging.LoggerFactory;

import java.util.AbstractMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public final class TestDescriptions {
  private static final Logger log = LoggerFactory.getLogger(TestDescriptions.class);

  private static final Pattern PARAMETERS_PATTERN =
      Pattern.compile("(\\(([A-Za-z0-9\\[_;\\$/]*(\\)[A-Za-z0-9\\[_;\\$/]*)?)?)?");

  public static String toMethodId(MethodIdentifier method) {
    return method.className + "." + method.methodName;
  }

  public static String describeMethods(MethodGroup classUnderTest) {
    return classUnderTest
        .getMethods()
        .stream()
        .map(TestDescriptions::toMethodId)
        .collect(Collectors.joining(", "));
  }

  /**
   * Pairs every list item with the same method id as an immutable entry, yielding a raw stream of
   * entries.
   */
  private static Stream pairWith(List list, MethodIdentifier methodId) {
    return list.stream()
        .map(item -> new AbstractMap.SimpleImmutableEntry<>(methodId, item));
  }
}
