/*
 * Provides one shared TypeName instance per JVM primitive descriptor letter, void included, and
 * maps a one-letter descriptor back to that instance. Each constant pairs the package and simple
 * name taken from the primitive's Class object with its fixed descriptor letter. Because the
 * constructor is private, these nine constants are the only instances, so callers may compare them
 * by reference as well as with equals.
 */
package com.zalviren.cover.commons.reflect.typename;

import com.zalviren.cover.commons.reflect.Utils;

import java.util.Arrays;
import java.util.List;

public class PrimitiveTypeName extends TypeName {

  public static final PrimitiveTypeName BYTE =
      new PrimitiveTypeName(
          Utils.getPackageName(byte.class), byte.class.getSimpleName(), "B");
  public static final PrimitiveTypeName CHAR =
      new PrimitiveTypeName(
          Utils.getPackageName(char.class), char.class.getSimpleName(), "C");
  public static final PrimitiveTypeName DOUBLE =
      new PrimitiveTypeName(
          Utils.getPackageName(double.class), double.class.getSimpleName(), "D");
  public static final PrimitiveTypeName FLOAT =
      new PrimitiveTypeName(
          Utils.getPackageName(float.class), float.class.getSimpleName(), "F");
  public static final PrimitiveTypeName INT =
      new PrimitiveTypeName(
          Utils.getPackageName(int.class), int.class.getSimpleName(), "I");
  public static final PrimitiveTypeName LONG =
      new PrimitiveTypeName(
          Utils.getPackageName(long.class), long.class.getSimpleName(), "J");
  public static final PrimitiveTypeName SHORT =
      new PrimitiveTypeName(
          Utils.getPackageName(short.class), short.class.getSimpleName(), "S");
  public static final PrimitiveTypeName BOOLEAN =
      new PrimitiveTypeName(
          Utils.getPackageName(boolean.class), boolean.class.getSimpleName(), "Z");
  public static final PrimitiveTypeName VOID =
      new PrimitiveTypeName(Utils.getPackageName(void.class), void.class.getSimpleName(), "V");

  /**
   * Holds the eight value primitives in this order; VOID is left out, so iterating this list never
   * yields the void type.
   */
  public static final List<PrimitiveTypeName> ALL_PRIMITIVES =
      Arrays.asList(BYTE, BOOLEAN, CHAR, DOUBLE, FLOAT, INT, LONG, SHORT);

  /**
   * Not part of equals or hashCode, which TypeName bases on package and type name only.
   */
  private String descriptor;

  private PrimitiveTypeName(String packageName, String typeName, String descriptor) {
    super(packageName, typeName);
    this.descriptor = descriptor;
  }

  @Override
  public boolean isArray() {
    return false;
  }

  @Override
  public boolean isPrimitive() {
    return true;
  }

  @Override
  public String getTypeDescriptor() {
    return descriptor;
  }

  /**
   * Returns the matching constant for an exact single-letter descriptor; anything else, such as
   * "[I" or a lowercase "i", throws IllegalArgumentException. TypeName.ofDescriptor calls this
   * only after checking that the length is one.
   */
  public static TypeName ofDescriptor(String descriptor) throws IllegalArgumentException {
    switch (descriptor) {
      case "B":
        return BYTE;
      case "C":
        return CHAR;
      case "D":
        return DOUBLE;
      case "F":
        return FLOAT;
      case "I":
        return INT;
      case "J":
        return LONG;
      case "S":
        return SHORT;
      case "Z":
        return BOOLEAN;
      case "V":
        return VOID;
      default:
        throw new IllegalArgumentException("Unexpected primitive type descriptor: " + descriptor);
    }
  }
}
