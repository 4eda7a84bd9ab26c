package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** A message that indicates a problem internally to Cover. */
public abstract class InternalMessage extends BaseMessage {
    /**
     * Subclasses must supply the fallback text, and it is kept out of JSON.
     */
    @Override
    @JsonIgnore
    public abstract String getFallbackMessage();
}
