/*
 * Describes a build event by project, goal, state and an optional cause; Jackson reads it through
 * MessageDeserializer rather than default binding.
 */
package com.zalviren.cover.buildsystem.model;

import com.zalviren.cover.buildsystem.serialization.MessageDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import javax.annotation.Nullable;

@JsonDeserialize(using = MessageDeserializer.class)
public interface EventMessage extends Message {
    public String getProject();

    public String getGoal();

    @Nullable
    public Throwable getCause();

    public State getState();
}
