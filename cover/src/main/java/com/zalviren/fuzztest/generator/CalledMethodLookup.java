package com.zalviren.fuzztest.generator;

import com.zalviren.index.MethodIndex;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The methods under test that a test calls first: those that return a constant of an enum. */
final class CalledMethodLookup {

  private CalledMethodLookup() {}

  /** Finds them among the methods under test. */
  static final class Finder {

    private Finder() {}

    /** Each method under test that returns an enum, mapped to that enum, in the given order. */
    static Map<ExecutableInvocation, Class<?>> find(
        final MethodIndex index, final List<ExecutableInvocation> methods) {
      final Map<ExecutableInvocation, Class<?>> found = new LinkedHashMap<>();
      for (final ExecutableInvocation method : methods) {
        if (!method.isConstructor() && method.getReturnType().getJavaClass().isEnum()) {
          found.put(method, method.getReturnType().getJavaClass());
        }
      }
      return found;
    }
  }
}
