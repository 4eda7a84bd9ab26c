/*
 * Stage that runs a MockClassResolver's resolveAll pass over the document.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.cover.ris.extraction.TestDocument;

public final class ResolveClassesStage extends PipelineStage {

  @Override
  public final void execute(final TestDocument document) {
    // A new resolver per call, since it captures the document's graph, trace and target when
    // constructed.
    MockClassResolver resolver = new MockClassResolver(document);
    resolver.resolveAll();
  }
}
