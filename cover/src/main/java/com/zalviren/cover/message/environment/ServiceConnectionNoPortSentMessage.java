/*
 * Reports that a named service sent no port information within the given wait time. It carries
 * only the service name and the Duration, and no cause is attached.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;

public class ServiceConnectionNoPortSentMessage extends EnvironmentMessage
    implements NonSerializableException, NotRefactorable {
    @AllowedString
    public final String service;
    public final Duration timeout;

    public ServiceConnectionNoPortSentMessage(String service, Duration timeout) {
        this.service = service;
        this.timeout = timeout;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // Duration prints in ISO-8601 form. The Duration.ZERO sample gives "Failed to communicate
        // with test: No port information after PT0S", and a 30-second wait would print as PT30S.
        return String.format("Failed to communicate with %s: No port information after %s", service, timeout);
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ServiceConnectionNoPortSentMessage("test", Duration.ZERO));
    }
}
