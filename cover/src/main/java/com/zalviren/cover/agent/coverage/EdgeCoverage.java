package com.zalviren.cover.agent.coverage;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

/**
 * A coverage model for recording edge/path coverage.
 *
 * <p>Recorded paths are a combination of the last basic block executed and the basic block that was
 * just executed. A basic block could have the following execution paths:
 *
 * <pre>
 *      +----+
 * 1. ->|    |---&gt;
 *      +----+
 *
 *      +----+
 * 2. ->|    |
 *      +----+
 *        ^
 *        |      i.e Return or start up of non-instrumented
 *
 *      +----+
 * 3. ->|    |---&gt;
 *      +----+
 *        |
 *        |      i.e Catch
 *         ---&gt;
 * </pre>
 *
 * <p>Paths are encoded using a {@link Long}, the left {@link Integer} is code of the last basic
 * block executed and the right {@link Integer} is the code of the basic block just entered.
 *
 * <p>There are special values:
 * <dl>
 *     <dt>-1</dt>
 *     <dd>As the right {@link Integer}: return or exit.</dd>
 *     <dt>-15</dt>
 *     <dd>As the whole {@link Long}: an artificial if statement with the value true</dd>
 *     <dt>-16</dt>
 *     <dd>As the whole {@link Long}: an artificial if statement with the value false</dd>
 * </dl>
 */

@ThreadSafe
public class EdgeCoverage implements Iterable<Long> {

  /**
   * The default is a concurrent key set. The second constructor keeps the given set as-is, so its
   * thread safety and mutability come from the caller.
   */
  private Set<Long> edgeCoverage;

  public EdgeCoverage() {
    this.edgeCoverage = ConcurrentHashMap.newKeySet();
  }

  /**
   * The set is not copied, so later changes to it show here.
   */
  public EdgeCoverage(Set<Long> edgeCoverage) {
    this.edgeCoverage = edgeCoverage;
  }

  /**
   * Check if coverage contains coverage.
   */
  public boolean contains(long coverage) {
    return edgeCoverage.contains(coverage);
  }

  /**
   * Check if coverage contains all the coverage specified in the argument.
   */
  public boolean containsAll(EdgeCoverage coverage) {
    return edgeCoverage.containsAll(coverage.edgeCoverage);
  }

  public void clear() {
    edgeCoverage.clear();
  }

  public void add(long coverage) {
    edgeCoverage.add(coverage);
  }

  /**
   * Add all coverage to this coverage.
   *
   * @param coverage that will be added.
   * @return {@code true} if the set is changed.
   */
  public boolean addAll(EdgeCoverage coverage) {
    return edgeCoverage.addAll(coverage.edgeCoverage);
  }

  /**
   * Get an immutable coverage of the current state of the coverage set. Returned coverage set will
   * not change when this coverage is changed.
   */
  public EdgeCoverage getImmutableCopy() {
    // The snapshot is copied into a LinkedHashSet to freeze its iteration order and contents; any
    // mutating call on the copy throws.
    return new EdgeCoverage(Collections.unmodifiableSet(new LinkedHashSet<>(edgeCoverage)));
  }

  public int size() {
    return edgeCoverage.size();
  }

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
      // The boxed Long is unboxed for this comparison, so equal values match.
      if (coverage == EdgeCoverageRuntime.ARTIFICIAL_BLOCK_ID_TRUE) {
        builder.append("artificial true; ");
        continue;
      }
      if (coverage == EdgeCoverageRuntime.ARTIFICIAL_BLOCK_ID_FALSE) {
        builder.append("artificial false; ");
        continue;
      }
      // Left and then right block id.
      long prevBlockId = coverage >> 32;
      // The edge 3 -> exit is stored as (3 << 32) | 0xFFFFFFFF; the cast turns the low half back
      // into -1. prevBlockId uses an arithmetic shift, so a stored -1 stays -1.
      long currentBlockId = (int) (coverage & 0xFFFFFFFFL);
      builder
              .append("block#")
              .append(prevBlockId)
              .append(" --> ")
              .append(currentBlockId == EdgeCoverageRuntime.BLOCK_EXIT_ID ? "exit" : "block#" + currentBlockId)
              .append("; ");
    }
    builder.append("}");
    return builder.toString();
  }
}
