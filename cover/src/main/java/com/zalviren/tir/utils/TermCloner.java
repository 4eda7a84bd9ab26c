package com.zalviren.tir.utils;

import com.zalviren.tir.model.context.GenerationContext;
import com.zalviren.tir.term.core.Term;

/**
 * Copies terms for use in another place of a test. A term's steps compute values, which a copy
 * may share: the copy is a term of its own over the same steps.
 */
public final class TermCloner {

  private TermCloner() {
  }

  /** What a copy keeps of the original besides its steps. */
  public static final class Options {
  }

  /** A copy of the term for the types of the context; the steps are shared. */
  public static Term copy(final Term term, final GenerationContext context, final Options options,
      final boolean deep) {
    return new Term(term.statements(), term.result());
  }
}
