/*
 * Base of the type names that TypeName.ofDescriptor builds from JVM descriptors; it holds the
 * package and type name, and subclasses supply the array and primitive flags and the descriptor.
 */
package com.zalviren.cover.commons.reflect.typename;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.descriptor.HasTypeDescriptor;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

public abstract class TypeName implements HasTypeDescriptor {

  private final String packageName;
  private final String className;

  public TypeName(String packageName, String className) {
    this.packageName = packageName;
    this.className = className;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getTypeName() {
    return className;
  }

  public abstract boolean isArray();

  public abstract boolean isPrimitive();

  @Override
  public int hashCode() {
    return Objects.hash(packageName, className);
  }

  /**
   * Equal only when both objects have the same runtime class and the same package and type name,
   * so a primitive and a class name with matching strings differ; hashCode uses the same two
   * fields, which keeps the pair consistent.
   */
  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (this == other) {
      return true;
    }
    if (getClass() != other.getClass()) {
      return false;
    }
    final TypeName otherTypeName = (TypeName) other;
    return this.className.equals(otherTypeName.className)
        && this.packageName.equals(otherTypeName.packageName);
  }

  @Override
  public String toString() {
    return getTypeName();
  }

  /** Returns the JVM type descriptor of this type. */
  @JsonIgnore
  public abstract String getTypeDescriptor();

  /**
   * Dispatches on the descriptor's shape in this order: "Ljava/lang/String;" goes to ClassName, a
   * lone letter from BCDFIJSZV goes to PrimitiveTypeName, and "[I" goes to ArrayTypeName; an empty
   * string matches none and throws.
   */
  public static TypeName ofDescriptor(String descriptor) throws IllegalArgumentException {
    if (descriptor.startsWith("L") && descriptor.endsWith(";")) {
      return ClassName.ofDescriptor(descriptor);
    }
    if (descriptor.length() == 1 && "BCDFIJSZV".contains(descriptor)) {
      return PrimitiveTypeName.ofDescriptor(descriptor);
    }
    if (descriptor.startsWith("[")) {
      return ArrayTypeName.ofDescriptor(descriptor);
    }

    throw new IllegalArgumentException("Unknown format of type descriptor: " + descriptor);
  }
}
