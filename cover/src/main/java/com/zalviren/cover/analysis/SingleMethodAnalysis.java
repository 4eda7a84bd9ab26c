/*
 * Records whether analysis of one MethodGroup terminated, with an optional message.
 */
package com.zalviren.cover.analysis;

import com.zalviren.cover.analysis.engine.AnalysisOutput;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

public final class SingleMethodAnalysis implements AnalysisOutput {
    public final MethodGroup method;
    public final boolean terminated;
    public final boolean hasNoMessage;
    public final Optional<BaseMessage> message;

    public SingleMethodAnalysis(final MethodGroup method, final boolean terminated) {
        this.method = method;
        this.terminated = terminated;
        this.message = Optional.empty();
        this.hasNoMessage = true;
    }

    public SingleMethodAnalysis(
            final MethodGroup method,
            final boolean terminated,
            final Optional<BaseMessage> message) {
        // hasNoMessage reflects which constructor ran, not the message content: passing
        // Optional.empty() here still sets it false, while the two-argument constructor sets it
        // true.
        this.hasNoMessage = false;
        this.method = method;
        this.terminated = terminated;
        this.message = message;
    }
}
