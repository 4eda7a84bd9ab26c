/*
 * Records which methods were called on each mock instance, whether each call was stubbed, and a
 * capped sample of argument lists. addInvocation finds or creates the InvocationsOnMockedObject
 * for the mock, which in turn keeps one MethodInvocations per Method. Query methods return
 * read-only results: stubbed call counts, methods only ever called unstubbed, and observed
 * arguments, with method results ordered by Method.toString. The per-mock class synchronizes all
 * its methods, the outer map is a synchronized map, and clear drops every record.
 */
package com.zalviren.fuzztest.shared.proxy.mockito;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

/**
 * The MockMethodInvocations is a data structure to track mocked objects.
 * We can track the mocked objects as well as individual invocations. The aim is that when a
 * mocked object is passed into the model, we can keep track of the stubbing of the mocks so we
 * can provide meaningful test cases based on what has actually been called.
 */
public class MockMethodInvocations {

  /**
   * Caps the argument lists kept per method; calls beyond the cap are still counted, e.g. a 21st
   * call only increments a counter.
   */
  private static final int OBSERVED_ARGUMENTS_MAX = 20;

  static class MethodInvocations {

    private final LongAdder unstubbedInvocations = new LongAdder();
    private final LongAdder stubbedInvocations = new LongAdder();
    private final List<List<Object>> observedArguments = new ArrayList<>();

    public void addUnstubbedInvocation(Object[] arguments) {
      unstubbedInvocations.increment();
      addObservedArguments(arguments);
    }

    public void addStubbedInvocation(Object[] arguments) {
      stubbedInvocations.increment();
      addObservedArguments(arguments);
    }

    /**
     * Null or empty arrays are skipped; addInvocation passes null for zero-parameter methods.
     * Arrays.asList is a view backed by the caller's array, so later writes to that array show
     * through the stored list.
     */
    private void addObservedArguments(Object[] arguments) {
      if (arguments == null
          || arguments.length == 0
          || observedArguments.size() >= OBSERVED_ARGUMENTS_MAX) {
        return;
      }

      observedArguments.add(Collections.unmodifiableList(Arrays.asList(arguments)));
    }

    public boolean hasUnstubbedInvocations() {
      return unstubbedInvocations.longValue() > 0;
    }

    public boolean hasStubbedInvocations() {
      return stubbedInvocations.longValue() > 0;
    }

    public long getNumOfStubbedInvocations() {
      return stubbedInvocations.longValue();
    }

    public List<List<Object>> getObservedArguments() {
      return Collections.unmodifiableList(observedArguments);
    }
  }

  static class InvocationsOnMockedObject {

    /**
     * LinkedHashMap keeps first-call order internally, though both list getters re-sort by
     * Method.toString.
     */
    private final Map<Method, MethodInvocations> invocations = new LinkedHashMap<>();

    public synchronized void addStubbedInvocation(Method method, Object[] arguments) {
      MethodInvocations methodInvocations = invocations.computeIfAbsent(method,
          m -> new MethodInvocations());
      methodInvocations.addStubbedInvocation(arguments);
    }

    public synchronized void addUnstubbedInvocation(Method method, Object[] arguments) {
      MethodInvocations methodInvocations = invocations.computeIfAbsent(method,
          m -> new MethodInvocations());
      methodInvocations.addUnstubbedInvocation(arguments);
    }

    /**
     * A method qualifies only with at least one unstubbed call and no stubbed call; one stubbed
     * plus three unstubbed calls excludes it. Sorting by toString makes the order independent of
     * call order.
     */
    public synchronized List<Method> getMethodsInvokedOnlyUnstubbed() {
      return invocations.entrySet().stream()
          .filter(
              entry -> entry.getValue().hasUnstubbedInvocations() &&
                  !entry.getValue().hasStubbedInvocations())
          .map(Map.Entry::getKey)
          .sorted(Comparator.comparing(Method::toString))
          .collect(Collectors.toList());
    }

    /**
     * Includes every recorded method, so an unstubbed-only method maps to 0. The merge function
     * never runs because keys come from a map, and LinkedHashMap keeps the sorted order.
     */
    public synchronized Map<Method, Long> getStubbedMethodCounts() {
      return invocations.entrySet().stream()
          .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
          .collect(Collectors.toMap(
              Map.Entry::getKey,
              entry ->
                  entry.getValue().getNumOfStubbedInvocations(),
              (x, y) -> x,
              LinkedHashMap::new));
    }

    /**
     * A method never invoked on this mock yields an empty list rather than null.
     */
    public synchronized List<List<Object>> getObservedArguments(Method method) {
      MethodInvocations methodInvocations = invocations.get(method);
      if (methodInvocations == null) {
        return Collections.emptyList();
      }
      return methodInvocations.getObservedArguments();
    }
  }

  /**
   * IdentityHashMap compares mocks by reference, so two mocks that are equal() get separate
   * entries and the mock's own equals and hashCode are never called.
   */
  private final Map<Object, InvocationsOnMockedObject> invocationsOnMockedObjects = Collections
      .synchronizedMap(
          new IdentityHashMap<>());

  /**
   * On the synchronized map, computeIfAbsent holds the map lock, so a mock gets one
   * InvocationsOnMockedObject even under concurrent first calls.
   */
  public void addInvocation(Object mock, Method method, boolean isStubbed, Object... arguments) {
    InvocationsOnMockedObject invocationsOnMockedObject = invocationsOnMockedObjects.computeIfAbsent(
        mock, m -> new InvocationsOnMockedObject());
    // only care about arguments if the parameter list to the method to call is not empty
    final Object[] usefulArgs = method.getParameterCount() != 0 ? arguments : null;
    if (isStubbed) {
      invocationsOnMockedObject.addStubbedInvocation(method, usefulArgs);
    } else {
      invocationsOnMockedObject.addUnstubbedInvocation(method, usefulArgs);
    }
  }

  public void clear() {
    invocationsOnMockedObjects.clear();
  }

  public Set<Object> getMockedObjects() {
    // Copies the keys, so later invocations or clear do not change the returned set; order follows
    // the identity map's iteration, not insertion.
    return Collections.unmodifiableSet(new LinkedHashSet<>(invocationsOnMockedObjects.keySet()));
  }

  public Map<Method, Long> getStubbedMethodCountsFor(Object mock) {
    InvocationsOnMockedObject invocationsOnMockedObject = invocationsOnMockedObjects.get(mock);
    return invocationsOnMockedObject == null
        ? Collections.unmodifiableMap(Collections.emptyMap())
        : Collections.unmodifiableMap(invocationsOnMockedObject.getStubbedMethodCounts());
  }

  public List<Method> getMethodsInvokedOnlyUnstubbedFor(Object mock) {
    InvocationsOnMockedObject invocationsOnMockedObject = invocationsOnMockedObjects.get(mock);
    return invocationsOnMockedObject == null
        ? Collections.unmodifiableList(Collections.emptyList())
        : Collections.unmodifiableList(invocationsOnMockedObject.getMethodsInvokedOnlyUnstubbed());
  }

  /**
   * Unknown mock or method both give an empty list.
   */
  public List<List<Object>> getObservedArgumentsForMockedMethod(Object mock, Method method) {
    InvocationsOnMockedObject invocationsOnMockedObject = invocationsOnMockedObjects.get(mock);
    if (invocationsOnMockedObject == null) {
      return Collections.emptyList();
    }
    return invocationsOnMockedObject.getObservedArguments(method);
  }
}
