/*
 * Node source for generated test methods. It hands its command, solver factory and class-loader
 * holders unchanged to PreprocessedNodeSource, and reports TEST_METHOD as its kind.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.cover.commons.reflect.MethodGroup;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** Node source for a test method. */
public final class TestMethodStep extends PreprocessedNodeSource {

  TestMethodStep(CodeGenerationCommand command,
      SymbolSolverFactory symbolSolverFactory,
      AtomicReference<MethodGroup> classLoaderSupplier,
      Optional<MethodGroup> jerseyInterfaceClassLoader) {
    super(command, symbolSolverFactory, classLoaderSupplier, jerseyInterfaceClassLoader);
  }

  /**
   * This kind is the location rewriters receive for snippets from this source.
   */
  @Override
  final BasicCodeGenerationLocation getKind() {
    return BasicCodeGenerationLocation.TEST_METHOD;
  }
}
