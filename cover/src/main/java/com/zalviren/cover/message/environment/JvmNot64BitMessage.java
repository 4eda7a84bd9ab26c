/*
 * Reports that the running JVM is not a 64-bit implementation. The message has no fields and is
 * not refactorable, and its one sample is a bare instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class JvmNot64BitMessage extends EnvironmentMessage implements NotRefactorable {

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "The current JVM is not a 64-bit implementation";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new JvmNot64BitMessage());
    }
}
