/*
 * Base for a one-pass source of AnalysisResult values that callers pull one at a time through
 * nextResult and close after use.
 */
package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.functional.Holder;
import com.zalviren.cover.sandbox.execution.ExecutionContext;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public abstract class AnalysisResultSpliterator
        implements AutoCloseable, Spliterator<AnalysisResult> {
    @Override
    public Spliterator<AnalysisResult> trySplit() {
        // Returning null means the spliterator never splits, so a stream over it stays sequential.
        return null;
    }

    @Override
    public abstract boolean tryAdvance(final Consumer<? super AnalysisResult> action);

    public abstract Spliterator createSpliterator(
            final Map disabledSanitizersMap,
            @Nullable final Path testDestinationRoot,
            final ExecutionContext context);

    @Override
    public int characteristics() {
        return Spliterator.DISTINCT | Spliterator.NONNULL | Spliterator.IMMUTABLE;
    }

    @Override
    public long estimateSize() {
        // A fixed estimate of one, whatever number of results is still to come.
        return 1;
    }

    public final Optional<AnalysisResult> nextResult() {
        // The Holder acts as the consumer and keeps the value tryAdvance hands it; Optional.of
        // needs that value to be non-null, matching NONNULL.
        final Holder<AnalysisResult> consumer = new Holder<>();
        boolean advanced = tryAdvance(consumer);
        return advanced ? Optional.of(consumer.getValue()) : Optional.empty();
    }

    /* Override from AutoCloseable to avoid throwing checked exception */
    @Override
    public abstract void close();

    public void runInContext(final Runnable runnable) {
        runnable.run();
    }
}
