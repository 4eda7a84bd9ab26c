/*
 * Reports an I/O failure while starting up a named service, attaching the IOException as the
 * cause. Its constructor has no Jackson annotations, so it takes only Java arguments.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;

public class ServiceStartupIOMessage extends EnvironmentMessage
    implements NonSerializableException, NotRefactorable {
    @AllowedString
    public final String service;

    public ServiceStartupIOMessage(String service, IOException ioException) {
        initCause(ioException);
        this.service = service;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The format reads "the %s", so the sample prints "Failed to start up the test: I/O error
        // - " followed by the text from the inherited getCauseMessage.
        return String.format("Failed to start up the %s: I/O error - %s", service, getCauseMessage());
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ServiceStartupIOMessage("test", new IOException("dummy")));
    }
}
