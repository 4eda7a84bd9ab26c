/*
 * Reports that starting up a named service was interrupted while waiting for its reply. Only the
 * service name is kept, and Jackson binds it through the annotated constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceStartupInterruptedMessage extends EnvironmentMessage implements NotRefactorable {
    @AllowedString
    public final String service;

    public ServiceStartupInterruptedMessage(@JsonProperty("service") String service) {
        this.service = service;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // For the sample, this gives "Failed to start up test: Interrupted while waiting for a
        // reply.".
        return String.format("Failed to start up %s: Interrupted while waiting for a reply.", service);
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ServiceStartupInterruptedMessage("test"));
    }
}
