/*
 * Reports that the reports server URL could not be used, keeping the target URI, the cause, and
 * advice text chosen to match that cause. One constructor derives the advice from the exception's
 * message and type. The other takes the advice ready-made under JSON property names, so a rebuilt
 * message keeps its stored text instead of recomputing it.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;

/**
 * URL for the reports server endpoint is malformed
 */
public class UploadUrlIsMalformedMessage extends UploadMessage implements NotRefactorable {
    /**
     * The target of the upload
     */
    public final URI target;

    /**
     * Text describing the potential causes of the exception, and ways to fix them
     */
    @AllowedString
    public final String actionableInformation;

    public UploadUrlIsMalformedMessage(Throwable cause, URI target)
    {
        this.target = target;
        initCause(cause);
        // The advice is read from the cause argument itself, so it matches whatever was passed in
        // as the cause.
        this.actionableInformation = getActionableInformation(cause);
    }

    private String getActionableInformation(Throwable exception)
    {
        String actionableInformation;
        // The message checks run before the type check, so a MalformedURLException whose message
        // contains "URI is not absolute" gets the missing-protocol advice and not the generic
        // malformed text.
        if (exception.getMessage().contains("URI is not absolute"))
        {
            actionableInformation = "This indicates that the provided server path does not have a defined protocol \n(HTTP/HTTPS).";
        }
        else if (exception.getMessage().contains("port out of range"))
        {
            actionableInformation = "This indicates that the provided server path contains a port number outside \nthe range of valid ports (0-65536).";
        }
        else if (exception instanceof MalformedURLException)
        {
            // Any other MalformedURLException lands here, for example the sample whose message is
            // "A test cause.".
            actionableInformation = "This indicates that the provided server path does not contain a legal protocol \n(HTTP/HTTPS), or the server path is not a valid URL.";
        }
        else
        {
            // A cause that matches none of the checks, such as the SocketException sample, yields
            // an empty string rather than null.
            actionableInformation = "";
        }

        return actionableInformation;
    }

    /**
     * Nothing is derived from the cause here; the advice text is taken exactly as supplied.
     */
    public UploadUrlIsMalformedMessage(
        @JsonProperty("cause") Throwable cause,
        @JsonProperty("target") URI target,
        @JsonProperty("actionableInformation") String actionableInformation)
    {
        this.target = target;
        initCause(cause);
        this.actionableInformation = actionableInformation;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The target is printed in full, so the user sees the exact URI that failed.
        return "Provided URL of Cover Reports server " + target.toString() + " is malformed";
    }

    static BaseMessageSamples samples() {
        // Each sample's cause selects a different branch. The SocketException gives empty advice,
        // the MalformedURLException gives the generic text, and the two IllegalArgumentException
        // messages give the missing-protocol and port texts.
        UploadUrlIsMalformedMessage unknown = new UploadUrlIsMalformedMessage(new SocketException("A test cause."), URI.create("http://example.com/report/upload"));
        UploadUrlIsMalformedMessage malformed = new UploadUrlIsMalformedMessage(new MalformedURLException("A test cause."), URI.create("http://example.com/report/upload"));
        malformed.uploadWarnings.add(new MalformedURLException("A test cause."));
        // URI.create accepts the scheme-less example.com/report/upload as a relative URI, so this
        // target itself matches the case its advice describes.
        UploadUrlIsMalformedMessage notAbsolute = new UploadUrlIsMalformedMessage(new IllegalArgumentException("URI is not absolute"), URI.create("example.com/report/upload"));
        notAbsolute.uploadWarnings.add(new IllegalArgumentException("URI is not absolute"));
        UploadUrlIsMalformedMessage portOutOfRange = new UploadUrlIsMalformedMessage(new IllegalArgumentException("port out of range"), URI.create("example.com/report/upload"));
        portOutOfRange.uploadWarnings.add(new IllegalArgumentException("port out of range"));
        return BaseMessageSamples.builder()
            .addSample("Sample with no warnings", unknown)
            .addSample("Sample with warning: malformed", malformed)
            .addSample("Sample with warning: not absolute", notAbsolute)
            .addSample("Sample with warning: port out of range", portOutOfRange)
            .build();
    }
}
