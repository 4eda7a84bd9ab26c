package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.util.StringFormat;

/** Identifies one member of a class. */
public final class MethodId implements Comparable {
  public final int uniqueId;

  public final String className;

  public final String methodName;

  public final String descriptor;

  public final MethodKind kind;

  public final boolean isStatic;

  /** Constructs a method id. */
  public MethodId(
      int uniqueId,
      MethodKind kind,
      String className,
      String methodName,
      String descriptor,
      boolean isStatic) {
    this.uniqueId = uniqueId;
    this.className = className;
    this.methodName = methodName;
    this.descriptor = descriptor;
    this.kind = kind;
    this.isStatic = isStatic;
  }

  @Override
  public final String toString() {
    // %08x pads the id to eight hex digits; 255 prints as "000000ff".
    return StringFormat.format(
        "id %08x, kind '%s', class '%s', method '%s', descr '%s', static %b",
        uniqueId, kind, className, methodName, descriptor, isStatic);
  }

  /**
   * Returns a hash code value for the method id; must match the equals method.
   *
   * <p>NOTE: it just returns the unique id
   */
  @Override
  public final int hashCode() {
    // Agrees with equals, which also compares only uniqueId.
    return uniqueId;
  }

  /** Uses the unique id to compare for equality. */
  @Override
  public final boolean equals(Object other) {
    if (other == null) return false;
    if (!(other instanceof MethodId)) return false;
    if (uniqueId == ((MethodId) other).uniqueId) return true;
    return false;
  }

  @Override
  public final int compareTo(Object other) {
    // An argument that is not a MethodId throws ClassCastException.
    MethodId otherId = (MethodId) other;
    MethodId thisId = this;
    // The same unique id means the same method.
    if (otherId.uniqueId == thisId.uniqueId) return 0;
    // Ordered by class name, then method name, then descriptor. kind and isStatic take no part, so
    // different ids with the same three strings compare as 0.
    int delta;
    if ((delta = thisId.className.compareTo(otherId.className)) == 0) {
      delta = thisId.methodName.compareTo(otherId.methodName);
    }
    if (delta == 0) {
      delta = thisId.descriptor.compareTo(otherId.descriptor);
    }
    return delta;
  }
}
