/*
 * Immutable pair of a code generation location and the text to insert there, created by Jackson
 * through the creator constructor or by one static factory per basic location. Equality and
 * hashing use both fields, so identical commands compare equal in a ChangeSet's command list.
 */
package com.zalviren.combiner.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A request to generate an addition to an already pre-existing code base.
 *
 */
public final class CodeGenerationCommand {

  /** Defines where the content should be added */
  @JsonProperty("location")
  public final CodeGenerationLocation location;

  /** Text to append in the specified location */
  @JsonProperty("content")
  public final String content;

  /**
   * Package-private, so code outside this package goes through the factories or Jackson.
   */
  @JsonCreator
  CodeGenerationCommand(
      @JsonProperty("location") CodeGenerationLocation location,
      @JsonProperty("content") String content) {
    this.location = location;
    this.content = content;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // An instanceof check rather than a class check; the class is final, so the two give the same
    // result here.
    if (!(o instanceof CodeGenerationCommand)) {
      return false;
    }
    CodeGenerationCommand that = ((CodeGenerationCommand) o);
    // Both location and content must match, and null fields compare equal to null.
    return Objects.equals(location, that.location) && Objects.equals(content, that.content);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(location, content);
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder("CodeGenerationCommand{");
    sb.append("location=").append(location);
    sb.append(", content='").append(content).append('\'');
    sb.append('}');
    return sb.toString();
  }

  /**
   * ChangeSet asserts that its first command has this CLASS location and that no other command
   * does.
   */
  public static CodeGenerationCommand ofClass(String java) {
    return new CodeGenerationCommand(BasicCodeGenerationLocation.CLASS, java);
  }

  public static CodeGenerationCommand ofClassAnnotation(String java) {
    return new CodeGenerationCommand(BasicCodeGenerationLocation.CLASS_ANNOTATION, java);
  }

  public static CodeGenerationCommand ofSuperclass(String java) {
    return new CodeGenerationCommand(BasicCodeGenerationLocation.SUPERCLASS, java);
  }

  public static CodeGenerationCommand ofField(String java) {
    return new CodeGenerationCommand(BasicCodeGenerationLocation.FIELD, java);
  }

  /**
   * ChangeSet asserts that at least one command uses this location.
   */
  public static CodeGenerationCommand ofTestMethod(String content) {
    return new CodeGenerationCommand(BasicCodeGenerationLocation.TEST_METHOD, content);
  }

  public static CodeGenerationCommand ofHelperMethod(String content) {
    return new CodeGenerationCommand(BasicCodeGenerationLocation.HELPER_METHOD, content);
  }
}
