package com.zalviren.cover.agent.coverage;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Set of edges, each packed into one long: the previous block id sits in the high 32 bits and the
 * current block id in the low 32 bits. The two artificial branch ids are stored as whole values.
 * The default constructor uses a concurrent key set.
 */
@ThreadSafe
public class EdgeCoverage implements Iterable<Long> {
  private Set<Long> edgeCoverage;

  /**
   * Create a new edge coverage objects, which stores the set of block transitions that would be
   * traversed during a single test.
   */
  public EdgeCoverage() {
    this.edgeCoverage = ConcurrentHashMap.newKeySet();
  }

  /**
   * Create a new edge coverage objects, which stores the set of block transitions that would be
   * traversed during a single test.
   *
   * @param edgeCoverage the coverage to initialize the set with
   */
  public EdgeCoverage(Set<Long> edgeCoverage) {
    // The set is kept as given, not copied. Later changes by the caller show here, and an
    // unmodifiable set makes add, addAll and clear throw UnsupportedOperationException.
    this.edgeCoverage = edgeCoverage;
  }

  /**
   * Checks if the specified coverage is present in the coverage set.
   *
   * @param coverage the coverage to check
   * @return Returns true if the specified coverage is present
   */
  public boolean contains(long coverage) {
    return edgeCoverage.contains(coverage);
  }

  /**
   * Checks if the specified coverage set is a subset of the coverage set.
   *
   * @param ec the subset coverage set to check
   * @return Returns true if the coverage set is a superset of the specified coverage.
   */
  public boolean containsAll(EdgeCoverage ec) {
    return edgeCoverage.containsAll(ec.edgeCoverage);
  }

  /** Clears the coverage set */
  public void clear() {
    edgeCoverage.clear();
  }

  /**
   * Adds a single edge to the coverage set.
   *
   * @param value to add to the coverage set
   */
  public void add(long value) {
    edgeCoverage.add(value);
  }

  /**
   * Adds the specified coverage set to the coverage set.
   *
   * @param ec the coverage set to add to the coverage set
   * @return Returns true if any edges where added.
   */
  public boolean addAll(EdgeCoverage ec) {
    return edgeCoverage.addAll(ec.edgeCoverage);
  }

  /** @return Returns an immutable copy of the edge coverage. */
  public EdgeCoverage getImmutableCopy() {
    // A snapshot in iteration order. Calling add, addAll or clear on the result throws
    // UnsupportedOperationException.
    return new EdgeCoverage(Collections.unmodifiableSet(new LinkedHashSet<>(this.edgeCoverage)));
  }

  /** @return Returns the size of the coverage set. */
  public int size() {
    return edgeCoverage.size();
  }

  /** @return Returns if the coverage set is empty. */
  public boolean isEmpty() {
    return edgeCoverage.isEmpty();
  }

  @Override
  public Iterator<Long> iterator() {
    return edgeCoverage.iterator();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("EdgeCoverage{");
    for (Long coverage : edgeCoverage) {
      // Artificial ids are checked first because they are not packed pairs. Decoded as a pair, -15
      // would read as "catch --> block#-15".
      if (coverage == EdgeCoverageRuntime.ARTIFICIAL_BLOCK_ID_TRUE) {
        builder.append("artificial true; ");
      } else if (coverage == EdgeCoverageRuntime.ARTIFICIAL_BLOCK_ID_FALSE) {
        builder.append("artificial false; ");
      } else {
        // The arithmetic shift keeps the sign, so a previous id of -1 stays -1. For example,
        // 12884901895 is (3 << 32) | 7, which prints as block#3 --> block#7.
        long prevBlockId = coverage >> 32;
        // Casting to int makes a low half of 0xFFFFFFFF read as -1, which prints as exit.
        long currentBlockId = (int) (coverage & 0xFFFFFFFFL);
        builder.append(prevBlockId == -1 ? "catch" : "block#" + prevBlockId)
            .append(" --> ")
            .append(currentBlockId == -1 ? "exit" : "block#" + currentBlockId)
            .append("; ");
      }
    }
    builder.append("}");
    return builder.toString();
  }
}
