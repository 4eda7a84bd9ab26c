package com.zalviren.cover.message.verification;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Test passed compilation but did not execute cleanly
 */
public class TestExecutionMessage extends VerificationMessage implements NotRefactorable {
    /**
     * test class Java code that compiled but did not pass.
     */
    @AllowedString
    public final String testClassJavaCode;

    /**
     * @param testClassJavaCode - the test class Java code
     * @param cause             - the cause of the failure, if any
     */
    public TestExecutionMessage(@JsonProperty("testClassJavaCode") String testClassJavaCode,
            @Nullable @JsonProperty("cause") Throwable cause) {
        super();
        this.testClassJavaCode = testClassJavaCode;
        // The cause is attached with initCause rather than kept in a field, and it may be null
        // when no cause is known.
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The whole test class source is appended after the fixed prefix.
        return "Test compiled, but did not pass " + testClassJavaCode;
    }

    static BaseMessageSamples samples() {
        // The samples cover a runtime cause and a null cause.
        return BaseMessageSamples.builder()
                .addSample("Sample with cause", new TestExecutionMessage("Foo.bar", new RuntimeException("dummy execution message")))
                .addSample("Sample with no cause", new TestExecutionMessage("zFoo.bar", null)).build();
    }

}
