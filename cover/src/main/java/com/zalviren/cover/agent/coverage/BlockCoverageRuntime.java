package com.zalviren.cover.agent.coverage;

import java.util.Arrays;
import java.util.BitSet;
import java.util.stream.IntStream;

/**
 * To record basic block coverage we use a BitSet, with each basic block being assigned a unique
 * integer. That integer is the basic block's index in the BitSet, with a clear bit indicating that
 * the basic block has not been executed and a set bit indicating that the basic block has been
 * executed. The BitSet is resized on demand through `extendRuntimeBitsets`.
 *
 * Note for maintainers: this class might not execute in the context of code under test (methods not
 * invoked from instrumented code!). As such, it can be a problem if this class itself is
 * instrumented or causes other classes to get loaded, therefore this class MUST NOT BE INSTRUMENTED
 * and MUST manipulate its own internal state ONLY (which also implies only primitive or other
 * non-instrumented types are used)!
 */
@Deprecated
public class BlockCoverageRuntime {

  // Each element of `blockCoverageInformation` will be set by indexing it with a block identifier.
  // It gets reset after each run (see `reset()`), and its length is corrected in
  // `extendRuntimeBitsets`.
  private static ConcurrentBitSet blockCoverageInformation = new ConcurrentBitSet();

  // second `BitSet` that keeps track of the classes whose methods were entered,
  // indexed by class id
  //
  // `classCoverageInformation` should behave in the same way as `blockCoverageInformation`
  private static ConcurrentBitSet classCoverageInformation = new ConcurrentBitSet();

  // Tracks past execution points for each thread or more precisely for each thread id hash.
  // It is possible that multiple threads will have the same thread id hash.
  // A similar process is in `ThreadStoppingAndExceptionHandlingRuntime`.
  private static int[] lastEntered = new int[1 << 8];

  public static void extendRuntimeBitsets(int oldBlocks, int newBlocks, int classes) {
    assert oldBlocks == blockCoverageInformation.size() : "bitset extension - block size inconsisent";
    // Because the class bitset grows to classes + 1, a call with classes = 10 leaves size 11, and
    // the next call must pass 11.
    assert classes == classCoverageInformation.size() : "bitset extension - class size inconsisent";

    // this method assumes we always call it with increasing number of classes and blocks
    // see assertions above
    // note that after extending we have a class bitset that is 1 element longer than we requested
    classCoverageInformation.ensureCapacity(classes + 1);
    // Valid block ids afterwards are 0 to newBlocks - 1.
    blockCoverageInformation.ensureCapacity(newBlocks);
  }

  // Called when a particular basic block is executed and we want to mark that fact.
  public static void onBasicBlockHit(int basicBlockId) {
    // Throws ArrayIndexOutOfBoundsException for an id outside the extended range.
    blockCoverageInformation.set(basicBlockId);
  }

  // The same semantics as `onBasicBlockHit`, but for a different bitset
  public static void onMethodEntry(int classId) {
    classCoverageInformation.set(classId);
  }

  // reset both the block coverage and class coverage information
  public static void reset() {
    blockCoverageInformation.clear();
    classCoverageInformation.clear();
    // reset the last entered state
    Arrays.fill(lastEntered, -1);
  }

  /**
   * Mark the block stored in the lastEntered buffer as hit and remember the block being entered.
   *
   * @param basicBlockId The basic block id of the next basic block to be entered.
   */
  public static void onBasicBlockEntry(int basicBlockId) {
    // Thread id 300 maps to slot 44. Threads sharing a slot overwrite each other's pending block.
    int threadId255 = (int) (Thread.currentThread().getId() & 0x000000FF);
    int lastEnteredHere = lastEntered[threadId255];
    // -1 means nothing is pending. Until the first reset() the slots hold 0, so block 0 can be
    // marked on the first entry.
    if (lastEnteredHere != -1) {
      // A block is marked only when the next block is entered or a special exit runs, not when it
      // starts.
      BlockCoverageRuntime.onBasicBlockHit(lastEnteredHere);
    }
    lastEntered[threadId255] = basicBlockId;
  }

  public static void onBasicBlockSpecialExit() {
    int threadId255 = (int) (Thread.currentThread().getId() & 0x000000FF);
    int lastEnteredHere = lastEntered[threadId255];
    // The pending block is left in place, so the next entry marks it again; setting a bit twice
    // has no further effect.
    if (lastEnteredHere != -1) {
      BlockCoverageRuntime.onBasicBlockHit(lastEnteredHere);
    }
  }

  /**
   * All block coverage information should be removed for from and to (exclusive). It is only
   * expected that this operation is executed in a single threaded context.
   */
  public static void resetBlockCoverageRange(int fromIndex, int toIndex) {
    // toIndex is exclusive: clear(4, 8) clears bits 4 to 7.
    blockCoverageInformation.clear(fromIndex, toIndex);
  }

  /**
   * Get {@link BitSet} containing block coverage from `fromIndex` to `toIndex`.
   *
   * @return Block Coverage information. This is not const and will be in the `fromIndex` offset.
   */
  public static BitSet getBlockCoverageRange(int fromIndex, int toIndex) {
    // The copy is shifted so that bit fromIndex appears at index 0.
    return blockCoverageInformation.get(fromIndex, toIndex);
  }

  public static void clearClassCoverageInformation() {
    classCoverageInformation.clear();
  }

  public static IntStream streamClassCoverageInformation() {
    return classCoverageInformation.stream();
  }

  /**
   * The new bitsets have size 0, so extendRuntimeBitsets must run again before any hit is
   * recorded.
   */
  public static void resetRuntimeForTesting() {
    reset();
    blockCoverageInformation = new ConcurrentBitSet();
    classCoverageInformation = new ConcurrentBitSet();
  }

  /**
   * Ensure that the {@link BlockCoverageRuntime} class is always loaded irrespective of if we have
   * instrumented code.
   */
  public static void ensureLoaded() {
    // Also makes sure ConcurrentBitSet is loaded.
    new ConcurrentBitSet();
  }
}
