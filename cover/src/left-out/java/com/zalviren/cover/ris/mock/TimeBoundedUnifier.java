package com.zalviren.cover.ris.mock;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.NonDeterministicMethodMessage;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.spring.context.SpringContext;
import com.zalviren.tir.Unifier;

import java.time.Duration;

import javax.annotation.Nullable;

/**
 * Knows how to unify a TIR graphs obeying a time boundary.
 *
 */
public final class TimeBoundedUnifier
        extends PipelineStage {
    private final Configuration configuration;
    private final Duration timeout;
    @Nullable
    private final SpringContext context;

    /**
     * Constructor.
     *
     * @param configurationArg The configuration for getting the message
     *                         formatter.
     * @param timeoutArg       The amount of time allowed for unifying.
     * @param contextArg       The Spring Context.
     */
    public TimeBoundedUnifier(
            final Configuration configurationArg,
            final Duration timeoutArg,
            @Nullable final SpringContext contextArg) {
        // The cap below compares whole milliseconds. For example, 3 s is kept, 8 s becomes 5 s,
        // and a value that truncates to exactly 5000 ms is kept unchanged.
        this.configuration = configurationArg;
        // The timeout is capped at five seconds.
        this.timeout = timeoutArg.toMillis() <= 5000
                ? timeoutArg
                : Duration.ofSeconds(5);
        this.context = contextArg;
    }

    @Override
    public final void execute(final TestDocument document) {
        final Unifier unifier = new Unifier(
                document.tir,
                this.timeout,
                true,
                true,
                this.context,
                this.configuration.getMessageFormatter());

        // document.tir is only replaced when unify returns. Any exception leaves the old graph in
        // place and is rethrown as a BaseException carrying a NonDeterministicMethodMessage.
        try {
            document.tir = unifier.unify();
        } catch (final Exception exception) {
            throw new BaseException(new NonDeterministicMethodMessage(
                    exception));
        }
    }
}
