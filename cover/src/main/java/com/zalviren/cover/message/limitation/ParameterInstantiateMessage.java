/*
 * Carries the details of a method parameter that could not be instantiated and turns them into a
 * readable fallback text. Jackson builds it through the annotated constructor, whose JSON keys
 * paramIndex, paramType and paramName differ from the field names, so renaming either side means
 * keeping the annotations in step. The samples cover both the named and the unnamed parameter
 * case.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Executable;

import javax.annotation.Nullable;

/** A limitation message to say that a parameter of a particular method could not be instantiated. */
public class ParameterInstantiateMessage extends LimitationMessage
    implements ShouldBeRefactorableRequiresRefinement {

  /**
   * The method or constructor whose parameter failed; the fallback text uses only its simple class
   * name.
   */
  public final MethodIdentifier method;
  /** An index position for a given parameter. */
  public final int parameterIndex;
  /** The type name for a requested parameter. */
  public final ClassName parameterType;
  /** A variable name if specified or null. */
  @Nullable public final @AllowedString String parameterName;

  @JsonCreator
  public ParameterInstantiateMessage(
      @JsonProperty("method") MethodIdentifier method,
      @JsonProperty("paramIndex") int index,
      @JsonProperty("paramType") ClassName parameterType,
      @Nullable @JsonProperty("paramName") String parameterName) {
    this.method = method;
    this.parameterIndex = index;
    this.parameterType = parameterType;
    this.parameterName = parameterName;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // A null name becomes an empty string, so for index 1 of type String the text reads "Can't
    // instantiate parameter  (1) of type String" with the name slot left blank.
    return "Could not construct an instance of "
        + method.getSimpleClassName()
        + ". Can't instantiate parameter "
        + (parameterName != null ? parameterName : "")
        + " ("
        + parameterIndex
        + ") of type "
        + parameterType.getSimpleClassName();
  }

  /**
   * Both samples use the String(String) constructor, which getConstructor finds by its parameter
   * types.
   */
  static BaseMessageSamples samples() throws NoSuchMethodException {
    Executable method = String.class.getConstructor(String.class);
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with parameter name",
            new ParameterInstantiateMessage(
                MethodIdentifier.of(method), 1, ClassName.ofClass(String.class), "string"))
        .addSample(
            "Sample with no parameter name",
            new ParameterInstantiateMessage(
                MethodIdentifier.of(method), 1, ClassName.ofClass(String.class), null))
        .build();
  }
}
