/*
 * Maps an abstract class or interface to the class names of implementations that can be
 * instantiated. A fixed, insertion-ordered table of common library types answers first and is
 * returned whatever the limit. For any other type, the method index is queried for subtypes in the
 * instance's package. The result is trimmed by MethodSelector.selectCandidates and reduced to
 * class names. Computed answers are memoized per instance by class name.
 */
package com.zalviren.fuzztest.candidates;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableMap;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.index.MethodIndex;
import com.zalviren.fuzztest.selection.MethodSelector;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class SubtypeIndex {

  /**
   * Set once in the static initializer and unmodifiable afterwards; keys are binary names, so
   * nested types use $, as in java.util.Map$Entry.
   */
  private static Map<String, List<String>> knownSubtypes;

  private final MethodIndex oracle;

  private final MethodSelector selector;

  private final String packageName;

  /**
   * This per-instance cache is keyed only by class name, so the first maxImplementations used for
   * a name decides the list stored for later calls.
   */
  private Map<String, List<String>> computedSubtypes = new LinkedHashMap<>();

  public SubtypeIndex(final MethodIndex oracle,
    final MethodSelector selector, final String packageName) {
    this.oracle = oracle;
    this.selector = selector;
    this.packageName = packageName;
  }

  /*
   * List of implementations of interfaces and abstract classes that are from Java
   * standard library and commonly used.
   */
  static {
    Map<String, List<String>> list = new LinkedHashMap<>();
    list.put("java.io.InputStream", asList("java.io.ByteArrayInputStream"));
    list.put("java.io.OutputStream", asList("java.io.ByteArrayOutputStream"));
    list.put("java.io.Reader", asList("java.io.StringReader"));
    list.put("java.io.Writer", asList("java.io.StringWriter"));
    list.put("java.util.List", asList("java.util.ArrayList"));
    list.put("java.util.Set", asList("java.util.HashSet"));
    // Order inside a list is the order callers receive, so ArrayList comes before HashSet.
    list.put("java.util.Collection", asList("java.util.ArrayList", "java.util.HashSet"));
    list.put("java.util.Map", asList("java.util.HashMap"));
    list.put("java.lang.Iterable", asList("java.util.ArrayList"));
    list.put("java.lang.Number", asList("java.lang.Integer"));
    list.put("java.util.Deque", asList("java.util.LinkedList"));
    list.put("java.util.Queue", asList("java.util.LinkedList"));
    list.put("java.util.NavigableMap", asList("java.util.TreeMap"));
    list.put("java.util.SortedMap", asList("java.util.TreeMap"));
    list.put("java.util.NavigableSet", asList("java.util.TreeSet"));
    list.put("java.util.SortedSet", asList("java.util.TreeSet"));
    list.put("java.util.RandomAccess", asList("java.util.ArrayList"));
    list.put("java.util.Map$Entry", asList("java.util.AbstractMap$SimpleEntry"));
    list.put(
        "java.util.AbstractCollection", asList("java.util.ArrayList", "java.util.HashSet"));
    list.put("java.util.AbstractList", asList("java.util.ArrayList"));
    list.put("java.util.AbstractSequentialList", asList("java.util.LinkedList"));
    list.put("java.util.AbstractMap", asList("java.util.HashMap"));
    list.put("java.util.AbstractSet", asList("java.util.HashSet"));
    list.put("java.util.AbstractQueue", asList("java.util.concurrent.ArrayBlockingQueue"));
    list.put("java.util.Dictionary", asList("java.util.Hashtable"));
    list.put(
      "org.xml.sax.ContentHandler", asList("org.xml.sax.helpers.DefaultHandler"));
    knownSubtypes = unmodifiableMap(list);
  }

  /**
   * Get implementations library for a class.
   *
   * @param cls - {@link Class<?>}
   * @param maxImplementations - int
   * @return {@link List<String>}
   */
  public final List<String> implementationsOf(
      Class<?> cls, int maxImplementations) {
    String name = cls.getName();
    List<String> implementations;
    // Lookup is by exact name, so a subclass of a listed type goes to the index. For example,
    // Collection with a limit of 1 still returns both ArrayList and HashSet.
    if ((implementations = knownSubtypes.get(name)) != null) {
      return implementations;
    }
    // computeIfAbsent stores the mapped list, so the index is queried once per name for this
    // instance.
    return computedSubtypes.computeIfAbsent(
        name,
        type ->
          MethodSelector.selectCandidates(
            oracle.subtypesOf(type, packageName), maxImplementations).stream()
              .map(MethodIdentifier::getClassName).collect(Collectors.toList()));
  }
}
