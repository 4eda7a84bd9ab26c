package com.zalviren.matchers;

import com.zalviren.tir.code.mocks.parts.AnyMatcher;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.types.model.jvm.MethodModel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The argument matchers of a stubbed method call when no recorded matchers narrow them. */
public final class DefaultMatchers {

  private DefaultMatchers() {}

  /** One "any" matcher per parameter of the method, in order. */
  public static List<ArgumentMatcher> forMethod(final MethodModel method) {
    return Arrays.stream(method.parameterTypes()).map(AnyMatcher::new).collect(Collectors.toList());
  }
}
