package com.zalviren.cover.commons.graph;

import com.zalviren.cover.commons.adt.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A pseudo-iterator which returns edges on the interaction graph of a tree.  This is a way to
 * return edges by relative "exploration efficiency", rather than by traditional order sensitive
 * iteration (e.g. Depth First, Breadth First, etc.) such an iterator will first return edges in a
 * simple depth first search until all edges during the DFS have been covered, as the DFS reaches
 * completion of the traversal, the edges will smoothly transition to a Breadth First search,
 * eventually resulting in the traversal of all edges in the tree.
 */
public class TreeExploration<T> {

  /**
   * Construct a new exploration with a root.
   *
   * @param root the root node
   * @param getChildren a function which will return the children of the node
   */
  public TreeExploration(T root, Function<T, List<T>> getChildren) {
    this.getChildren = getChildren;
    this.activeNodes.add(new Node<>(root, 0, () -> getChildren.apply(root)));
  }

  /**
   * A node of the explored tree, remembering its depth and how many of its children have
   * already been visited.
   *
   * @param <T> the type of the node data
   */
  private static class Node<T> {

    private static final double EXPLOITATION_EXPLORATION_TRADEOFF = 1d;

    private final T nodeData;
    private final int depth;
    private int numberVisit = 0;

    private final Supplier<List<T>> childrenSupplier;

    /** Creates a node at the given depth with a lazily supplied list of children. */
    private Node(T nodeData, int depth, Supplier<List<T>> childrenSupplier) {
      this.nodeData = nodeData;
      this.depth = depth;
      this.childrenSupplier = childrenSupplier;
    }

    /**
     * The rank of this node. Nodes with a higher rank are explored first.
     *
     * @return a comparable relative ranking
     */
    double rank() {
      return - (double) this.depth / Math.sqrt(this.numberVisit + 1)
          + EXPLOITATION_EXPLORATION_TRADEOFF / (this.numberVisit + 1d);
    }

    public Optional<Node<T>> explore(Function<T, List<T>> getChildren) {
      if (this.numberVisit < this.childrenSupplier.get().size()) {
        T nextChild = this.childrenSupplier.get().get(this.numberVisit++);
        return Optional.of(
            new Node<T>(nextChild, this.depth + 1, () -> getChildren.apply(nextChild)));
      }
      return Optional.empty();
    }

    public T getNodeData() {
      return this.nodeData;
    }
  }

  private final List<Node<T>> activeNodes = new ArrayList<>();
  private final Function<T, List<T>> getChildren;

  private Optional<Node<T>> selectNode() {
    return this.activeNodes.stream().max(Comparator.comparing(Node::rank));
  }

  /** Retrieve the next edge. */
  public Optional<Pair<T, T>> nextEdge() {
    Optional<Node<T>> selected = selectNode();
    if (!selected.isPresent()) {
      return Optional.empty();
    }
    Optional<Node<T>> next;
    while (!(next = selected.get().explore(this.getChildren)).isPresent()) {
      this.activeNodes.remove(selected.get());
      selected = selectNode();
      if (!selected.isPresent()) {
        return Optional.empty();
      }
    }
    this.activeNodes.add(next.get());
    return Optional.of(Pair.of(selected.get().getNodeData(), next.get().getNodeData()));
  }
}
