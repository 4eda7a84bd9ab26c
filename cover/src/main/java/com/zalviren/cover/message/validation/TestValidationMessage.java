package com.zalviren.cover.message.validation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Indicates that some of the tests generated have been removed due to failing
 * a validation stage.
 */
public class TestValidationMessage extends ValidationMessage implements NotRefactorable {
    /**
     * The count is stored unchecked, so zero or negative values pass straight through to the
     * fallback text.
     */
    public final int numOfTestsRemoved;

    @Nullable
    @AllowedString
    public final String validationCommand;

    /**
     * @param numOfTestsRemoved - number of tests removed
     * @param validationCommand - the validation command used, if any
     */
    public TestValidationMessage(@JsonProperty("numOfTestsRemoved") int numOfTestsRemoved,
            @Nullable @JsonProperty("validationCommand") String validationCommand) {
        super();
        this.numOfTestsRemoved = numOfTestsRemoved;
        this.validationCommand = validationCommand;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // With 1 this reads "1 tests have been removed due to validation issues", and the command
        // is not included.
        return numOfTestsRemoved + " tests have been removed due to validation issues";
    }

    /**
     * The samples cover both a present and a null validation command.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample("Sample with validation command", new TestValidationMessage(1, "dummy validation cmd"))
                .addSample("Sample with no validation command", new TestValidationMessage(1, null)).build();
    }

}
