/*
 * Base type for one step that works on a shared TestDocument.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.cover.ris.extraction.TestDocument;

public abstract class PipelineStage {

  public abstract void execute(TestDocument document);

}
