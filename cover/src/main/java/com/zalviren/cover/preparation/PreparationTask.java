/*
 * Registers a listener with a generation context as the preparing phase of a run, doing the
 * registration on the supplied executor while the calling thread waits for it to finish;
 * cancelling hands the context to CancelHelper.
 */
package com.zalviren.cover.preparation;

import com.zalviren.cover.cancellation.CancelHelper;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.commons.cancellation.ICancellable;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.generation.CompositeListener;
import com.zalviren.cover.generation.GenerationContext;
import com.zalviren.cover.generation.GenerationListener;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.message.environment.CompilationMessage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;

public class PreparationTask implements ICancellable {
  private final ExecutorService executor;
  private final GenerationContext compiler;
  private final GenerationListener context;
  private static final Logger logger = LoggerFactory.getLogger(PreparationTask.class);

  /**
   * PreparationTask constructor.
   *
   * @param executor the executor on which the preparation runs.
   * @param compiler the generation context that the listener is registered with.
   * @param context the listener registered with the generation context.
   */
  public PreparationTask(
      ThreadPoolExecutor executor,
      GenerationContext compiler,
      CompositeListener context) {
    // The constructor takes the concrete ThreadPoolExecutor and CompositeListener types but stores
    // them only through their wider interfaces.
    this.executor = executor;
    this.compiler = compiler;
    this.context = context;
  }

  @Cancellable
  public final void run() throws BaseException {
    // The phase is set before the try block, so the tracker already reports the preparing phase
    // even when registration then fails.
    PhaseTracker.setPhase(Phase.PREPARING_PHASE);
    try {
      // runAsync runs addListener on the executor, and join blocks until it completes. A failure
      // inside the task comes out of join as an unchecked CompletionException.
      CompletableFuture.runAsync(() -> compiler.addListener(context), this.executor).join();
    } catch (Exception e) {
      // Any exception, including the executor rejecting the task, is replaced by a BaseException
      // holding a new CompilationMessage; the caught exception is not passed on.
      throw new BaseException(new CompilationMessage());
    }
  }

  @Override
  public void cancel() {
    // Cancellation is sent to the generation context rather than to the executor.
    CancelHelper.cancelAll(compiler);
  }
}
