/*
 * Orders the keys of a successor map so that each node comes after the successors it reaches, by a
 * depth-first post-order walk. sort keeps starting a visit from the first unvisited key, and visit
 * recurses into every successor before appending the node. Each successor must itself be a key
 * mapped to a non-null set, or the loop over successors fails.
 */
package com.zalviren.cover.commons.graph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Topological sorting. */
public class ReverseWeakTopologicalSort<Node> {

  /** The set of nodes for which the sort is done. */
  private final Map<Node, Set<Node>> nodes;

  /** Tracking book-keeping. */
  private final Set<Node> notYetVisited;

  /** Sorted result. */
  private final List<Node> result;

  /** Setup the ordering. */
  public ReverseWeakTopologicalSort(Map<Node, Set<Node>> nodes) {
    this.nodes = nodes;
    // Copying into a LinkedHashSet keeps the map's key order, so roots are picked in that order
    // and the result repeats for the same map.
    notYetVisited = new LinkedHashSet<>(nodes.keySet());
    result = new ArrayList<>(nodes.size());
  }

  public List<Node> sort() {
    while (!notYetVisited.isEmpty()) {
      visit(notYetVisited.iterator().next());
    }
    return result;
  }

  private void visit(Node node) {
    if (!notYetVisited.contains(node)) {
      return;
    }
    // Removing the node before recursing makes a cycle stop at the guard above instead of
    // recursing forever.
    notYetVisited.remove(node);
    Set<Node> successors = this.nodes.get(node);
    for (Node successor : successors) {
      visit(successor);
    }
    result.add(node);
  }
}
