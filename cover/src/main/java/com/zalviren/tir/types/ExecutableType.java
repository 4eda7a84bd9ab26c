package com.zalviren.tir.types;

import com.zalviren.tir.term.executable.ExecutableTerm;

/** The type of an executable, as members are ordered by it: its JVM name and descriptor. */
public final class ExecutableType {

  private final ExecutableTerm executable;

  public ExecutableType(final ExecutableTerm executable) {
    this.executable = executable;
  }

  /** The name and descriptor, such as {@code equals(Ljava/lang/Object;)Z}. */
  public String getJvmName() {
    return executable.getName() + executable.getDescriptor();
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof ExecutableType && executable.equals(((ExecutableType) other).executable);
  }

  @Override
  public int hashCode() {
    return executable.hashCode();
  }

  @Override
  public String toString() {
    return getJvmName();
  }
}
