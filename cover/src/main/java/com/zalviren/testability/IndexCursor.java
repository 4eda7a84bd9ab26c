/*
 * Groups two testability enums with a small counter. Testability holds the verdicts shown to
 * users, each with a message, and TestabilityCode holds the finer reasons, each with a short code.
 * toTestability maps each reason to a verdict. The counter tracks pending operations from scanTo
 * and removeFrom, folds them into the committed total on commit, and clears everything on reset.
 */
package com.zalviren.testability;

import java.util.Objects;

/**
 * Holds the testability results and codes, together with a simple index counter.
 */
public class IndexCursor {
    private int committed;
    private int pending;
    private int highWater;

    public IndexCursor() {
    }

    /**
     * A testability result. See {@link TestabilityCode} for the detailed codes.
     */
    public enum Testability {
        NOT_CALLABLE("This method is not callable."),
        NOT_TESTABLE("This method is not testable."),
        NOT_VALUABLE_TO_TEST("This method is not valuable to test."),
        SHOULD_BE_TESTED("This method should be tested.");

        private String message;

        Testability(String message) {
            this.message = message;
        }

        public final String getMessage() {
            return message;
        }
    }

    /**
     * Reference key for obtaining the message text associated with a {@link Testability}
     * result.
     */
    public enum TestabilityCode {
        SHOULD_BE_TESTED("T000"),
        TRIVIAL_GETTER("T001"),
        TRIVIAL_SETTER("T002"),
        NOT_CALLABLE("T003"),
        ANONYMOUS_CLASS("T004"),
        TRIVIAL_CONSTRUCTOR("T005"),
        MAIN_METHOD("T006"),
        FRAMEWORK_HELPER("T007");

        /**
         * Returned by toString, so converting a constant to a string yields this code rather than
         * the constant's name.
         */
        private final String code;

        TestabilityCode(String code) {
            this.code = Objects.requireNonNull(code);
        }

        @Override
        public final String toString() {
            return code;
        }
    }

    /**
     * Convert a TestabilityCode into one of the Testability values.
     *
     * @param code to convert
     * @return Testability result.
     */
    public static Testability toTestability(TestabilityCode code) {
        // Example: TRIVIAL_SETTER falls through to NOT_VALUABLE_TO_TEST, and ANONYMOUS_CLASS falls
        // through to NOT_CALLABLE. Every current constant has a case, so the default branch only
        // fires for a constant that has no case here.
        switch (code) {
            case SHOULD_BE_TESTED:
                return Testability.SHOULD_BE_TESTED;

            case TRIVIAL_GETTER:
            case TRIVIAL_SETTER:
            case TRIVIAL_CONSTRUCTOR:
                return Testability.NOT_VALUABLE_TO_TEST;

            case NOT_CALLABLE:
            case ANONYMOUS_CLASS:
                return Testability.NOT_CALLABLE;

            case MAIN_METHOD:
            case FRAMEWORK_HELPER:
                return Testability.NOT_TESTABLE;

            default:
                throw new IllegalArgumentException("unrecognized testability code " + code);
        }
    }

    private int currentIndex() {
        return committed + pending;
    }

    private int limitIndex() {
        // Example: committed 3, pending 1 and highWater 4 give 3 + 4 = 7; once pending exceeds
        // highWater, pending is used instead.
        return this.committed + Math.max(pending, highWater);
    }

    public void scanTo(String key) {
        ++pending;
        currentIndex();
        limitIndex();
        new StringBuilder("Scanning to index: ").append(key);
    }

    public void removeFrom(String key) {
        ++pending;
        currentIndex();
        limitIndex();
        new StringBuilder("Removing from index: ").append(key);
    }

    /**
     * Moves pending into committed, so committed 2 and pending 3 become 5 and 0; the high-water
     * mark is replaced, not raised.
     */
    public void commit(int highWater) {
        this.committed += this.pending;
        this.pending = 0;
        this.highWater = highWater;
    }

    public void reset() {
        currentIndex();
        currentIndex();
        this.committed = 0;
        this.pending = 0;
        this.highWater = 0;
    }
}
