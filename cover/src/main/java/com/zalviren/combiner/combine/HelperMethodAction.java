/*
 * Method-declaration action for helper methods; parsing and placement come from
 * PreprocessedNodeSource.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.cover.commons.reflect.MethodGroup;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** A {@link ChangeSetAction} for helper methods. */
public final class HelperMethodAction extends PreprocessedNodeSource {
  HelperMethodAction(
      CodeGenerationCommand source,
      SymbolSolverFactory parseContext,
      AtomicReference<MethodGroup> loader,
      Optional<MethodGroup> methodGroup) {
    super(source, parseContext, loader, methodGroup);
  }

  /**
   * Reported as the change scope when the location has no valid relative position, and paired with
   * that position otherwise.
   */
  @Override
  final BasicCodeGenerationLocation getKind() {
    return BasicCodeGenerationLocation.HELPER_METHOD;
  }
}
