/*
 * Records JaCoCo coverage for one test run and hands it to a callback. open creates a
 * CoverageSession, which clears the loader's runtime data and starts the runtime. Closing the
 * session stops the runtime, collects the probe data into a new ExecutionDataStore, and passes it
 * to the consumer wrapped in a CoverageCollector. So the session must be opened before the code
 * runs and closed after it, as the try-with-resources scopes in the runners do.
 */
package com.zalviren.cover.runner;

import java.util.function.Consumer;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.ExecutionDataStore;
import org.jacoco.core.data.SessionInfoStore;
import org.jacoco.core.runtime.IRuntime;
import org.jacoco.core.runtime.RuntimeData;

import com.zalviren.cover.commons.util.Releasable;
import com.zalviren.cover.instrument.classloading.CoverageClassLoader;

/*
Jacoco coverage data collected during a test run.
 */
public final class CoverageCollector {

  /**
   * Snapshot taken when the session closed; it is not changed afterwards.
   */
  private final ExecutionDataStore executionData;

  private CoverageCollector(ExecutionDataStore executionData) {
    this.executionData = executionData;
  }

  /**
   * Open a coverage collection session.
   */
  public static CoverageSession open(CoverageClassLoader fac, Consumer<CoverageCollector> consumer) {
    // Recording starts at once, inside the session constructor. The consumer is called only on
    // close.
    return new CoverageSession(fac, consumer);
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    // Joins every entry's toString, each followed by "; ", so a non-empty result always ends with
    // that separator.
    executionData.accept(data -> builder.append(data.toString()).append("; "));
    return builder.toString();
  }

  private static String nameOf(ExecutionData data) {
    return data.getName();
  }

  /*
  Session object that collects coverage when closed.
   */
  public static final class CoverageSession implements Releasable {

    private final IRuntime runtime;
    private final Consumer<CoverageCollector> listener;
    private final RuntimeData data;

    public CoverageSession(CoverageClassLoader fac, Consumer<CoverageCollector> consumer) {
      this.runtime = fac.getRuntime();
      this.listener = consumer;
      this.data = fac.getRuntimeData();
      // Clears probes left by earlier runs, so the collected data covers only this session.
      this.data.reset();
      this.runtime.startup(data);
    }

    @Override
    public final void close() {
      // The runtime is stopped before collecting, so no probes are recorded during or after the
      // snapshot.
      runtime.shutdown();
      ExecutionDataStore executionDataStores = new ExecutionDataStore();
      SessionInfoStore sessionInfoStore = new SessionInfoStore();
      // The false flag leaves the runtime data as it is. The next session's constructor does the
      // reset instead. Session info is gathered but not passed on.
      data.collect(executionDataStores, sessionInfoStore, false);
      // Each close builds a new collector over a fresh store, so consumers never share data.
      listener.accept(new CoverageCollector(executionDataStores));
    }
  }
}
