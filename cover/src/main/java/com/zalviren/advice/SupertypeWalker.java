package com.zalviren.advice;

import com.zalviren.cover.commons.adt.Pair;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/** Walks the superclasses and interfaces of a class. */
public final class SupertypeWalker {

  private SupertypeWalker() {}

  /**
   * All supertypes of a class, nearest first, each once: its binary name (such as
   * {@code java.lang.Object}) and its class when the finder knows it. Supertypes of a class that
   * the finder does not know are not reached.
   *
   * @param className internal or binary name of the class whose supertypes are walked
   * @param finder finds a class by its internal name
   */
  public static Stream<Pair<String, Optional<ProjectClassNode>>> walk(
      String className, Function<String, Optional<ProjectClassNode>> finder) {
    Map<String, Optional<ProjectClassNode>> seen = new LinkedHashMap<>();
    Deque<String> pending = new ArrayDeque<>();
    finder.apply(className.replace('.', '/')).ifPresent(node -> addSupertypes(node, pending));
    while (!pending.isEmpty()) {
      String next = pending.poll();
      if (!seen.containsKey(next)) {
        Optional<ProjectClassNode> node = finder.apply(next);
        seen.put(next, node);
        node.ifPresent(found -> addSupertypes(found, pending));
      }
    }
    return seen.entrySet().stream()
        .map(entry -> Pair.of(entry.getKey().replace('/', '.'), entry.getValue()));
  }

  private static void addSupertypes(ProjectClassNode node, Deque<String> pending) {
    if (node.superName != null) {
      pending.add(node.superName);
    }
    pending.addAll(node.interfaces);
  }
}
