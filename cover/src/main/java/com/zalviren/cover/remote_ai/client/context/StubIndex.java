/*
 * Groups the visited classes by outermost class and builds one StubClassBuilder per group. Each
 * builder is filled with that group's nested classes and with the visited methods whose declaring
 * class lies in the group. The builders are kept in group iteration order.
 */
package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.analysis.ClassRepository;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.remote_ai.client.SourceCodeIndex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Generates stub source code from the dependencies collected by {@link DependencyCollector}.
 */
public final class StubIndex {

  private final Map<ClassName, StubClassBuilder> stubsByOutermost = new LinkedHashMap<>();

  public StubIndex(ClassName targetClass, Set<ClassName> visitedClasses, Set<MethodIdentifier> visitedMethods, ClassRepository classFilter, @Nullable SourceCodeIndex sourceCodeIndex) {
    CollectionUtils.groupBy(ClassName::getOutermostClassName, visitedClasses).entrySet().forEach(e -> {
      // True only for the group whose key equals targetClass itself.
      boolean isTarget = e.getKey().equals(targetClass);
      StubClassBuilder stubBuilder = new StubClassBuilder(e.getKey(), isTarget, classFilter, sourceCodeIndex);
      stubsByOutermost.put(e.getKey(), stubBuilder);
      // Nested classes go in before the methods, since addMethod needs the declaring type to exist
      // in the unit already.
      e.getValue().forEach(c -> stubBuilder.addNestedClass(c));

      visitedMethods.stream()
          .filter(m -> {
            return ClassName.ofString(m.getClassName()).getOutermostClassName().equals(e.getKey());
          })
          .forEach(m -> stubBuilder.addMethod(m, false));
    });
  }

  /**
   * Get all the stub builders to get their string representation.
   *
   * @return The map of out-most classes and the associated stubs.
   */
  public final Map<ClassName, StubClassBuilder> getStubsByOutermost() {
    // The map itself is returned, so prompts that strip members change these builders in place.
    return stubsByOutermost;
  }
}
