package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.runtime.InvocationRecorder.ShadowVisitor;

/**
 * Descriptor for a member.
 */
public final class MethodId implements Comparable {
  /**
   * The member id.
   */
  public final int id;

  /**
   * The method defining class name.
   */
  public final String className;

  /**
   * The method name.
   */
  public final String methodName;

  /**
   * The method descriptor.
   */
  public final String descriptor;

  /**
   * The kind of the member.
   */
  public final MemberKind kind;

  /**
   * Whether the member is static.
   */
  public final boolean isStatic;

  public MethodId(int id, MemberKind kind, String className, String methodName, String descriptor,
                  boolean isStatic) {
    this.id = id;
    this.className = className;
    this.methodName = methodName;
    this.descriptor = descriptor;
    this.kind = kind;
    this.isStatic = isStatic;
  }

  /**
   * Return a descriptive string for the member - typically for report logging.
   *
   * @return a string description for the tracked member.
   */
  @Override
  public final String toString() {
    // Formatted by ShadowVisitor.format, so "%08x" does not produce zero-padded hex. The id is
    // appended like any other argument.
    return ShadowVisitor.format(
        "id %08x, kind '%s', class '%s', method '%s', descr '%s', static %b",
        this.id, this.kind, this.className, this.methodName, this.descriptor, this.isStatic);
  }

  /**
   * Hash-code computation for member descriptors.
   *
   * @return an int hash for the member descriptor.
   */
  @Override
  public final int hashCode() {
    // Uses only the id, matching equals.
    return this.id;
  }

  /**
   * Equality for member. Return <code>true</code> if <code>obj</code> is for the same member,
   * <code>false</code> otherwise.
   *
   * @param obj an object or <code>null</code>.
   * @return whether <code>obj</code> is for the same member.
   */
  @Override
  public final boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (!(obj instanceof MethodId))
      return false;
    // Names, descriptor, kind and static flag are ignored: two instances with the same id are
    // equal.
    if (this.id == ((MethodId) obj).id)
      return true;
    return false;
  }

  /**
   * Ordering for method descriptors.
   *
   * @param object the object to compare to.
   * @return a comparison between <code>this</code> and <code>object</code>.
   */
  @Override
  public final int compareTo(Object object) {
    // With a raw Comparable, a non-MethodId argument throws ClassCastException and a null throws
    // NullPointerException.
    final MethodId other = (MethodId) object;
    // Different ids fall back to name order, so two different ids with identical class, method and
    // descriptor compare as 0 even though equals returns false.
    return this.id == other.id /* shortcut */ ? 0 : compareToHard(other);
  }

  /**
   * Comparison between MethodId instances.
   *
   * <p>This function is called when the ids are not matching, and perform
   * a lexicographic order based on the class name, method name, and descriptor.</p>
   *
   * @param other the other MethodId to compare to.
   * @return a negative, zero or positive value as per the lexicographic order.
   */
  private int compareToHard(MethodId other) {
    final MethodId self = this;
    // The order is class name, then method name, then descriptor, each by String.compareTo.
    int value = self.className.compareTo(other.className);
    if (value == 0) {
      value = self.methodName.compareTo(other.methodName);
    }

    if (value == 0) {
      value = self.descriptor.compareTo(other.descriptor);
    }

    return value;
  }

}
