package com.zalviren.cover.commons.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility to perform a topological sort of a (directed) dependency graph that has external nodes: nodes pointed to by
 * some internal nodes but itself not pointing to any nodes. This utility will order the (internal) nodes in the graph
 * such that it makes sense to process them in said order; that is, working your way through the nodes in the output
 * list one node at a time will only process a node if all of the nodes it depends on were processed before it.
 *
 * @param <Node> Type of the nodes in the dependency graph.
 */
public final class TopologicalSorter<Node> {

  /**
   * The dependency graph to sort.
   */
  private final Map<Node, Set<Node>> graph;

  /**
   * Current set of nodes still to visit.
   */
  private final Set<Node> unvisited;

  /**
   * The list of nodes in topological sorted order.
   */
  private final List<Node> order;

  /**
   * Creates a new topological sorter for the given directed dependency graph.
   *
   * @param graph The graph.
   */
  public TopologicalSorter(final Map<Node, Set<Node>> graph) {
    this.graph = graph;
    this.unvisited = new LinkedHashSet<>(graph.keySet());
    this.order = new ArrayList<>(graph.size());
  }

  /**
   * Topologically sorts the graph.
   *
   * @return The nodes in the dependency graph sorted such that all nodes that depend on other nodes come after those
   * other nodes; note that external nodes - nodes in the dependency graph without dependencies, or dependencies for
   * the nodes in the graph - are not included in the response list.
   */
  public final List<Node> sort() {
    while (!this.unvisited.isEmpty()) {
      visit(this.unvisited.iterator().next());
    }
    return this.order;
  }

  /**
   * Visits a node in the dependency graph, which involves visiting all other nodes that are needed by this one,
   * before adding this one to the ordered-so-far list of nodes.
   *
   * @param node The node to visit.
   */
  private void visit(final Node node) {
    if (!this.unvisited.contains(node)) {
      return;
    }

    unvisited.remove(node);

    for (final Node n : this.graph.get(node)) {
      visit(n);
    }
    order.add(node);
  }
}
