/*
 * Records a build event as a value: the project and goal it concerns, the state reached and an
 * optional failure cause. Jackson creates it through the annotated constructor, and
 * @JsonDeserialize routes deserialization of this type to this class. Equality and hash code rest
 * on project, goal and state only, so the two agree with each other while the cause is left out of
 * both.
 */
package com.zalviren.cover.buildsystem.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

import javax.annotation.Nullable;

@JsonDeserialize(as = DefaultEventMessage.class)
public class DefaultEventMessage implements EventMessage {

    private final String project;
    private final String goal;
    @Nullable
    private final Throwable cause;
    private final State state;

    @JsonCreator
    public DefaultEventMessage(@JsonProperty("project") String project,
                               @JsonProperty("goal") String goal,
                               @Nullable @JsonProperty("cause") Throwable cause,
                               @JsonProperty("state") State state) {

        this.project = project;
        this.goal = goal;
        this.cause = cause;
        this.state = state;
    }

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public String getGoal() {
        return goal;
    }

    @Nullable
    @Override
    public Throwable getCause() {
        return cause;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        // A null cause prints as an empty string; otherwise only its message is shown, which
        // prints as null when the throwable carries no message.
        return "DefaultEventMessage{" +
                "projectId='" + project + '\'' +
                ", goal='" + goal + '\'' +
                ", cause=" + (cause == null ? "" : cause.getMessage()) +
                ", state=" + state +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultEventMessage)) {
            return false;
        }
        DefaultEventMessage that = (DefaultEventMessage) o;
        // Two messages with different causes still compare equal when project, goal and state
        // match; state is compared with ==, by identity.
        return Objects.equals(getProject(), that.getProject()) &&
                Objects.equals(getGoal(), that.getGoal()) &&
                getState() == that.getState();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getProject(), getGoal(), getState());
    }
}
