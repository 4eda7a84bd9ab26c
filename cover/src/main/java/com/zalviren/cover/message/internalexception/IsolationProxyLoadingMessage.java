/*
 * Reports that the isolation proxy class could not be loaded, holding that class's name and the
 * failure as cause. A second constructor takes a Class and keeps only its simple name.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An internal error when the isolation proxy class could not be loaded. */
public class IsolationProxyLoadingMessage extends InternalMessage implements NotRefactorable {

    @AllowedString
    public final String className;

    public IsolationProxyLoadingMessage(
        @JsonProperty("className") String className,
        @JsonProperty("cause") Throwable cause) {
        this.className = className;
        initCause(cause);
    }

    @JsonIgnore
    public IsolationProxyLoadingMessage(Class<?> clazz, Throwable cause) {
        // getSimpleName drops the package, so the sample's class is recorded as
        // "IsolationProxyLoadingMessage". @JsonIgnore keeps Jackson from using this constructor,
        // leaving the String one for JSON.
        this(clazz.getSimpleName(), cause);
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new IsolationProxyLoadingMessage(
            IsolationProxyLoadingMessage.class,
            new Exception("A test cause.")));
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // The cause text from getCauseMessage is appended directly after the class name, with no
        // separator added here.
        return "Could not load proxy class " + className + getCauseMessage();
    }
}
