package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

/**
 * Message representing an exception that occurs when renaming a test class. It captures the test
 * class name and the exception that caused the issue.
 */
public class RenameTestClassMessage extends InternalMessage implements NotRefactorable {

    @AllowedString
    public final String testClassName;

    /**
     * The cause is typed Exception rather than Throwable. It is passed to initCause rather than
     * stored.
     */
    public RenameTestClassMessage(
        @JsonProperty("testClassName") String testClassName,
        @JsonProperty("cause") Exception cause) {
        this.testClassName = testClassName;
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // Example: the sample gives "Renaming class MyClassTest failed: " followed by the
        // IOException's name and message.
        return "Renaming class " + testClassName + " failed: " + getCauseNameAndMessage();
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(
            new RenameTestClassMessage("MyClassTest", new IOException("Unable to read file")));
    }
}
