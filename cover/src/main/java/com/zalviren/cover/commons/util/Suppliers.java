package com.zalviren.cover.commons.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * A holder for suppliers and related decorators.
 */
public final class Suppliers {
  /**
   * A decorator for suppliers which provides memoization of results in a thread-safe manner.
   *
   * <p>Note that if the delegate's get method throws an exception, that exception will be
   * propagated to the caller, but no result will be memoized. This allows retry behaviour on
   * failure, if desired.
   */
  public static final class MemoizingSupplier<T> implements Supplier<T> {
    private final Supplier<T> supplier;
    private final AtomicReference<CompletableFuture<T>> future;

    public MemoizingSupplier(final Supplier<T> supplier) {
      this.supplier = supplier;
      this.future = new AtomicReference<>(null);
    }

    @Override
    public final T get() {
      CompletableFuture<T> mine = new CompletableFuture<T>();
      if (future.compareAndSet(null, mine)) {
        final T t;
        try {
          t = supplier.get();
        } catch (Throwable problem) {
          future.compareAndSet(mine, null);
          mine.completeExceptionally(problem);
          throw problem;
        }
        mine.complete(t);
        return t;
      } else {
        try {
          return future.get().get();
        } catch (InterruptedException | ExecutionException e) {
          throw new AssertionError("Failed to get value from delegated supplier", e);
        }
      }

    }
  }

  /** Given a supplier, return one which wraps it and memoizes the provided value. */
  public static <T> MemoizingSupplier<T> memoize(final Supplier<T> supplier) {
    return new MemoizingSupplier<>(supplier);
  }
}
