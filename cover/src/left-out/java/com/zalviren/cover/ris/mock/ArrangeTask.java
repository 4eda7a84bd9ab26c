/*
 * Arranges the input flow of one test document in place. It registers the document's target record
 * in the input flow graph's registry, then builds a ChainedValueResolver from the document, the
 * trace's class loader, the type filter and the extraction options. It hands that resolver and the
 * document to a FlowArranger, which does all of the rewriting.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.extraction.ExtractionOptions;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.c.a.resolve.ChainedValueResolver;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.tir.filter.TypeFilter;

import org.slf4j.Logger;

/**
 * Arranges the input flow of a test document, resolving its unknown steps through a {@link
 * FlowArranger}.
 *
 * @see StepGraph
 * @see FlowArranger
 */
public class ArrangeTask extends PipelineStage {

  private static final Logger logger = LoggerFactory.getLogger(ArrangeTask.class);
  private final ExtractionOptions options;
  private final TypeFilter typeFilter;

  public ArrangeTask(TypeFilter typeFilter, ExtractionOptions options) {
    this.typeFilter = typeFilter;
    this.options = options;
  }

  @Override
  public final void execute(TestDocument document) {
    final InvocationRecord target = document.target;
    final StepGraph g = document.inputFlow;
    // Registering the target before the resolver and arranger are built means the registry already
    // holds it when arranging begins.
    g.getRegistry().register(document.target);
    final ClassLoader loader = document.trace.getClassLoader();

    final ChainedValueResolver resolver =
        new ChainedValueResolver(document, loader, typeFilter, options);

    final FlowArranger rewriter = new FlowArranger(document, resolver);
    rewriter.arrangeFlow();
  }
}
