package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.List;

/** The writer of a test file: its tests are built from what it writes. */
public class TestFileWriter extends TestFile {

  protected TestFileWriter(final ClassLoaderTypes types) {
    super(types);
  }

  public static TestFileWriter create(final TestFileSpec spec) {
    return new TestFileWriter(spec.getTypes());
  }

  /** The test of the executable, acting by the steps. */
  public TestCase createTestCase(final ExecutableInvocation target, final List<? extends Expression> act) {
    return buildCase(target, act);
  }
}
