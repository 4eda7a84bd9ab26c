package com.zalviren.tir;

import com.zalviren.reflection.MethodArguments;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expression.ValueArgument;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.steps.InvocationStep;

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

  /**
   * A call of the method on the receiver, with the given arguments for the parameters of their
   * types and default values for the others.
   */
  public InvocationStep call(final ExecutableInvocation method, final Expression receiver,
      final MethodArguments parameters, final ValueArgument... given) {
    return invokeMethod(method, receiver, parameters.write(this, given));
  }
}
