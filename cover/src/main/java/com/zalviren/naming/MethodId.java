package com.zalviren.naming;

import java.util.Objects;

/** A method identified by its owner class, name and descriptor. */
public final class MethodId {
  public final String owner;
  public final String name;
  public final String descriptor;

  public MethodId(String owner, String name, String descriptor) {
    this.owner = Objects.requireNonNull(owner);
    this.name = Objects.requireNonNull(name);
    this.descriptor = Objects.requireNonNull(descriptor);
  }

  /** Owner, '.', name and descriptor, for example "a.b.C.foo(I)V". */
  public String qualifiedName() {
    return owner + "." + name + descriptor;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof MethodId)) {
      return false;
    }
    MethodId that = (MethodId) other;
    return owner.equals(that.owner) && name.equals(that.name) && descriptor.equals(that.descriptor);
  }

  @Override
  public int hashCode() {
    return Objects.hash(owner, name, descriptor);
  }

  @Override
  public String toString() {
    return qualifiedName();
  }
}
