/*
 * Anchors inserted code to a basic slot at a given line and column of existing source. The
 * constructor asserts that the position is valid, and equality and hashing use both fields.
 */
package com.zalviren.combiner.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/** A location relative to a position of existing source content */
@JsonTypeName("PreExistingCodeGenerationLocation")
public class PreExistingCodeGenerationLocation implements CodeGenerationLocation {

  @JsonProperty("underlyingLocation")
  public final BasicCodeGenerationLocation underlyingLocation;

  @JsonProperty("relativePosition")
  public final SourcePosition relativePosition;

  @JsonCreator
  public PreExistingCodeGenerationLocation(
      @JsonProperty("underlyingLocation") BasicCodeGenerationLocation underlyingLocation,
      @JsonProperty("relativePosition") SourcePosition relativePosition) {
    // Runs only with assertions enabled; it rejects NONE and any other position with a negative
    // part.
    assert relativePosition.isValid() : "Need a valid relative position for existing code";
    this.relativePosition = relativePosition;
    this.underlyingLocation = underlyingLocation;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PreExistingCodeGenerationLocation)) {
      return false;
    }
    PreExistingCodeGenerationLocation that = (PreExistingCodeGenerationLocation) o;
    // Two locations are equal only when both the slot and the position match.
    return Objects.equals(relativePosition, that.relativePosition)
        && Objects.equals(underlyingLocation, that.underlyingLocation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(underlyingLocation, relativePosition);
  }

  @Override
  public String toString() {
    return String.format("%s@%s", underlyingLocation, relativePosition);
  }

  @Override
  public BasicCodeGenerationLocation getUnderlyingLocation() {
    return underlyingLocation;
  }

  @Override
  public SourcePosition getRelativePosition() {
    return relativePosition;
  }
}
