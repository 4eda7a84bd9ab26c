/*
 * Pairs a code generation location with an optional method identifier and an optional preprocessed
 * node. A change counts as a test method only when its location grounds to TEST_METHOD and it
 * carries an identifier. ChangeSet collects these entries and reads the test-method ones.
 */
package com.zalviren.combiner.changes;

import com.zalviren.combiner.combine.ChangeSetAction;
import com.zalviren.combiner.combine.PreprocessedNodeSource;
import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.combiner.location.CodeGenerationLocation;
import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.StringJoiner;

import javax.annotation.Nullable;

/**
 * A change at a given location, optionally identifying the method it pertains to.
 *
 * @see BasicCodeGenerationLocation#TEST_METHOD
 */
public class MethodChange {

  /**
   * Matched through getUnderlyingLocation, so both basic and pre-existing locations work.
   */
  private final CodeGenerationLocation location;

  /**
   * Null for changes made with the one-argument constructor.
   */
  @Nullable private final MethodIdentifier methodIdentifier;

  /**
   * Stays null unless the public four-argument constructor is given a node source.
   */
  @Nullable private final ChangeSetAction<?> preprocessedNode;

  /**
   * Creates a change without a method identifier.
   *
   * @param location where the change applies
   */
  public MethodChange(CodeGenerationLocation location) {
    // Leaving the identifier null makes isTestMethod return false for this change.
    this(location, (MethodIdentifier) null);
  }

  private MethodChange(
      CodeGenerationLocation location, @Nullable MethodIdentifier methodIdentifier) {
    this.location = location;
    this.methodIdentifier = methodIdentifier;
    this.preprocessedNode = null;
  }

  /**
   * @param location where the change applies
   * @see BasicCodeGenerationLocation#TEST_METHOD
   */
  public MethodChange(
      CodeGenerationLocation location,
      String className,
      String methodIdentifier,
      @Nullable PreprocessedNodeSource preprocessedNodeSource) {
    this.location = location;
    // "()V" is the JVM descriptor of a method with no parameters returning void, so every
    // identifier built here describes a no-argument void method.
    this.methodIdentifier = MethodIdentifier.of(className, methodIdentifier, "()V");
    this.preprocessedNode =
        preprocessedNodeSource;
  }

  /**
   * A TEST_METHOD location alone is not enough; a change without an identifier is not counted as a
   * test method.
   */
  public boolean isTestMethod() {
    if (BasicCodeGenerationLocation.TEST_METHOD == location.getUnderlyingLocation()
        && methodIdentifier != null) {
      return true;
    }
    return false;
  }

  @Nullable
  public MethodIdentifier getMethodIdentifier() {
    return methodIdentifier;
  }

  @Override
  public String toString() {
    // Output has the form MethodChange[location=..., methodIdentifier=..., preprocessedNode=...].
    return new StringJoiner(", ", MethodChange.class.getSimpleName() + "[", "]")
        .add("location=" + location)
        .add("methodIdentifier=" + methodIdentifier)
        .add("preprocessedNode=" + preprocessedNode)
        .toString();
  }
}
