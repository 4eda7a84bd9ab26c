/*
 * Wraps one ProjectModule as a Message, which Jackson creates from a JSON object's "project"
 * property; the JsonDeserialize annotation names this class itself as the target type. Equality
 * and hash code both rest only on the wrapped module, so two messages match exactly when their
 * modules are equal by the module's own equals.
 */
package com.zalviren.cover.buildsystem.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

@JsonDeserialize(as=DefaultProjectModuleMessage.class)
public class DefaultProjectModuleMessage implements Message {
  private final ProjectModule project;

  @JsonCreator
  public DefaultProjectModuleMessage(
      @JsonProperty("project") ProjectModule project) {
    this.project = project;
  }

  public ProjectModule getProject() {
    return project;
  }

  @Override
  public String toString() {
    return "DefaultProjectModuleMessage{" +
        "projectId='" + project + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DefaultProjectModuleMessage)) {
      return false;
    }
    final DefaultProjectModuleMessage that = (DefaultProjectModuleMessage) o;
    return Objects.equals(getProject(), that.getProject());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getProject());
  }
}
