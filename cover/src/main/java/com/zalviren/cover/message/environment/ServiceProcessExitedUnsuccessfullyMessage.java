/*
 * Reports that the process of a named service exited unsuccessfully while starting up. It carries
 * the service name and the numeric exit code, with no cause attached.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ServiceProcessExitedUnsuccessfullyMessage extends EnvironmentMessage
    implements NonSerializableException, NotRefactorable {
    @AllowedString
    public final String service;
    public final int exitCode;

    public ServiceProcessExitedUnsuccessfullyMessage(String service, int exitCode) {
        this.service = service;
        this.exitCode = exitCode;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // %d prints the code in decimal, so the sample gives "Failed to start up test: The process
        // exited with exit code 1". A negative code prints with its minus sign.
        return String.format("Failed to start up %s: The process exited with exit code %d", service, exitCode);
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ServiceProcessExitedUnsuccessfullyMessage("test", 1));
    }
}
