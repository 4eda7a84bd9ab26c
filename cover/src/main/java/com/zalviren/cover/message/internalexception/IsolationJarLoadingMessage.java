/*
 * Reports that the isolation jar could not be found. It holds the location tried and the name of
 * the property a user can set to point at it. The fallback message names both and says the
 * isolation proxy is not initialized.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/** An internal error when the isolation jar could not be loaded. */
public class IsolationJarLoadingMessage extends InternalMessage implements NotRefactorable {

    @AllowedString
    public final String location;
    @AllowedString
    public final String isolationJarProperty;

    public IsolationJarLoadingMessage(
        @Nullable @JsonProperty("location") String location,
        @JsonProperty("isolationJarProperty") String isolationJarProperty) {
        this.location = location;
        this.isolationJarProperty = isolationJarProperty;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new IsolationJarLoadingMessage("here", "isolationJar"));
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // With the sample values, this reads "Could not find isolation jar at location 'here'. Not
        // initializing isolation Proxy. Please set 'isolationJar'."
        return "Could not find isolation jar at location '" + location
            + "'. Not initializing isolation Proxy. Please set '" + isolationJarProperty + "'.";
    }
}
