package com.zalviren.cover.commons.functional;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public final class Suppliers {

  /**
   * Returns a memoized supplier that delegates to the given
   * supplier. The memoized supplier cannot reasonably be
   * unwrapped back to the original supplier or otherwise
   * inspected for its wrapped object.
   *
   * @param delegate The delegate used to resolve each value the supplier
   *                 produces.
   * @param <T>      The type that the returned supplier returns.
   * @return Returns a memoizing supplier that delegates to the given
   * supplier.
   */
  public static <T> MemoizedSupplier<T> memoize(Supplier<T> delegate) {
    return new MemoizedSupplier<>(delegate);
  }

  public static final class MemoizedSupplier<T> implements Supplier<T> {
    private final Supplier<T> delegate;
    private final AtomicReference<CompletableFuture<T>> futureRef;

    public MemoizedSupplier(Supplier<T> delegate) {
      this.futureRef = new AtomicReference<>(null);
      this.delegate = delegate;
    }

    @Override
    public final T get() {
      CompletableFuture<T> f = new CompletableFuture<>();
      if (futureRef.compareAndSet(null, f)) {
        T result;
        try {
          result = delegate.get();
        } catch (Exception e) {
          futureRef.compareAndSet(f, null);
          f.completeExceptionally(e);
          throw e;
        }
        f.complete(result);
        return result;
      } else {
        try {
          return futureRef.get().get();
        } catch (InterruptedException | ExecutionException e) {
          throw new AssertionError("Failed to get value from delegated supplier", e);
        }
      }

    }
  }

  public static final class CloseableSupplier<T> implements AutoCloseable, Supplier<T> {

    private final Supplier<T> supplier;
    private final Runnable closeAction;

    public CloseableSupplier(Supplier<T> supplier, Runnable closeAction) {
      this.supplier = supplier;
      this.closeAction = closeAction;
    }

    @Override
    public final T get() {
      return supplier.get();
    }

    @Override
    public final void close() {
      closeAction.run();
    }
  }
}
