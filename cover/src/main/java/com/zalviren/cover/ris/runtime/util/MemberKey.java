package com.zalviren.cover.ris.runtime.util;

/**
 * Looks up a field member by its class name (with dots) and its field name.
 */
public final class MemberKey {
  public final String className;
  public final String memberName;

  public MemberKey(String className, String memberName) {
    this.className = className;
    this.memberName = memberName;
  }

  @Override
  public final int hashCode() {
    return className.hashCode() * 31 + memberName.hashCode();
  }

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof MemberKey)) {
      return false;
    }
    final MemberKey other = (MemberKey) obj;
    return className.equals(other.className) && memberName.equals(other.memberName);
  }

  @Override
  public final String toString() {
    return className + "." + memberName;
  }
}
