package com.zalviren.cover.verify;

import java.util.function.Supplier;

/** Factory that lazily produces an {@link IsolatedTestRunner} on demand */
public final class LazyTestRunner implements AutoCloseable {

  private final Supplier<IsolatedTestRunner> runnerSupplier;
  private IsolatedTestRunner runner = null;

  public LazyTestRunner(final Supplier<IsolatedTestRunner> runnerSupplier) {
    this.runnerSupplier = runnerSupplier;
  }

  /**
   * Produces the test runner on demand
   *
   * @return The test runner
   */
  public final IsolatedTestRunner getRunner() {
    // The supplier is called on the first request only; later calls return the same runner.
    if (this.runner == null) {
      this.runner = this.runnerSupplier.get();
    }
    return this.runner;
  }

  @Override
  public final void close() throws Exception {
    // Closes only a runner that was created; close never calls the supplier.
    if (this.runner != null) {
      runner.close();
    }
  }
}
