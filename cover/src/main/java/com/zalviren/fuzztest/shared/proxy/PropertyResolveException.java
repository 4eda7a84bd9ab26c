/*
 * Unchecked exception for a property that could not be resolved at an insertion point. It keeps
 * the point's description, an optional field and a parameter for callers to report.
 */
package com.zalviren.fuzztest.shared.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.Objects;

import javax.annotation.Nullable;

public class PropertyResolveException extends RuntimeException {

  private final String insertionPointDescription;
  @Nullable private final Field field;
  private final Parameter parameter;

  public PropertyResolveException(
      String insertionPointDescription, @Nullable Field field, Parameter parameter, Exception cause) {
    super(cause);
    this.field = field;
    this.parameter = parameter;
    this.insertionPointDescription = insertionPointDescription;
  }

  /**
   * Objects.toString returns the text "null" when no field was given, so this method never returns
   * null.
   */
  public String getFieldStringRepresentation() {
    return Objects.toString(field);
  }

  public Parameter getParameter() {
    return this.parameter;
  }

  public String getInsertionPointDescription() {
    return this.insertionPointDescription;
  }
}
