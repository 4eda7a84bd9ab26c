/*
 * Identifies a class member by either an executable type or a field name, with exactly one of the
 * two set through the two factories. Equality and hashing use both parts. Ordering puts every
 * executable key before every field key, sorts executables by JVM name and sorts fields by name,
 * so the keys can serve as sort keys for grouping.
 */
package com.zalviren.fuzztest.member;

import com.zalviren.tir.types.ExecutableType;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Key that identifies either an executable or a field.
 */
public class MemberKey implements Comparable {
  @Nullable private final ExecutableType executableType;
  @Nullable private final String fieldName;

  private MemberKey(@Nullable ExecutableType executableType, @Nullable String fieldName) {
    // The check runs only when assertions are enabled, so forExecutable(null) or forField(null)
    // still builds a key with both parts null.
    assert executableType == null ^ fieldName == null
        : "Exactly one of executableType and fieldName must be null";
    this.executableType = executableType;
    this.fieldName = fieldName;
  }

  /** Creates an {@link MemberKey} for executables. */
  public static MemberKey forExecutable(ExecutableType type) {
    return new MemberKey(type, null);
  }

  /** Creates an {@link MemberKey} for fields. */
  public static MemberKey forField(String field) {
    return new MemberKey(null, field);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof MemberKey)) {
      return false;
    }
    MemberKey otherMethod = (MemberKey) obj;
    return Objects.equals(executableType, otherMethod.executableType)
        && Objects.equals(fieldName, otherMethod.fieldName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(executableType, fieldName);
  }

  @Override
  public int compareTo(Object obj) {
    MemberKey other = (MemberKey) obj;
    ExecutableType thisType = this.executableType;
    ExecutableType otherType = other.executableType;

    // Two field keys compare their names lexicographically.
    if (thisType == null && otherType == null) {
      assert this.fieldName != null && other.fieldName != null : "Expected non-null field names";
      return this.fieldName.compareTo(other.fieldName);
    }

    // Two executable keys compare by JVM name alone, not by the full type.
    if (thisType != null && otherType != null) {
      String thisJvmName = thisType.getJvmName();
      String otherJvmName = otherType.getJvmName();
      return thisJvmName.compareTo(otherJvmName);
    }

    // Mixed case: a field key compared with an executable key returns 1, so field keys sort after
    // all executable keys.
    return thisType == null ? 1 : -1;
  }
}
