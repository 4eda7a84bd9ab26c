/*
 * Base for per-method testability verdicts. Each subclass supplies a Category and a fallback text,
 * and consideredTestable derives a yes or no from the category alone. Both abstract methods are
 * hidden from Jackson serialization.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class TestabilityMessage extends BaseMessage {

    public enum Category {
        NOT_TESTABLE("Not unit-testable"),
        NOT_VALUABLE_TO_TEST("Tested indirectly via other methods"),
        SHOULD_BE_TESTED("This method should be tested."),
        NOT_CALLABLE("Not directly callable"),
        EXCLUDED("Deliberately excluded by user");

        private String message;

        Category(String message) {
            this.message = message;
        }

        /**
         * @return  True for categories that count as testable.
         */
        public boolean consideredTestable() {
            // Only two of the five categories pass, so NOT_TESTABLE, NOT_CALLABLE and EXCLUDED all
            // return false.
            return this == SHOULD_BE_TESTED || this == NOT_VALUABLE_TO_TEST;
        }

        public String getMessage() {
            return message;
        }
    }

    @JsonIgnore
    @Override
    public abstract String getFallbackMessage();

    @JsonIgnore
    public abstract Category category();

    @JsonIgnore
    public boolean consideredTestable() {
        return category().consideredTestable();
    }
}
