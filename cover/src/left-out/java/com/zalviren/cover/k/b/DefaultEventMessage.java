/*
 * Holds one event as an immutable value made of a project id, a goal, an optional cause and a
 * state. equals and hashCode use the id, goal and state but skip the cause, so two events that
 * differ only in cause are equal.
 */
package com.zalviren.cover.k.b;

import java.util.Objects;

public class DefaultEventMessage implements EventMessage {
  private final String projectId;
  private final String goal;
  private final Throwable cause;
  private final EventState state;

  public DefaultEventMessage(String projectId, String goal, Throwable cause, EventState state) {
    this.projectId = projectId;
    this.goal = goal;
    this.cause = cause;
    this.state = state;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("DefaultEventMessage{");
    sb.append("projectId='").append(this.projectId).append('\'');
    sb.append(", goal='").append(this.goal).append('\'');
    // A null cause prints as an empty value; otherwise only its message is shown, and that message
    // may itself print as null.
    sb.append(", cause=").append(this.cause == null ? "" : this.cause.getMessage());
    sb.append(", state=").append(this.state);
    sb.append('}');
    return sb.toString();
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

    return Objects.equals(this.projectId, that.projectId)
        && Objects.equals(this.goal, that.goal)
        && Objects.equals(this.state, that.state);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.projectId, this.goal, this.state);
  }
}
