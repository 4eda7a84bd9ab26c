/*
 * Wraps a raw int of JVM modifier bits and answers each flag query by delegating to
 * java.lang.reflect.Modifier. Only that int is serialized, under the JSON key "modifier", so a
 * Jackson round trip rebuilds the object from one number.
 */
package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Modifier;

/**
 * Wrapper around the Java Reflection {@link Modifier} flags.
 */
public class Modifiers {
  @JsonProperty("modifier")
  public final int modifier;

  /**
   * Zero mask, so every query on it returns false.
   */
  @JsonIgnore 
  public static final Modifiers NO_MODIFIERS = new Modifiers(0);

  /**
   * Accepts any int without checking, so bits outside the known flags are kept but no query looks
   * at them.
   */
  @JsonCreator
  public Modifiers(@JsonProperty("modifier") int modifier) {
    this.modifier = modifier;
  }

  @JsonIgnore 
  public boolean isAbstract() {
    return Modifier.isAbstract(modifier);
  }

  @JsonIgnore 
  public boolean isFinal() {
    return Modifier.isFinal(modifier);
  }

  @JsonIgnore 
  public boolean isInterface() {
    return Modifier.isInterface(modifier);
  }

  @JsonIgnore 
  public boolean isNative() {
    return Modifier.isNative(modifier);
  }

  @JsonIgnore 
  public boolean isPrivate() {
    return Modifier.isPrivate(modifier);
  }

  @JsonIgnore 
  public boolean isProtected() {
    return Modifier.isProtected(modifier);
  }

  @JsonIgnore 
  public boolean isPublic() {
    return Modifier.isPublic(modifier);
  }

  @JsonIgnore 
  public boolean isStatic() {
    return Modifier.isStatic(modifier);
  }

  @JsonIgnore 
  public boolean isStrict() {
    return Modifier.isStrict(modifier);
  }

  @JsonIgnore 
  public boolean isSynchronized() {
    return Modifier.isSynchronized(modifier);
  }

  @JsonIgnore 
  public boolean isTransient() {
    return Modifier.isTransient(modifier);
  }

  @JsonIgnore 
  public boolean isVolatile() {
    return Modifier.isVolatile(modifier);
  }

  /**
   * Lists the set modifiers as Java keywords in the order Modifier.toString uses, e.g. 0x9 gives
   * "public static".
   */
  @Override
  @JsonIgnore 
  public String toString() {
    return Modifier.toString(modifier);
  }
}
