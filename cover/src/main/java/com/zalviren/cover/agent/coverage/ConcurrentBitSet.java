package com.zalviren.cover.agent.coverage;

import com.zalviren.cover.agent.common.GlobalAgentLockObject;

import java.util.BitSet;
import java.util.stream.IntStream;

/** Concurrent interface to a non-concurrent BitSet (or similar). */
public class ConcurrentBitSet {
  private BitSet implementation = new BitSet();
  private int size = 0;

  /**
   * Ensure the `BitSet` underlying implementation can handle setting or getting `requiredSize`.
   *
   * <p>NOTE: This does clear the value at index `requiredSize`.
   *
   * @param requiredSize The size that needs to be handled by the `BitSet`.
   */
  public void ensureCapacity(int requiredSize) {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      // Setting and then clearing the bit forces the BitSet to grow to hold index requiredSize
      // while leaving that bit clear.
      implementation.set(requiredSize);
      implementation.clear(requiredSize);
      // size never shrinks; neither clear() nor a smaller request lowers it.
      size = Integer.max(size, requiredSize);
    }
  }

  /**
   * The size of the `ConcurrentBitSet`, this is the largest size passed to `ensureCapacity`.
   *
   * @return The size of the `ConcurrentBitSet`.
   */
  public int size() {
    return size;
  }

  /**
   * Set the bit at index `i` in this `BitSet`.
   *
   * @throws ArrayIndexOutOfBoundsException If `i` is negative or not smaller than the size.
   * @param i The index of the bit to set.
   */
  public void set(int i) {
    // Valid indices are 0 to size - 1. After ensureCapacity(8), set(8) throws.
    if (i < 0 || i >= size) {
      throw new ArrayIndexOutOfBoundsException(
          "Unexpected index " + i + " for bitset of size " + size);
    }
    synchronized (GlobalAgentLockObject.SINGLETON) {
      implementation.set(i);
    }
  }

  /**
   * Clear the range of bits defined as [`fromIndex`, `toIndex`).
   *
   * @param fromIndex First bit to clear.
   * @param toIndex One after the last bit to clear.
   */
  public void clear(int fromIndex, int toIndex) {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      implementation.clear(fromIndex, toIndex);
    }
  }

  /** Clear all bits in this `ConcurrentBitSet`. */
  public void clear() {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      implementation.clear();
    }
  }

  /**
   * Stream the bits that are set in this `ConcurrentBitSet`.
   *
   * @return A stream of bit indexes that are set (i.e. flipped to 1).
   */
  public IntStream stream() {
    // The stream is taken over a copy made under the shared lock.
    synchronized (GlobalAgentLockObject.SINGLETON) {
      return ((BitSet) implementation.clone()).stream();
    }
  }

  /**
   * Return a `BitSet` of bits ranging from [`fromIndex`, `toIndex`).
   *
   * <p>NOTE: The returned `BitSet` is a self-contained copy of a subset of the `ConcurrentBitSet`, where
   * the bit at `fromIndex` is moved to the zeroth position of the bounded `BitSet`.
   *
   * @param fromIndex First bit to copy.
   * @param toIndex One after the last bit to copy.
   * @return The copy of the subset of the underlying `BitSet`.
   */
  public BitSet get(int fromIndex, int toIndex) {
    // The copy is taken under the shared lock.
    synchronized (GlobalAgentLockObject.SINGLETON) {
      return implementation.get(fromIndex, toIndex);
    }
  }
}
