/*
 * Reports that running a given method ran out of resources. It keeps the method identifier and the
 * throwable cause, and Jackson can rebuild both through the annotated constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceShutdownMessage extends EnvironmentMessage implements NotRefactorable {
    public final MethodIdentifier method;

    public ServiceShutdownMessage(@JsonProperty("method") MethodIdentifier method,
            @JsonProperty("cause") Throwable cause) {
        this.method = method;
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The method is inserted through its toString and wrapped in single quotes.
        return "Out of resources running '" + method + "'";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ServiceShutdownMessage(MethodIdentifier.of(
                        "com.example.MyClass", "addIntegers", "(II)I"),
                new OutOfMemoryError()));
    }
}
