/*
 * Holds the outcome of skeleton analysis for one MethodGroup, in the same way as AnalysisResult.
 * Success carries AnalysisOutput entries plus a message map keyed by group, Error carries one
 * message, and both keep statistics and gathered messages. Equality covers the method, the
 * statistics and each subclass's own fields, but never the messages list.
 */
package com.zalviren.cover.analysis;

import com.zalviren.cover.analysis.engine.AnalysisOutput;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.message.BaseMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The SkeletonAnalysisResult represents the response - success or error.
 * If it was successful the result itself will contain a list of test skeletons,
 * otherwise a message contains the error.
 * In both cases, it also contains the same AnalysisStatistics if available,
 * and a list of messages analyzing was used.
 */
public abstract class SkeletonAnalysisResult {
    private MethodGroup method;
    protected final AnalysisStatistics statistics;
    public final List<BaseMessage> messages;

    protected SkeletonAnalysisResult(
            final MethodGroup method,
            final AnalysisStatistics statistics,
            final List<BaseMessage> messages) {
        this.method = method;
        this.statistics = statistics;
        this.messages = messages;
    }

    public final MethodGroup getMethod() {
        return method;
    }

    public final AnalysisStatistics getStatistics() {
        return statistics;
    }

    /** Tests skeletons were found successfully within the given constraints. */
    public static final class Success extends SkeletonAnalysisResult {
        /**
         * Can hold any AnalysisOutput, such as SingleMethodAnalysis or CombinerAnalysis values, in
         * one list.
         */
        private final List<AnalysisOutput> testCases;
        /**
         * Holds an optional message for each MethodGroup. It is stored as given and exposed
         * only through a read-only view.
         */
        private final Map<MethodGroup, Optional<BaseMessage>> skeletonMessages;

        public Success(
                final MethodGroup method,
                final AnalysisStatistics statistics,
                final List<AnalysisOutput> testCases,
                final Map<MethodGroup, Optional<BaseMessage>> skeletonMessages,
                final List<BaseMessage> messages) {
            super(method, statistics, messages);
            this.testCases = testCases;
            this.skeletonMessages = skeletonMessages;
        }

        public final List<AnalysisOutput> getTestCases() {
            return testCases;
        }

        public final Map<MethodGroup, Optional<BaseMessage>> getSkeletonMessages() {
            // The view is live: later changes to the map passed in show through it, but callers
            // cannot change the map through it.
            return Collections.unmodifiableMap(skeletonMessages);
        }

        @Override
        public final String toString() {
            // Unlike AnalysisResult.Success, the text also includes the skeleton messages map.
            return "Success for "
                    + getMethod().toString()
                    + " with "
                    + testCases
                    + ", skeleton messages "
                    + skeletonMessages
                    + " and analysis statistics "
                    + statistics;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            // This repeats the base class check, so only another Success gets past it and the cast
            // below cannot fail.
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Success success = (Success) o;
            // Objects.equals tolerates null fields; the map is compared by its entries, so maps
            // with the same groups and messages match whatever their implementation type.
            return Objects.equals(testCases, success.testCases)
                    && Objects.equals(skeletonMessages, success.skeletonMessages);
        }

        @Override
        public final int hashCode() {
            // Combines the base hash of method and statistics with both own fields, the same set
            // that equals compares.
            return Objects.hash(super.hashCode(), testCases, skeletonMessages);
        }
    }

    /** The test skeletons could not be analyzed to find a test case */
    public static final class Error extends SkeletonAnalysisResult {
        private final BaseMessage error;

        public Error(
                final MethodGroup method,
                final AnalysisStatistics statistics,
                final BaseMessage error,
                final List<BaseMessage> messages) {
            super(method, statistics, messages);
            this.error = error;
        }

        public final BaseMessage getError() {
            return error;
        }

        @Override
        public final String toString() {
            return "Error for "
                    + getMethod().toString()
                    + " with "
                    + error.getClass().getSimpleName()
                    + " and analysis statistics "
                    + statistics;
        }

        @Override
        public final int hashCode() {
            return java.util.Objects.hash(super.hashCode(), error);
        }

        @Override
        public final boolean equals(final Object obj) {
            // No class check of its own here: the base equals rejects null and other classes
            // first, so the cast cannot fail.
            if (!super.equals(obj)) {
                return false;
            }

            Error rhs = ((Error) obj);
            return error.equals(rhs.error);
        }
    }

    @Override
    public int hashCode() {
        // messages is left out, in line with equals below.
        return Objects.hash(method, statistics);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // An exact class match keeps Success and Error apart even when method and statistics are
        // equal.
        if (getClass() != o.getClass()) return false;
        SkeletonAnalysisResult that = (SkeletonAnalysisResult) o;
        // method and statistics are dereferenced directly, so both are expected to be non-null.
        return method.equals(that.method) && statistics.equals(that.statistics);
    }
}
