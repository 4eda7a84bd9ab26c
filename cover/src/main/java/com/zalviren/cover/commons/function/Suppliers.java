package com.zalviren.cover.commons.function;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Utilities for constructing and manipulating {@link Supplier}s.
 */
@SuppressWarnings("checkstyle:MissingJavadocType")
public class Suppliers {

  private Suppliers() {}

  /**
   * Memoizing supplier wraps another supplier, only evaluating the wrapped supplier once.
   *
   * @param <T>  The type of the {@link Supplier}
   */
  public static class MemoizingSupplier<T> implements Supplier<T> {

    private final Supplier<T> delegate;

    // Starts as null, then goes through two states in response to `.get()` calls:
    // 1 - mid delegation (non-null incomplete future)
    // 2 - delegation complete (completed future, contains value or exception).
    private final AtomicReference<CompletableFuture<T>> reference;

    public MemoizingSupplier(Supplier<T> delegate) {
      this.delegate = delegate;
      reference = new AtomicReference<>(null);
    }

    @Override
    public T get() {
      // A new future is built on every call but is published only if none is stored yet.
      final CompletableFuture<T> future = new CompletableFuture<>();
      // Only the thread that wins this swap runs the delegate. Others block on its future until it
      // completes.
      if (reference.compareAndSet(null, future)) {
        // This Thread set the reference, so it is responsible for setting its real value
        final T computedValue;
        try {
          computedValue = delegate.get();
        } catch (Throwable e) {
          // Clear the failed future so that another call can try again
          reference.compareAndSet(future, null);
          // Fail the future with the error to make sure it doesn't remain incomplete and cause any
          // hanging
          future.completeExceptionally(e);
          // Only unchecked exceptions reach here, since Supplier.get declares none, so rethrowing
          // needs no wrapping.
          throw e;
        }
        // Complete the future safely so that it can be used by the rest of the program
        future.complete(computedValue);
        return computedValue;
      } else {
        // Waiters on a failed run get an AssertionError wrapping the failure, while the running
        // thread gets the original exception.
        try {
          // Wait for the stored future and load the actual value, trying again if it was cleared
          final CompletableFuture<T> stored = reference.get();
          if (stored == null) {
            return get();
          }
          return stored.get();
        } catch (InterruptedException | ExecutionException e) {
          throw new AssertionError("Failed to get value from delegated supplier", e);
        }
      }
    }
  }

  /**
   * Wrap a {@link Supplier} to make sure it is only ever called once.
   *
   * @param <T>       the type of the {@link Supplier}
   * @param delegate  the Supplier to wrap.
   *
   * @return the memoized Supplier.
   */
  public static <T> MemoizingSupplier<T> memoize(Supplier<T> delegate) {
    return new MemoizingSupplier<>(delegate);
  }

  /**
   * An {@link AutoCloseable} {@link Supplier}.
   *
   * <p>Allows providing explicit methods for usage and cleanup.
   */
  public static class AutoCloseableSupplier<T> implements Supplier<T>, AutoCloseable {

    /**
     * Neither call is guarded: get() runs onGet every time, and each close() runs onClose again.
     */
    private final Supplier<T> onGet;
    private final Runnable onClose;

    /**
     * Construct a supplier by supplying the internals separately.
     */
    public AutoCloseableSupplier(Supplier<T> onGet, Runnable onClose) {
      this.onGet = onGet;
      this.onClose = onClose;
    }

    @Override
    public T get() {
      return onGet.get();
    }

    @Override
    public void close() {
      onClose.run();
    }
  }
}
