package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Groups methods that belong to the same class.
 *
 * Basically a simple wrapper for List<MethodIdentifier>.
 * Exists to identify groups as a single entity, handling
 * sorting, equality and JSON serialization.
 */
public final class MethodGroup implements Comparable<MethodGroup>,
  Iterable<MethodIdentifier> {

  private final String className;
  private final List<MethodIdentifier> methods;

  @JsonCreator
  public MethodGroup(@JsonProperty("methods") List<MethodIdentifier> methods) {
    // The assertion only runs with -ea. Without it, an empty list fails below with an
    // IndexOutOfBoundsException from get(0), and mixed classes are not detected.
    assert !methods.isEmpty() : "method group cannot be empty";
    // fine to take the first method here as they should all be of the same class,
    // which we check by the assertion below
    this.className = methods.get(0).className;
    // The list is stored as passed, not copied, so later changes by the caller show through this
    // group.
    this.methods = methods;
    assert methods.stream().allMatch(method -> method.className.equals(className)) :
      "all methods in a method group must belong to the same class";
  }

  public MethodGroup(MethodIdentifier method) {
    this.className = method.className;
    // Single-method groups hold an immutable singleton list.
    this.methods = Collections.singletonList(method);
  }

  @JsonIgnore 
  public String getClassName() {
    return className;
  }

  @JsonProperty("methods")
  public List<MethodIdentifier> getMethods() {
    return methods;
  }

  @JsonIgnore 
  public String getPackage() {
    return Utils.extractPackage(className);
  }

  @JsonIgnore 
  public MethodIdentifier getRepresentativeMethod() {
    return methods.get(0);
  }

  @Override
  public int hashCode() {
    // Hashing, equality and ordering use only the first method. Two groups with the same first
    // method are equal even if the rest differ.
    return Objects.hash(getRepresentativeMethod());
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MethodGroup)) {
      return false;
    }
    MethodGroup otherMethodGroup = (MethodGroup) other;
    return getRepresentativeMethod()
      .equals(otherMethodGroup.getRepresentativeMethod());
  }

  @Override
  public String toString() {
    return MethodIdentifier.toString(methods);
  }

  // Groups are ordered by their representative method.
  @Override
  public int compareTo(MethodGroup methodGroup) {
    return getRepresentativeMethod()
      .compareTo(methodGroup.getRepresentativeMethod());
  }

  @Override
  public Iterator<MethodIdentifier> iterator() {
    return methods.iterator();
  }
}
