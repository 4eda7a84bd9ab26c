package com.zalviren.cover.agent.readwrite;

/**
 * Static wrapper methods for atomic types that record a read or write on the wrapped object
 * before delegating to it.
 */
public final class RuntimeWrappers {

  //java.util.concurrent.atomic

  public static int atomicinteger$getAndSet(java.util.concurrent.atomic.AtomicInteger that, int x) {
      // The write is recorded before delegating, so it is logged even if the delegate then throws.
      // Every wrapper in this class follows that order. The recording is made against the atomic
      // holder itself, not against the value it holds.
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(x);
  }

  /**
   * The updater function may be applied more than once under contention, but the write is recorded
   * exactly once per call because recording happens outside it.
   */
  public static int atomicinteger$getAndUpdate(java.util.concurrent.atomic.AtomicInteger that, java.util.function.IntUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(x);
  }

  /**
   * Wraps on overflow. When the value is Integer.MAX_VALUE, this stores and returns
   * Integer.MIN_VALUE.
   */
  public static int atomicinteger$incrementAndGet(java.util.concurrent.atomic.AtomicInteger that) {
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet();
  }

  public static int atomicinteger$intValue(java.util.concurrent.atomic.AtomicInteger that) {
      Runtime.recordVirtualRead(that);
      return that.intValue();
  }

  /**
   * lazySet is recorded as an ordinary write even though its visibility to other threads is weaker
   * than set.
   */
  public static void atomicinteger$lazySet(java.util.concurrent.atomic.AtomicInteger that,int x) {
      Runtime.recordVirtualWrite(that);
      that.lazySet(x);
  }

  /**
   * Widening to long is exact. For example, -1 reads as -1L.
   */
  public static long atomicinteger$longValue(java.util.concurrent.atomic.AtomicInteger that) {
      Runtime.recordVirtualRead(that);
      return that.longValue();
  }

  public static void atomicinteger$set(java.util.concurrent.atomic.AtomicInteger that,int x) {
      Runtime.recordVirtualWrite(that);
      that.set(x);
  }

  /**
   * toString reads the current value, so it is recorded as a read like intValue.
   */
  public static String atomicinteger$toString(java.util.concurrent.atomic.AtomicInteger that) {
      Runtime.recordVirtualRead(that);
      return that.toString();
  }

  public static int atomicinteger$updateAndGet(java.util.concurrent.atomic.AtomicInteger that, java.util.function.IntUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(x);
  }

  /**
   * weakCompareAndSet may fail spuriously and leave the value untouched, but a write is still
   * recorded for every call.
   */
  public static boolean atomicinteger$weakCompareAndSet(java.util.concurrent.atomic.AtomicInteger that, int oldVal, int newVal) {
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(oldVal, newVal);
  }

  /**
   * Narrowing to short keeps the low 16 bits. For example, 65537 reads as 1 and 40000 reads as
   * -25536.
   */
  public static short atomicinteger$shortValue(java.util.concurrent.atomic.AtomicInteger that) {
      Runtime.recordVirtualRead(that);
      return that.shortValue();
  }

  /**
   * Narrowing to byte keeps the low 8 bits. For example, 300 reads as 44.
   */
  public static byte atomicinteger$byteValue(java.util.concurrent.atomic.AtomicInteger that) {
      Runtime.recordVirtualRead(that);
      return that.byteValue();
  }

  /**
   * The operator receives the current value first and x second. For example, current 5, x 3 and op
   * Math::max store and return 5.
   */
  public static long atomiclong$accumulateAndGet(java.util.concurrent.atomic.AtomicLong that, long x, java.util.function.LongBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(x, op);
  }

  public static long atomiclong$addAndGet(java.util.concurrent.atomic.AtomicLong that, long x) {
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(x);
  }

  /**
   * Recorded as a write even when the comparison fails, the call returns false and nothing
   * changes. Callers of the log cannot tell a failed swap from a successful one.
   */
  public static boolean atomiclong$compareAndSet(java.util.concurrent.atomic.AtomicLong that, long oldVal, long newVal) {
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(oldVal, newVal);
  }

  /**
   * Wraps on underflow. When the value is Long.MIN_VALUE, this stores and returns Long.MAX_VALUE.
   */
  public static long atomiclong$decrementAndGet(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet();
  }

  /**
   * Conversion to double can lose precision above 2^53. For example, 9007199254740993L reads as
   * 9007199254740992.0.
   */
  public static double atomiclong$doubleValue(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualRead(that);
      return that.doubleValue();
  }

  /**
   * Conversion to float can lose precision above 2^24. For example, 16777217L reads as
   * 16777216.0f.
   */
  public static float atomiclong$floatValue(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualRead(that);
      return that.floatValue();
  }

  public static long atomiclong$get(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualRead(that);
      return that.get();
  }

  /**
   * Returns the value before the update. For example, current 5, x 3 and op Long::sum store 8 and
   * return 5.
   */
  public static long atomiclong$getAndAccumulate(java.util.concurrent.atomic.AtomicLong that, long x, java.util.function.LongBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(x, op);
  }

  /**
   * Returns the previous value. For example, current 5 with x 3 stores 8 and returns 5.
   */
  public static long atomiclong$getAndAdd(java.util.concurrent.atomic.AtomicLong that, long x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(x);
  }

  public static long atomiclong$getAndDecrement(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement();
  }

  /**
   * Returns the value before incrementing. For example, 7 becomes 8 and the call returns 7.
   */
  public static long atomiclong$getAndIncrement(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement();
  }

  public static long atomiclong$getAndSet(java.util.concurrent.atomic.AtomicLong that, long x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(x);
  }

  public static long atomiclong$getAndUpdate(java.util.concurrent.atomic.AtomicLong that, java.util.function.LongUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(x);
  }

  public static long atomiclong$incrementAndGet(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet();
  }

  /**
   * Narrowing conversion keeps the low 32 bits. For example, 4294967297L reads as 1.
   */
  public static int atomiclong$intValue(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualRead(that);
      return that.intValue();
  }

  public static void atomiclong$lazySet(java.util.concurrent.atomic.AtomicLong that,long x) {
      Runtime.recordVirtualWrite(that);
      that.lazySet(x);
  }

  /**
   * No conversion is involved, so this returns the same value as atomiclong$get and is recorded as
   * a read the same way.
   */
  public static long atomiclong$longValue(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualRead(that);
      return that.longValue();
  }

  public static void atomiclong$set(java.util.concurrent.atomic.AtomicLong that,long x) {
      Runtime.recordVirtualWrite(that);
      that.set(x);
  }

  public static String atomiclong$toString(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualRead(that);
      return that.toString();
  }

  public static long atomiclong$updateAndGet(java.util.concurrent.atomic.AtomicLong that, java.util.function.LongUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(x);
  }

  public static boolean atomiclong$weakCompareAndSet(java.util.concurrent.atomic.AtomicLong that, long oldVal, long newVal) {
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(oldVal, newVal);
  }

  /**
   * Narrowing to short keeps the low 16 bits of the long. For example, 65537L reads as 1.
   */
  public static short atomiclong$shortValue(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualRead(that);
      return that.shortValue();
  }

  /**
   * Narrowing to byte keeps the low 8 bits of the long. For example, 256L reads as 0.
   */
  public static byte atomiclong$byteValue(java.util.concurrent.atomic.AtomicLong that) {
      Runtime.recordVirtualRead(that);
      return that.byteValue();
  }

  /**
   * Array wrappers record against the whole array, not per index, so writes to index 0 and index 5
   * land on the same object. An out-of-range idx throws IndexOutOfBoundsException from the
   * delegate after the write is already recorded.
   */
  public static int atomicintegerarray$accumulateAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x, java.util.function.IntBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(idx, x, op);
  }

  public static int atomicintegerarray$addAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x) {
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(idx, x);
  }

  public static boolean atomicintegerarray$compareAndSet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int oldVal, int newVal) {
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(idx, oldVal, newVal);
  }

  public static int atomicintegerarray$decrementAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet(idx);
  }

  public static int atomicintegerarray$get(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      Runtime.recordVirtualRead(that);
      return that.get(idx);
  }

  public static int atomicintegerarray$getAndAccumulate(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x, java.util.function.IntBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(idx, x, op);
  }

  public static int atomicintegerarray$getAndAdd(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(idx, x);
  }

  public static int atomicintegerarray$getAndDecrement(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement(idx);
  }

  public static int atomicintegerarray$getAndIncrement(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement(idx);
  }

  public static int atomicintegerarray$getAndSet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(idx, x);
  }

  /**
   * The unary function sees the current element at idx and may be retried under contention. The
   * previous element value is returned.
   */
  public static int atomicintegerarray$getAndUpdate(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, java.util.function.IntUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(idx, x);
  }

  public static int atomicintegerarray$incrementAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet(idx);
  }

  /**
   * Records nothing. The length of an AtomicIntegerArray is fixed at construction, so this call
   * observes no element state.
   */
  public static int atomicintegerarray$length(java.util.concurrent.atomic.AtomicIntegerArray that) {
      return that.length();
  }

  public static void atomicintegerarray$lazySet(java.util.concurrent.atomic.AtomicIntegerArray that,int idx, int x) {
      Runtime.recordVirtualWrite(that);
      that.lazySet(idx, x);
  }

  public static void atomicintegerarray$set(java.util.concurrent.atomic.AtomicIntegerArray that,int idx, int x) {
      Runtime.recordVirtualWrite(that);
      that.set(idx, x);
  }

  /**
   * toString reads every element, and the read is recorded once against the whole array.
   */
  public static String atomicintegerarray$toString(java.util.concurrent.atomic.AtomicIntegerArray that) {
      Runtime.recordVirtualRead(that);
      return that.toString();
  }

  /**
   * Returns the element value after the function has been applied. For example, element 4 with x
   * -> x * 2 stores and returns 8.
   */
  public static int atomicintegerarray$updateAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, java.util.function.IntUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(idx, x);
  }

  public static boolean atomicintegerarray$weakCompareAndSet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int oldVal, int newVal) {
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(idx, oldVal, newVal);
  }

  public static long atomiclongarray$accumulateAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x, java.util.function.LongBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(idx, x, op);
  }

  public static long atomiclongarray$addAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x) {
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(idx, x);
  }

  /**
   * A failed comparison at idx still leaves a recorded write on the array.
   */
  public static boolean atomiclongarray$compareAndSet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long oldVal, long newVal) {
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(idx, oldVal, newVal);
  }

  public static long atomiclongarray$decrementAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet(idx);
  }

  public static long atomiclongarray$get(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      Runtime.recordVirtualRead(that);
      return that.get(idx);
  }

  public static long atomiclongarray$getAndAccumulate(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x, java.util.function.LongBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(idx, x, op);
  }

  public static long atomiclongarray$getAndAdd(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(idx, x);
  }

  /**
   * Returns the element before decrementing. For example, element 0 becomes -1 and the call
   * returns 0.
   */
  public static long atomiclongarray$getAndDecrement(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement(idx);
  }

  public static long atomiclongarray$getAndIncrement(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement(idx);
  }

  public static long atomiclongarray$getAndSet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(idx, x);
  }

  public static long atomiclongarray$getAndUpdate(java.util.concurrent.atomic.AtomicLongArray that, int idx, java.util.function.LongUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(idx, x);
  }

  public static long atomiclongarray$incrementAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet(idx);
  }

  public static void atomiclongarray$lazySet(java.util.concurrent.atomic.AtomicLongArray that,int idx, long x) {
      Runtime.recordVirtualWrite(that);
      that.lazySet(idx, x);
  }

  /**
   * Records nothing. An AtomicLongArray's length is fixed at construction, so this call observes
   * no element value.
   */
  public static int atomiclongarray$length(java.util.concurrent.atomic.AtomicLongArray that) {
      return that.length();
  }

  public static void atomiclongarray$set(java.util.concurrent.atomic.AtomicLongArray that,int idx, long x) {
      Runtime.recordVirtualWrite(that);
      that.set(idx, x);
  }

  public static String atomiclongarray$toString(java.util.concurrent.atomic.AtomicLongArray that) {
      Runtime.recordVirtualRead(that);
      return that.toString();
  }

  public static long atomiclongarray$updateAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx, java.util.function.LongUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(idx, x);
  }

  public static boolean atomiclongarray$weakCompareAndSet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long oldVal, long newVal) {
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(idx, oldVal, newVal);
  }

  /**
   * Field-updater wrappers record against the updater, not against the target object passed as
   * idx. Two different targets updated through one updater therefore appear as writes to the same
   * object.
   */
  public static <T> int atomicintegerfieldupdater$accumulateAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, int x, java.util.function.IntBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(idx, x, op);
  }

  public static <T> int atomicintegerfieldupdater$addAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, int x) {
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(idx, x);
  }

  public static <T> boolean atomicintegerfieldupdater$compareAndSet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, int oldVal, int newVal) {
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(idx, oldVal, newVal);
  }

  public static <T> int atomicintegerfieldupdater$decrementAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet(idx);
  }

  /**
   * The read is logged against the updater, not against the object whose field is read.
   */
  public static <T> int atomicintegerfieldupdater$get(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualRead(that);
      return that.get(idx);
  }

  public static <T> int atomicintegerfieldupdater$getAndAccumulate(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, int x, java.util.function.IntBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(idx, x, op);
  }

  public static <T> int atomicintegerfieldupdater$getAndAdd(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, int x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(idx, x);
  }

  public static <T> int atomicintegerfieldupdater$getAndDecrement(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement(idx);
  }

  public static <T> int atomicintegerfieldupdater$getAndIncrement(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement(idx);
  }

  public static <T> int atomicintegerfieldupdater$getAndSet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, int x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(idx, x);
  }

  public static <T> int atomicintegerfieldupdater$getAndUpdate(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, java.util.function.IntUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(idx, x);
  }

  public static <T> int atomicintegerfieldupdater$incrementAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet(idx);
  }

  public static <T> void atomicintegerfieldupdater$lazySet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that,T idx, int x) {
      Runtime.recordVirtualWrite(that);
      that.lazySet(idx, x);
  }

  public static <T> void atomicintegerfieldupdater$set(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that,T idx, int x) {
      Runtime.recordVirtualWrite(that);
      that.set(idx, x);
  }

  /**
   * Records a write against the updater, exactly like atomicintegerfieldupdater$set.
   */
  public static <T> void set(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, int x) {
      Runtime.recordVirtualWrite(that);
      that.set(idx, x);
  }

  public static <T> int atomicintegerfieldupdater$updateAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, java.util.function.IntUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(idx, x);
  }

  public static <T> boolean atomicintegerfieldupdater$weakCompareAndSet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T idx, int oldVal, int newVal) {
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(idx, oldVal, newVal);
  }

  public static <T> long atomiclongfieldupdater$accumulateAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx, long x, java.util.function.LongBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(idx, x, op);
  }

  public static <T> long atomiclongfieldupdater$addAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx, long x) {
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(idx, x);
  }

  /**
   * A failed comparison on the target's field still leaves a recorded write on the updater.
   */
  public static <T> boolean atomiclongfieldupdater$compareAndSet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx, long oldVal, long newVal) {
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(idx, oldVal, newVal);
  }

  public static <T> long atomiclongfieldupdater$decrementAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet(idx);
  }

  public static <T> long atomiclongfieldupdater$get(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualRead(that);
      return that.get(idx);
  }

  public static <T> long atomiclongfieldupdater$getAndAccumulate(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx, long x, java.util.function.LongBinaryOperator op) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(idx, x, op);
  }

  public static <T> long atomiclongfieldupdater$getAndAdd(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx, long x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(idx, x);
  }

  public static <T> long atomiclongfieldupdater$getAndDecrement(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement(idx);
  }

  public static <T> long atomiclongfieldupdater$getAndIncrement(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement(idx);
  }

  public static <T> long atomiclongfieldupdater$getAndSet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx, long x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(idx, x);
  }

  public static <T> long atomiclongfieldupdater$getAndUpdate(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx, java.util.function.LongUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(idx, x);
  }

  public static <T> long atomiclongfieldupdater$incrementAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx) {
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet(idx);
  }

  public static <T> void atomiclongfieldupdater$lazySet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that,T idx, long x) {
      Runtime.recordVirtualWrite(that);
      that.lazySet(idx, x);
  }

  public static <T> void atomiclongfieldupdater$set(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that,T idx, long x) {
      Runtime.recordVirtualWrite(that);
      that.set(idx, x);
  }

  /**
   * Returns the field value after the function, and the write is recorded against the updater
   * only.
   */
  public static <T> long atomiclongfieldupdater$updateAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx, java.util.function.LongUnaryOperator x) {
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(idx, x);
  }

  public static <T> boolean atomiclongfieldupdater$weakCompareAndSet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T idx, long oldVal, long newVal) {
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(idx, oldVal, newVal);
  }

  /**
   * The operator gets the current reference first and val second. It may run more than once under
   * contention, while only one write is recorded.
   */
  public static <T> T atomicreference$accumulateAndGet(java.util.concurrent.atomic.AtomicReference<T> that, T val, java.util.function.BinaryOperator<T> f) {
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(val, f);
  }

  /**
   * AtomicReference.compareAndSet compares the expected value by identity (==), not equals. A
   * write is recorded whether or not the swap succeeds.
   */
  public static <T> boolean atomicreference$compareAndSet(java.util.concurrent.atomic.AtomicReference<T> that, T val, T newVal) {
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(val, newVal);
  }
}
