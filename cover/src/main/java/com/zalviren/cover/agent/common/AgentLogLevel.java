package com.zalviren.cover.agent.common;

/**
 * Classification of log levels used for Agent specific logging, values represent decreasing levels
 * of verbosity and in-turn cumulative with the assumption of {@link #NONE} being the default.
 */
public enum AgentLogLevel {
    /**
     * Order matters: maybeRaiseTo treats a lower ordinal as more verbose, so constants must stay
     * listed from most to least verbose.
     */
    TRACE(true, true), DEBUG(false, true), NONE(false, false);

    public final boolean outputTraceLogging;
    public final boolean outputDebugLogging;

    AgentLogLevel(boolean outputTraceLogging, boolean outputDebugLogging) {
        this.outputTraceLogging = outputTraceLogging;
        this.outputDebugLogging = outputDebugLogging;
    }

    /**
     * The callers want to log at this level, but we have something more verbose already set. Use
     * the more verbose level so the required logs are displayed.
     *
     * @param verbosity The log level passed from the agent properties.
     * @return An instance that is either `this` or the `parameter` that has more "extreme" verbosity.
     */
    public AgentLogLevel maybeRaiseTo(AgentLogLevel verbosity) {
        // DEBUG.maybeRaiseTo(TRACE) gives TRACE (min(1, 0) = 0), while TRACE.maybeRaiseTo(NONE)
        // stays TRACE.
        return AgentLogLevel.values()[Integer.min(ordinal(), verbosity.ordinal())];
    }
}
