/*
 * Event message type that Jackson reads through EventMessageDeserializer wherever it is the
 * declared type.
 */
package com.zalviren.cover.k.b;

import com.zalviren.cover.k.c.EventMessageDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = EventMessageDeserializer.class)
public interface EventMessage extends Message {}
