package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.term.core.Term;

/** The writer the object providers build terms with. */
public class TermBuilder extends TestWriter {

  protected TermBuilder(final ClassLoaderTypes types) {
    super(types);
  }

  public static TermBuilder create(final ClassLoaderTypes types) {
    return new TermBuilder(types);
  }

  /** The steps written and the value, which they compute. */
  public Term build(final Expression value) {
    return toTerm(value);
  }

  /** A builder over the types of the context's class loader. */
  public static TermBuilder create(final com.zalviren.tir.model.context.GenerationContext context) {
    return new TermBuilder(new ClassLoaderTypes(context.classLoader()));
  }
}
