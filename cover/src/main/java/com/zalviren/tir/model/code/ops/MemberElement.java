package com.zalviren.tir.model.code.ops;

/** An element of code that calls, reads or writes a member of a class: calls and field steps. */
public interface MemberElement extends CodeElement {

  /** The class of the member: the class declaring the method, or the type owning the field. */
  Class<?> getDeclaringClass();
}
