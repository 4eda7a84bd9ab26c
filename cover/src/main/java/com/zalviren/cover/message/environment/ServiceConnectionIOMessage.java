/*
 * Reports an I/O failure while connecting to a named service, attaching the IOException as the
 * cause. Its constructor has no Jackson annotations, so it takes only Java arguments.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;

public class ServiceConnectionIOMessage extends EnvironmentMessage
    implements NonSerializableException, NotRefactorable {
    @AllowedString
    public final String service;

    public ServiceConnectionIOMessage(String service, IOException ioException) {
        initCause(ioException);
        this.service = service;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The trailing text comes from the inherited getCauseMessage. For the sample, the result
        // starts with "Failed to connect to test: I/O error - ".
        return String.format("Failed to connect to %s: I/O error - %s", service, getCauseMessage());
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ServiceConnectionIOMessage("test", new IOException("dummy")));
    }
}
