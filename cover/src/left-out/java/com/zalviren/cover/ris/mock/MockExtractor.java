package com.zalviren.cover.ris.mock;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.extraction.ExtractionOptions;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.c.a.resolve.ChainedValueResolver;
import com.zalviren.tir.filter.TypeFilter;

import org.slf4j.Logger;

/**
 * Transform tests that operate over unknown values based on stored information in the Trace
 *
 * <p>Planning and flow arrangement are repeated until no more creations are pending.
 */
public class MockExtractor extends PipelineStage {

    private static final Logger LOG = LoggerFactory.getLogger(MockExtractor.class);
    private final TypeFilter pipeline;
    private final ExtractionOptions fileLoader;

    public MockExtractor(TypeFilter pipeline, ExtractionOptions fileLoader) {
        this.pipeline = pipeline;
        this.fileLoader = fileLoader;
    }

    /** Iterates over blocks and their unknown leaves */
    @Override
    public final void execute(TestDocument context) {

        StepGraph model = context.inputFlow;
        // Without mocked instances there is nothing to plan.
        if (model.getInstances().isEmpty()) {
            return;
        }

        // The planner and arranger are built once and reused in every iteration.
        MockPlanner planner = new MockPlanner(context, fileLoader);
        ClassLoader resourceLoader = context.trace.getClassLoader();

        final ChainedValueResolver valueResolver_;
        valueResolver_ = new ChainedValueResolver(context, resourceLoader, this.pipeline, this.fileLoader);
        FlowArranger arranger = new FlowArranger(context, valueResolver_);

        // Counting starts at 1, so at most 50 planning passes run. The AssertionError is thrown
        // whether or not assertions are enabled.
        for (int i = 1; ; i++) {

            if (i > 50) {
                throw new AssertionError("Mock extraction algorithm iterated for too many times");
            }

            // Plan, then modify, plan again.
            planner.planMocks();

            // When planning leaves no pending creations, flow arrangement is skipped and
            // extraction ends.
            if (model.getCreations().isEmpty()) {
                break;
            }

            arranger.arrangeFlow();
        }
    }
}
