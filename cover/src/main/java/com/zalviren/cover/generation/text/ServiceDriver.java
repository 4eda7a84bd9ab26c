/*
 * Defines the single operation that runs a generation session for a list of methods against an
 * analysis backend, with progress reporting, cancellation and an analyzer service holder.
 */
package com.zalviren.cover.generation.text;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.generation.CompositeListener;
import com.zalviren.cover.generation.SessionContext;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.analysis.AnalysisBackend;

import java.util.List;
import java.util.function.Supplier;

@FunctionalInterface
public interface ServiceDriver {

    /**
     * PerNClassesServiceDriver implements this by analysing one class at a time with the holder's
     * service.
     */
    void run(
            SessionContext config,
            AnalysisBackend analysis,
            List<MethodIdentifier> methodIds,
            CompositeListener progress,
            Supplier<Boolean> cancelled,
            LogFiles runLogger,
            AnalyzerServiceHolder serviceHolder);
}
