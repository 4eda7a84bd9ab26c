/*
 * Holds a set of 64-bit edge keys, each packing a source block id in the high 32 bits and a
 * destination id in the low 32, plus two whole-value markers for artificial branches. Sets are
 * compared, merged and diffed against each other, and getImmutableCopy gives a snapshot to iterate
 * while recorders keep adding. toString unpacks each key into readable block names.
 */
package com.zalviren.cover.agent.coverage;

import com.zalviren.cover.agent.common.AgentLogLevel;
import com.zalviren.cover.agent.common.AgentLogging;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class EdgeCoverage implements Iterable<Long> {

    /**
     * A concurrent key set by default; the other constructor uses the given set directly, so
     * changes through either reference show in both, and an unmodifiable set makes add and clear
     * throw.
     */
    private Set<Long> edgeCoverage;

    public EdgeCoverage() {
        // multiple execution threads can report their results here in parallel
        edgeCoverage = ConcurrentHashMap.newKeySet();
    }

    public EdgeCoverage(Set<Long> edgeCoverage) {
        this.edgeCoverage = edgeCoverage;
    }

    public boolean contains(long blockIdPair) {
        return edgeCoverage.contains(blockIdPair);
    }

    public boolean containsAll(EdgeCoverage other) {
        return edgeCoverage.containsAll(other.edgeCoverage);
    }

    /**
     * Keeps only edges of other that this lacks, in a new concurrent set; e.g. this {a,b} and
     * other {b,c} give {c}.
     */
    public EdgeCoverage additionalCoverage(EdgeCoverage other) {
        EdgeCoverage result = new EdgeCoverage();
        for (Long blockIdPair : other.edgeCoverage) {
            if (!edgeCoverage.contains(blockIdPair)) {
                result.add(blockIdPair);
            }
        }
        return result;
    }

    public void clear() {
        edgeCoverage.clear();
    }

    public void add(long blockIdPair) {
        edgeCoverage.add(blockIdPair);
    }

    public boolean addAll(EdgeCoverage other) {
        return edgeCoverage.addAll(other.edgeCoverage);
    }

    /**
     * We want to act as a set, but as it can be non-thread-safe,
     * we cannot return the original edgeCoverage, otherwise
     * we could get {@link java.util.ConcurrentModificationException}
     *
     * @return immutable copy of the contained block-pairs
     */
    public EdgeCoverage getImmutableCopy() {
        // Copies into a LinkedHashSet, keeping the source's iteration order at copy time, then
        // wraps it so the snapshot cannot change.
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

    /**
     * Flag for debug output.
     * Set with environment variable "DIFFBLUE_HUMAN_READABLE_BLOCKS"
     */
    @SuppressWarnings("CanBeFinal")
    public static final boolean DEBUG_LOGGING = (System.getenv("DIFFBLUE_HUMAN_READABLE_BLOCKS") != null);

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EdgeCoverage{");
        for (Long blockIdPair : edgeCoverage) {
            // Artificial markers are checked first because they are stored as single values, not
            // packed pairs.
            if (blockIdPair == EdgeCoverageRuntime.ARTIFICIAL_BLOCK_ID_TRUE) {
                sb.append("artificial true; ");
                continue;
            }
            if (blockIdPair == EdgeCoverageRuntime.ARTIFICIAL_BLOCK_ID_FALSE) {
                sb.append("artificial false; ");
                continue;
            }
            // The arithmetic shift keeps the source's sign and the int cast sign-extends the low
            // half; e.g. edge 3 -> exit is key 0x3_FFFFFFFF, giving 3 and -1.
            long sourceBlockId = blockIdPair >> 32;
            long destinationBlockId = (int) (long) blockIdPair;
            // Names come from the debug map, which drops its eldest entries beyond 10,000, so an
            // id no longer in it prints as null.
            if (DEBUG_LOGGING || AgentLogging.agentLogLevel == AgentLogLevel.TRACE) {
                sb.append(EdgeCoverageRuntime.DEBUG_BLOCK_TO_HUMAN_READABLE.get((int) sourceBlockId))
                        .append("->")
                        .append(EdgeCoverageRuntime.DEBUG_BLOCK_TO_HUMAN_READABLE.get((int) destinationBlockId))
                        .append("/");
            }
            sb.append(blockIdString(sourceBlockId))
                    .append(" --> ")
                    .append(blockIdString(destinationBlockId))
                    .append("; ");
        }
        sb.append("}");
        return sb.toString();
    }

    private static String blockIdString(long blockId) {
        // Ids at or below -2 are catch pseudo-blocks; e.g. -5 prints catch#3, recovering the block
        // id 3 that onCatchBlockEntry subtracted from CATCH_BLOCK_ID.
        if (blockId <= EdgeCoverageRuntime.CATCH_BLOCK_ID)
            return "catch#" + (EdgeCoverageRuntime.CATCH_BLOCK_ID - blockId);
        else if (blockId == EdgeCoverageRuntime.BLOCK_EXIT_ID)
            return "exit";
        else
            return "block#" + blockId;
    }

}
