/*
 * Supplies names of concrete classes that can be used in place of a given class or interface. A
 * fixed table maps common JDK collection, stream, number and XML handler types to chosen
 * implementations, and it takes priority. Other names are looked up in the class index within
 * namespace and narrowed by Selector.select using count. Those results are memoised per instance.
 */
package com.zalviren.fuzztest.reflect.finder;

import com.zalviren.fuzztest.selection.Selector;
import com.zalviren.index.ClassIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class SubtypeResolver {

  private static Map<String, List<String>> SUBTYPES;

  static {
    final Map<String, List<String>> map = new HashMap<>();

    map.put("java.io.InputStream", Arrays.asList("java.io.ByteArrayInputStream"));
    map.put("java.io.OutputStream", Arrays.asList("java.io.ByteArrayOutputStream"));
    map.put("java.io.Reader", Arrays.asList("java.io.StringReader"));
    map.put("java.io.Writer", Arrays.asList("java.io.StringWriter"));

    map.put("java.util.List", Arrays.asList("java.util.ArrayList"));
    map.put("java.util.Set", Arrays.asList("java.util.HashSet"));
    // Types with two entries, such as Collection, return both names even when count is 1, because
    // the fixed table ignores count.
    map.put("java.util.Collection", Arrays.asList("java.util.ArrayList", "java.util.HashSet"));
    map.put("java.util.Map", Arrays.asList("java.util.HashMap"));
    map.put("java.lang.Iterable", Arrays.asList("java.util.ArrayList"));

    map.put("java.lang.Number", Arrays.asList("java.lang.Integer"));

    map.put("java.util.Deque", Arrays.asList("java.util.LinkedList"));
    map.put("java.util.Queue", Arrays.asList("java.util.LinkedList"));

    map.put("java.util.NavigableMap", Arrays.asList("java.util.TreeMap"));
    map.put("java.util.SortedMap", Arrays.asList("java.util.TreeMap"));

    map.put("java.util.NavigableSet", Arrays.asList("java.util.TreeSet"));
    map.put("java.util.SortedSet", Arrays.asList("java.util.TreeSet"));

    map.put("java.util.RandomAccess", Arrays.asList("java.util.ArrayList"));

    // Nested types use the binary name with $, which matches what Class.getName returns for the
    // lookup in subtypeNames.
    map.put("java.util.Map$Entry", Arrays.asList("java.util.AbstractMap$SimpleEntry"));

    map.put("java.util.AbstractCollection", Arrays.asList("java.util.ArrayList", "java.util.HashSet"));
    map.put("java.util.AbstractList", Arrays.asList("java.util.ArrayList"));
    map.put("java.util.AbstractSequentialList", Arrays.asList("java.util.LinkedList"));
    map.put("java.util.AbstractMap", Arrays.asList("java.util.HashMap"));
    map.put("java.util.AbstractSet", Arrays.asList("java.util.HashSet"));
    map.put("java.util.AbstractQueue", Arrays.asList("java.util.concurrent.ArrayBlockingQueue"));
    map.put("java.util.Dictionary", Arrays.asList("java.util.Hashtable"));

    map.put("org.xml.sax.ContentHandler", Arrays.asList("org.xml.sax.helpers.DefaultHandler"));

    SUBTYPES = Collections.unmodifiableMap(map);
  }

  private final ClassIndex resolver;

  private final Selector filters;

  /**
   * Per-instance memo of index lookups, keyed by class name only; fixed-table hits never reach it.
   */
  private Map<String, List<String>> cache = new HashMap<>();

  private final String namespace;

  public SubtypeResolver(ClassIndex resolver, Selector filters, String namespace) {
    this.resolver = resolver;
    this.filters = filters;
    this.namespace = namespace;
  }

  public final List<String> subtypeNames(Class<?> clazz, int count) {
    // TODO limit the subtypes to be from the classpath
    String name = clazz.getName();
    List<String> result = SUBTYPES.get(name);
    if (result != null) {
      return result;
    }

    Function<String, List<String>> computer = (t) -> {
      // Selector.select receives the requested name, the candidates from resolver.findSubtypes for
      // namespace, and count.
      return Selector.select(t, resolver.findSubtypes(t, namespace), count);
    };

    // The key ignores count, so a second call for the same class with a different count returns
    // the list computed on the first call.
    return cache.computeIfAbsent(name, computer);
  }


}
