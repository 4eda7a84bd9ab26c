package com.zalviren.cover.agent.readwrite;
import java.util.Spliterator;
import java.util.function.BinaryOperator;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntToLongFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.LongBinaryOperator;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

// Static wrappers around java.util.Arrays methods that record a virtual read or write on the
// array before delegating the call.
public final class RuntimeWrappers {

  public static char[] static$$java__util__Arrays$$copyOfRange(char[] a, int from, int to) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static double[] static$$java__util__Arrays$$copyOfRange(double[] a, int from, int to) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static float[] static$$java__util__Arrays$$copyOfRange(float[] a, int from, int to) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static int[] static$$java__util__Arrays$$copyOfRange(int[] a, int from, int to) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static long[] static$$java__util__Arrays$$copyOfRange(long[] a, int from, int to) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static short[] static$$java__util__Arrays$$copyOfRange(short[] a, int from, int to) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static <T> T[] static$$java__util__Arrays$$copyOfRange(T[] a, int from, int to) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  /**
   * The copy is built as newType, so an element that does not fit that type makes the delegate
   * throw ArrayStoreException after the read of a has already been recorded.
   */
  public static <T, U> T[] static$$java__util__Arrays$$copyOfRange(U[] a, int from, int to, Class<? extends T[]> newType) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to, newType);
  }

  /**
   * Only the two top-level arrays are recorded, a before b. Nested arrays that deepEquals walks
   * into are read without any record from this call.
   */
  public static boolean static$$java__util__Arrays$$deepEquals(Object[] a, Object[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.deepEquals(a, b);
  }

  /**
   * Only a itself is recorded. Nested arrays that feed into the hash are read without a record of
   * their own.
   */
  public static int static$$java__util__Arrays$$deepHashCode(Object[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.deepHashCode(a);
  }

  /**
   * Only a itself is recorded, although the string also includes the contents of nested arrays.
   */
  public static String static$$java__util__Arrays$$deepToString(Object[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.deepToString(a);
  }

  /**
   * Both arrays are recorded as read, a before b. This happens even when equals stops at a length
   * or element mismatch and never reads the rest.
   */
  public static boolean static$$java__util__Arrays$$equals(boolean[] a, boolean[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(byte[] a, byte[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(char[] a, char[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(double[] a, double[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(float[] a, float[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(int[] a, int[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(long[] a, long[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  /**
   * Element equals methods run inside the delegate after both records are made. Anything they read
   * is not recorded here.
   */
  public static boolean static$$java__util__Arrays$$equals(Object[] a, Object[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(short[] a, short[] b) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  /**
   * Filling replaces values without reading them, so a write is recorded and no read is.
   */
  public static void static$$java__util__Arrays$$fill(boolean[] a, boolean b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  /**
   * The write is recorded for the whole array even when from equals to and no element changes, as
   * in fill(a, 2, 2, b).
   */
  public static void static$$java__util__Arrays$$fill(boolean[] a, int from, int to, boolean b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(byte[] a, byte b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  public static void static$$java__util__Arrays$$fill(byte[] a, int from, int to, byte b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(char[] a, char b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  public static void static$$java__util__Arrays$$fill(char[] a, int from, int to, char b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(double[] a, double b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  public static void static$$java__util__Arrays$$fill(double[] a, int from, int to, double b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(float[] a, float b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  public static void static$$java__util__Arrays$$fill(float[] a, int from, int to, float b) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(int[] a, int value) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, value);
  }

  public static void static$$java__util__Arrays$$fill(int[] a, int from, int to, int value) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, value);
  }

  public static void static$$java__util__Arrays$$fill(long[] a, long value) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, value);
  }

  public static void static$$java__util__Arrays$$fill(long[] a, int from, int to, long value) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, value);
  }

  /**
   * A value whose type the array cannot hold makes the delegate throw ArrayStoreException after
   * the write has been recorded.
   */
  public static void static$$java__util__Arrays$$fill(Object[] a, Object value) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, value);
  }

  public static void static$$java__util__Arrays$$fill(Object[] a, int from, int to, Object value) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, value);
  }

  public static void static$$java__util__Arrays$$fill(short[] a, short value) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, value);
  }

  public static void static$$java__util__Arrays$$fill(short[] a, int from, int to, short value) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, value);
  }

  public static int static$$java__util__Arrays$$hashCode(boolean[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(byte[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(char[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(double[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(float[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(int[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(long[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(Object[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(short[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  /**
   * The prefix operation reads and writes elements, but only one write is recorded, before op
   * runs. op may run on several threads, and arrays it touches are not recorded by this call. With
   * op as addition, {1,2,3} becomes {1,3,6}.
   */
  public static void static$$java__util__Arrays$$parallelPrefix(double[] a, DoubleBinaryOperator op) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, op);
  }

  /**
   * Only [fromIndex, toIndex) changes, but the write covers the whole array. With addition,
   * fromIndex 1 and toIndex 3, {1,2,3,4} becomes {1,2,5,4}.
   */
  public static void static$$java__util__Arrays$$parallelPrefix(double[] a, int fromIndex, int toIndex, DoubleBinaryOperator op) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, fromIndex, toIndex, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(int[] a, IntBinaryOperator op) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(int[] a, int fromIndex, int toIndex, IntBinaryOperator op) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, fromIndex, toIndex, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(long[] a, LongBinaryOperator op) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(long[] a, int fromIndex, int toIndex, LongBinaryOperator op) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, fromIndex, toIndex, op);
  }

  public static <T> void static$$java__util__Arrays$$parallelPrefix(T[] a, BinaryOperator<T> op) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, op);
  }

  public static <T> void static$$java__util__Arrays$$parallelPrefix(T[] a, int fromIndex, int toIndex, BinaryOperator<T> op) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, fromIndex, toIndex, op);
  }

  /**
   * The generator receives only the index and never the old value, so recording a write alone
   * matches what the array undergoes. One record covers every index, even though the generator is
   * called once per element, possibly on several threads.
   */
  public static void static$$java__util__Arrays$$parallelSetAll(double[] a, IntToDoubleFunction generator) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSetAll(a, generator);
  }

  public static void static$$java__util__Arrays$$parallelSetAll(int[] a, IntUnaryOperator generator) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSetAll(a, generator);
  }

  public static void static$$java__util__Arrays$$parallelSetAll(long[] a, IntToLongFunction generator) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSetAll(a, generator);
  }

  /**
   * The record is made on the calling thread before any generator call starts.
   */
  public static <T> void static$$java__util__Arrays$$parallelSetAll(T[] a, IntFunction<? extends T> generator) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSetAll(a, generator);
  }

  /**
   * Sorting reads elements as well, but the call is recorded once, as a write.
   */
  public static void static$$java__util__Arrays$$parallelSort(byte[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(char[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(double[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(float[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(int[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(long[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(short[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  /**
   * The bound erases to Comparable, so the parameter is Comparable[], the same erased type as
   * Arrays.parallelSort(T[]). A different bound would change the erased parameter type.
   */
  public static <T extends Comparable<T>> void static$$java__util__Arrays$$parallelSort(T[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  /**
   * cmp runs inside the delegate after the write has been recorded. Reads it makes through the
   * elements are not recorded here.
   */
  public static <T> void static$$java__util__Arrays$$parallelSort(T[] a, java.util.Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, cmp);
  }

  /**
   * The write is recorded for the whole array, not only [fromIndex, toIndex). With an invalid
   * range the delegate throws after the record has been made.
   */
  public static void static$$java__util__Arrays$$parallelSort(byte[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(char[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(double[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(float[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(int[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(long[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(short[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static <T extends Comparable<T>> void static$$java__util__Arrays$$parallelSort(T[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static <T> void static$$java__util__Arrays$$parallelSort(T[] a, int fromIndex, int toIndex, java.util.Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex, cmp);
  }

  /**
   * The generator receives only the index, as in the parallel variants, but runs on the calling
   * thread in index order. With generator i -> i * i on an int[3], the result is {0,1,4}.
   */
  public static void static$$java__util__Arrays$$setAll(double[] a, IntToDoubleFunction generator) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.setAll(a, generator);
  }

  public static void static$$java__util__Arrays$$setAll(int[] a, IntUnaryOperator generator) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.setAll(a, generator);
  }

  public static void static$$java__util__Arrays$$setAll(long[] a, IntToLongFunction generator) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.setAll(a, generator);
  }

  public static <T> void static$$java__util__Arrays$$setAll(T[] a, IntFunction<? extends T> generator) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.setAll(a, generator);
  }

  public static void static$$java__util__Arrays$$sort(byte[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(char[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(double[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(float[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(int[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(long[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(short[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  /**
   * With Object listed first, the bound erases to Object, so the parameter is Object[], the same
   * type as Arrays.sort(Object[]). Removing Object from the bound would change the erased
   * parameter to Comparable[].
   */
  public static <T extends Object & Comparable<T>> void static$$java__util__Arrays$$sort(T[] a) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static <T> void static$$java__util__Arrays$$sort(T[] a, java.util.Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, cmp);
  }

  public static void static$$java__util__Arrays$$sort(byte[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(char[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(double[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(float[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(int[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(long[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(short[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * The delegate throws if fromIndex is greater than toIndex or either index is out of bounds. The
   * write has already been recorded by then.
   */
  public static <T extends Object & Comparable<T>> void static$$java__util__Arrays$$sort(T[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static <T> void static$$java__util__Arrays$$sort(T[] a, int fromIndex, int toIndex, java.util.Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex, cmp);
  }

  /**
   * The read is recorded when the spliterator is created. Elements are read later, when it is
   * traversed, so the record comes before the actual reads and stays even if the spliterator is
   * never used. Writes made between creation and traversal show up in the traversal.
   */
  public static Spliterator.OfDouble static$$java__util__Arrays$$spliterator(double[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a);
  }

  public static Spliterator.OfDouble static$$java__util__Arrays$$spliterator(double[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a, fromIndex, toIndex);
  }

  public static Spliterator.OfInt static$$java__util__Arrays$$spliterator(int[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a);
  }

  public static Spliterator.OfInt static$$java__util__Arrays$$spliterator(int[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a, fromIndex, toIndex);
  }

  public static Spliterator.OfLong static$$java__util__Arrays$$spliterator(long[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a);
  }

  public static Spliterator.OfLong static$$java__util__Arrays$$spliterator(long[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a, fromIndex, toIndex);
  }

  public static <T> Spliterator<T> static$$java__util__Arrays$$spliterator(T[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a);
  }

  public static <T> Spliterator<T> static$$java__util__Arrays$$spliterator(T[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a, fromIndex, toIndex);
  }

  /**
   * As with the spliterators, the read is recorded when the stream is built. Elements are only
   * read when a terminal operation runs.
   */
  public static DoubleStream static$$java__util__Arrays$$stream(double[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.stream(a);
  }

  /**
   * endExclusive is not included. On {1.0,2.0,3.0,4.0}, startInclusive 1 and endExclusive 3 give
   * 2.0 and 3.0, yet the read is recorded for the whole array.
   */
  public static DoubleStream static$$java__util__Arrays$$stream(double[] a, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.stream(a, startInclusive, endExclusive);
  }

  public static IntStream static$$java__util__Arrays$$stream(int[] a) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.stream(a);
  }

  public static IntStream static$$java__util__Arrays$$stream(int[] a, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.stream(a, startInclusive, endExclusive);
  }

}
