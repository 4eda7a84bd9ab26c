/*
 * Reports an SSL failure while connecting to a named service, attaching the SSLException as the
 * cause. Its constructor has no Jackson annotations, so it takes only Java arguments.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.net.ssl.SSLException;

public class ServiceConnectionSSLMessage extends EnvironmentMessage
    implements NonSerializableException, NotRefactorable {
    @AllowedString
    public final String service;

    public ServiceConnectionSSLMessage(String service, SSLException sslException) {
        initCause(sslException);
        this.service = service;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The trailing text comes from the inherited getCauseMessage. For the sample, the result
        // starts with "Failed to connect to test: SSL error - ", followed by that cause text.
        return String.format("Failed to connect to %s: SSL error - %s", service, getCauseMessage());
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ServiceConnectionSSLMessage("test", new SSLException("dummy")));
    }
}
