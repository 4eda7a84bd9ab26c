package com.zalviren.tir.expr;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import javax.annotation.Nullable;

/** The class of a type, as a value that matches the type: {@code Type.class}. */
public class TypeMatcher extends CookieHandle {

  /**
   * @param type the type matched
   * @param name what the matched value is named, if anything
   */
  public TypeMatcher(final TypeModel type, @Nullable final String name) {
    super(Term.of(Class.class), ((Term) type).getJavaClass());
  }
}
