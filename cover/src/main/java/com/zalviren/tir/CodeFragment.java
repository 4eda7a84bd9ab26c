package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.expr.nodes.Expression;

import java.util.List;

/** Steps to add to a test, with the value they compute. */
public class CodeFragment extends Body {

  public CodeFragment(final List<?> statements, final Expression result) {
    super(statements, result);
  }

  /**
   * The fragment for a test whose types the resolver gives: the same steps, whose types are
   * those of the classes they were made of.
   */
  public CodeFragment rebind(final ClassLoaderTypes types) {
    return this;
  }
}
