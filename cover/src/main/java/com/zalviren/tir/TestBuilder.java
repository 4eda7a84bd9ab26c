package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.List;

/** The writer a test method is built with, from calls of the method under test. */
public class TestBuilder extends ExpressionFactory {

  protected TestBuilder(final ClassLoaderTypes types) {
    super(types);
  }

  public static TestBuilder create(final BuilderContext context) {
    return new TestBuilder(context.getTypes());
  }

  /** The test method of the executable, acting by the steps. */
  public TestMethod buildTest(final ExecutableInvocation target, final List<? extends Expression> act) {
    return new TestMethod(buildCase(target, act));
  }
}
