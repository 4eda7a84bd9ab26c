package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.runtime.util.StringFormat;

/**
 * Identity of a member (ie. field or method) of a class.
 *
 * <p>
 * Equality and hashing use {@link #id}.
 */
public final class MemberId implements Comparable {
  // Member id
  public final int id;
  // Owner class name
  public final String className;
  // Member name
  public final String methodName;
  // Member descriptor
  public final String descriptor;

  // Member kind
  public final MemberKind kind;
  // Whether the member is static
  public final boolean isStatic;

  public MemberId(
      int id, //
      MemberKind kind, //
      String className, //
      String methodName, //
      String descriptor, //
      boolean isStatic) {
    this.id = id;
    this.className = className;
    this.methodName = methodName;
    this.descriptor = descriptor;
    this.kind = kind;
    this.isStatic = isStatic;
  }

  @Override
  public final String toString() {
    return StringFormat.format("id %08x, kind '%s', class '%s', method '%s', descr '%s', " // 
      + "static %b", id, kind, className, methodName, descriptor, isStatic);
  }

  /**
   * The hash uses only id, consistent with equals.
   */
  @Override
  public final int hashCode() {
    return id;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (!(obj instanceof MemberId)) {
      return false;
    }

    // Two instances with the same id are equal even if their names or descriptors differ.
    return id == ((MemberId) obj).id;
  }

  /**
   * Equal ids compare as equal; otherwise members are ordered by class name,
   * member name and descriptor.
   */
  @Override
  public final int compareTo(Object obj) {
    // Passing anything other than a MemberId throws ClassCastException.
    MemberId other = (MemberId) obj;
    MemberId self = this;

    if (self.id == other.id) {
      return 0;
    }

    int cmp;

    // Members with different ids but identical class, member name and descriptor compare as 0.
    if ((cmp = self.className.compareTo(other.className)) == 0) {
      cmp = self.methodName.compareTo(other.methodName);
    }

    if (cmp == 0) {
      cmp = self.descriptor.compareTo(other.descriptor);
    }

    return cmp;
  }
}
