/*
 * Reports a certificate failure while connecting to a named service, attaching the
 * CertificateException as the cause. Its constructor has no Jackson annotations, unlike the
 * message classes that take @JsonProperty parameters.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;

import java.security.cert.CertificateException;

public class ServiceConnectionCertificateMessage extends EnvironmentMessage
    implements NonSerializableException, NotRefactorable {
    @AllowedString
    public final String service;

    public ServiceConnectionCertificateMessage(String service, CertificateException certException) {
        initCause(certException);
        this.service = service;
    }

    @Override
    public String getFallbackMessage() {
        // The trailing text comes from the inherited getCauseMessage. For the sample, the result
        // starts with "Failed to connect to test: Certificate error - ".
        return String.format("Failed to connect to %s: Certificate error - %s", service, getCauseMessage());
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ServiceConnectionCertificateMessage("test", new CertificateException("dummy")));
    }
}
