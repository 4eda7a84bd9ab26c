package com.zalviren.tir;

import com.zalviren.tir.model.context.GenerationContext;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** Makes writers of steps of no test yet. */
public final class TestWriters {

  private TestWriters() {
  }

  public static TestWriter forTypes(final ClassLoaderTypes types) {
    return TestWriter.create(types);
  }

  /** A writer over the types of the context's class loader. */
  public static TestWriter forContext(final GenerationContext context) {
    return forTypes(new ClassLoaderTypes(context.classLoader()));
  }
}
