package com.zalviren.tir.expr.access;

import com.zalviren.tir.expr.Value;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.Term;

import java.util.Objects;
import javax.annotation.Nullable;

/** A read of a field: of an object, or static. */
public interface FieldAccess extends Value {

  /** The object whose field is read; none for a static field. */
  @Nullable
  Step getTarget();

  /** The type that declares the field. */
  Term getOwnerType();

  String getFieldName();

  /** The field read, by its owner and name. */
  default Member getMethod() {
    return new Member(getOwnerType().getJavaClass(), getFieldName());
  }

  /** A field by the class that declares it and its name. */
  final class Member {

    private final Class<?> owner;
    private final String name;

    public Member(final Class<?> owner, final String name) {
      this.owner = owner;
      this.name = name;
    }

    public Class<?> getOwner() {
      return owner;
    }

    public String getName() {
      return name;
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof Member && owner.equals(((Member) other).owner)
          && name.equals(((Member) other).name);
    }

    @Override
    public int hashCode() {
      return Objects.hash(owner, name);
    }

    @Override
    public String toString() {
      return owner.getName() + "." + name;
    }
  }
}
