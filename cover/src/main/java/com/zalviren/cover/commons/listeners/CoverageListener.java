package com.zalviren.cover.commons.listeners;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Provides callback hooks for the diffblue-cover API.
 */
public interface CoverageListener {
    /**
     * Every hook in this interface defaults to doing nothing. A listener overrides only the events
     * it cares about, and adding a hook here never forces existing implementations to change.
     */
    default void onMethodsSelected(final List<MethodIdentifier> methods) {
        // Report only when necessary.
    }

    /**
     * Receives free-form text; this interface imposes no format on it.
     */
    default void onMessage(final String text) {
        // Report only when necessary.
    }

    /**
     * Called when the line numbers of a method have been mapped.
     *
     * @param methodId               Unique identifier for the method being processed
     * @param getInstructionsForLine Function that returns the instruction offsets for a method
     */
    default void onLinesMapped(
            final MethodIdentifier methodId,
            final Function<MethodIdentifier, List<Integer>> getInstructionsForLine) {
        // Report only when necessary.
    }

    /**
     * Pairs a method with a testability message about it; called per method, so a listener may
     * receive several for one run.
     */
    default void onTestabilityMessage(final MethodIdentifier mid, final TestabilityMessage reason) {
        // Report only when necessary.
    }

    /**
     * Called when the current method group has been created and is instrumented.
     *
     * @param methodGroup The current method group.
     * @param cached Indicates if coverage was fetched from  the cache.
     */
    default void onMethodGroupDone(final MethodGroup methodGroup, final boolean cached) {
        // Report only when necessary.
    }

    /**
     * Called when a message pertaining to the current method group is generated.
     *
     * @param methodGroup The current method group.
     */
    default void onMethodMessage(final MethodGroup methodGroup, final BaseMessage message) {
        // Report only when necessary.
    }

    /**
     * Called when the current method group's test output path is written to.
     *
     * @param methodGroup The current method group.
     * @param testOutputPath The last path written to on entry building process.
     */
    default void onPathWritten(final MethodGroup methodGroup, final Path testOutputPath) {
        // Report only when necessary.
    }

    /**
     * Called when the result of an edit to a group of methods is received.
     *
     * @param methodGroup The current method group
     * @param testResultMessage Holds messages about the edit result.
     * @param cached Indicates if edit was fetched from  the cache.
     */
    default void onMethodResult(
            final MethodGroup methodGroup,
            final Optional<BaseMessage> testResultMessage,
            final boolean cached) {
        // Report only when necessary.
    }

    /**
     * Called when diffblue-cover encounters problem that does not affect the entire flow.
     *
     * @param message The reason for the warning.
     */
    default void onWarning(final String message) {
        // Report only when necessary.
    }

    /**
     * Called when diffblue-cover is about to finish processing all input tasks.
     *
     * @param testResultMessages Holds messages about the output results.
     */
    default void onResult(final Optional<BaseMessage> testResultMessages) {
        // Report only when necessary.
    }
}
