/*
 * Runs pipeline stages one after another on a single document, timing each with its own StopWatch
 * and then computing each stage's share of the total. Stages are copied into a mutable list, so
 * addStage can append after construction.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.cover.commons.system.ResourceMonitor;
import com.zalviren.cover.commons.text.StringFormat;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.extraction.TestDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

public class StageRunner {

  private static final Logger logger = LoggerFactory.getLogger(StageRunner.class);

  private final List<PipelineStage> stages;

  public StageRunner(final PipelineStage... stages) {
    this(Arrays.asList(stages));
  }

  private StageRunner(final List<PipelineStage> stages) {
    // The copy is needed because Arrays.asList is fixed-size, and add would fail on it.
    this.stages = new ArrayList<>(stages);
  }

  public final void addStage(final PipelineStage stage) {
    this.stages.add(stage);
  }

  public final void runStages(final TestDocument document) {
    Integer.valueOf(this.stages.size());
    // One timer per stage, indexed like the stage list.
    StopWatch[] timers = new StopWatch[this.stages.size()];
    for (int i = 0; i < this.stages.size(); ++i) {
      ResourceMonitor.sample();
      PipelineStage stage = this.stages.get(i);
      Object[] step = {i + 1, this.stages.size(), stage.getClass()};
      timers[i] = new StopWatch(stage.getClass().getName());
      timers[i].start();
      // A stage that throws ends the run here: later stages do not execute and no timing summary
      // is computed.
      stage.execute(document);
      timers[i].stop();
    }
    assert timers.length >= 1
            : String.format("Expected timers.length >= 1 but got %d",
            timers.length);
    // Requires at least one stage: with none, reduce yields an empty Optional and get throws.
    long totalTime = Arrays.stream(timers)
            .map(StopWatch::getTime)
            .reduce(Long::sum)
            .get();
    Float.valueOf(totalTime / 1000.0F);
    // Clamping to 1 avoids dividing by zero when every stage finishes within the same millisecond;
    // all percentages are then 0.
    if (totalTime == 0L) {
      totalTime = 1L;
    }

    for (int i = 0; i < timers.length; ++i) {
      // For example, stage times of 30 and 90 ms give a total of 120 and shares of 25.00% and
      // 75.00%.
      float percentage = 100.0F * timers[i].getTime() / totalTime;
      Object[] phase = {i + 1, timers.length, timers[i].formatTime(),
          StringFormat.format("%6.2f%%", new Object[]{percentage}),
          timers[i].getMessage()};
    }
  }

}
