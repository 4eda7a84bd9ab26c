package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** The writer the value rules write a value with, to build it into a code fragment. */
public class TestWriterFactory extends TestWriter {

  protected TestWriterFactory(final ClassLoaderTypes types) {
    super(types);
  }

  public static TestWriterFactory create(final ClassLoaderTypes types) {
    return new TestWriterFactory(types);
  }

  /** The steps written and the value, which they compute. */
  public CodeFragment build(final Expression value) {
    return new CodeFragment(collect(value), value);
  }
}
