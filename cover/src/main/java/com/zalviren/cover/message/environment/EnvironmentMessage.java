/*
 * Base type for environment messages; each one must supply fallback text, which is kept out of
 * JSON.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class EnvironmentMessage extends BaseMessage {
    @Override
    @JsonIgnore
    public abstract String getFallbackMessage();
}
