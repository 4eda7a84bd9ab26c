/*
 * Immutable record of one compilation error: the source file and line, plus an optional message,
 * class name and method signature. Jackson builds it through the five-argument constructor, and
 * equals and hashCode cover all five fields. toString fills any missing class or method with
 * UNKNOWN_MARKER and any missing message with an empty string. isMissingMethod tells callers
 * whether the class and method pair can be combined into a qualified signature.
 */
package com.zalviren.cover.commons.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.Objects;

import javax.annotation.Nullable;

/** Holder for information about compilation errors. */
public final class CompilationError {

  public static final String UNKNOWN_MARKER = "UNKNOWN";

  public final File sourceFile;
  public final long line;
  @Nullable public final String message;
  @Nullable public final String className;
  @Nullable public final String methodSignature;

  @JsonIgnore
  public CompilationError(File sourceFile, long line, @Nullable String message) {
    this(sourceFile, line, message, null, null);
  }

  /**
   * Jackson matches each JSON property name to the parameter annotated with it when deserializing.
   */
  @JsonCreator
  public CompilationError(
      @JsonProperty("sourceFile") File sourceFile,
      @JsonProperty("line") long line,
      @JsonProperty("message") @Nullable String message,
      @JsonProperty("className") @Nullable String className,
      @JsonProperty("methodSignature") @Nullable String methodSignature) {
    this.sourceFile = sourceFile;
    this.line = line;
    this.message = message;
    this.className = className;
    this.methodSignature = methodSignature;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CompilationError that = (CompilationError) o;
    // The nullable fields go through Objects.equals, so two nulls count as equal, while line is
    // compared as a primitive.
    return line == that.line
        && sourceFile.equals(that.sourceFile)
        && Objects.equals(message, that.message)
        && Objects.equals(className, that.className)
        && Objects.equals(methodSignature, that.methodSignature);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal errors always share a hash.
    return Objects.hash(sourceFile, line, message, className, methodSignature);
  }

  @Override
  public String toString() {
    // An error with only a file and line prints as "Foo.java line:12, class: UNKNOWN, method:
    // UNKNOWN message: ".
    return sourceFile
        + " line:"
        + line
        + ", class: "
        + (className == null ? UNKNOWN_MARKER : className)
        + ", method: "
        + (methodSignature == null ? UNKNOWN_MARKER : methodSignature)
        + " message: "
        + (message == null ? "" : message);
  }

  @JsonIgnore
  public boolean isMissingMethod() {
    // True if either part is null, e.g. any instance made by the three-argument constructor.
    return this.className == null || this.methodSignature == null;
  }

  @JsonIgnore
  public String getFullyQualifiedMethodSignature() {
    // No null check here: with className null and methodSignature "run()", this returns
    // "null.run()".
    return this.className + "." + this.methodSignature;
  }

  @JsonIgnore
  @SuppressWarnings("FinalClass") // annotation prevents method being final
  public long getLine() {
    return line;
  }

  @JsonIgnore
  @Nullable
  @SuppressWarnings("FinalClass") // annotation prevents method being final
  public String getMessage() {
    return message;
  }

  @JsonIgnore
  @Nullable
  @SuppressWarnings("FinalClass") // annotation prevents method being final
  public String getMethodSignature() {
    return methodSignature;
  }
}
