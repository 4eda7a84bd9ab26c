package com.zalviren.tir.model.invocation.target;

import com.zalviren.tir.term.executable.Term;

/** The value a member is used on, by its type. */
public interface TypedReference {

  Term getType();
}
