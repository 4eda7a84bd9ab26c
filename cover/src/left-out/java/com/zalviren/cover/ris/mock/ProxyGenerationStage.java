/*
 * Stage that builds a fresh TirTranslator over the document with this stage's extraction options
 * and runs it.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.cover.ris.extraction.ExtractionOptions;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.arrange.TirTranslator;

public final class ProxyGenerationStage extends PipelineStage {

  private final ExtractionOptions mockConfig;

  public ProxyGenerationStage(final ExtractionOptions mockConfig) {
    this.mockConfig = mockConfig;
  }

  @Override
  public final void execute(final TestDocument document) {
    TirTranslator translator = new TirTranslator(
        document, this.mockConfig, false);
    // The result of translate is not kept here, so any effect of this stage comes through the
    // document given to the constructor.
    translator.translate();
  }
}
