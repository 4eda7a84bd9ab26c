/*
 * Measures where fuzzing time goes, using Apache Commons StopWatch instances arranged in named
 * groups, each with a total watch and per-segment watches. Callers open a TimerScope from one of
 * the time methods in a try-with-resources block. The scope starts or resumes the chosen watch and
 * suspends it again on close, so time accumulates over many short scopes. startRound and recordLap
 * cut the overall total into per-lap durations, and closing a miscellaneous scope records that
 * scope's own duration. buildReport reads all watches and works out each group's unsegmented
 * remainder and its share of the total.
 */
package com.zalviren.fuzztest.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.zalviren.cover.commons.timing.TimeSegment;
import com.zalviren.cover.commons.timing.TimeSeriesView;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.action.AppendAction;
import com.zalviren.fuzztest.action.AppendCoverStepsStep;
import com.zalviren.fuzztest.action.ApplyFunctionStep;
import com.zalviren.fuzztest.action.CandidateExpander;
import com.zalviren.fuzztest.action.ReplaceStep;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

public class PhaseTimer {
  private static final Logger LOGGER = LoggerFactory.getLogger(PhaseTimer.class);

  /**
   * The timeline group's total is the overall watch, and parsing, execution, other analysis and
   * miscellaneous are its segments. buildReport treats the five other group totals as parts of
   * execution time.
   */
  TimerGroup timeline = new TimerGroup("DFL-TL");
  TimerGroup objectAssign = new TimerGroup("DFL-UOA");
  TimerGroup staticAnalysis = new TimerGroup("DFL-SA");
  TimerGroup argumentAnalysis = new TimerGroup("DFL-AA");
  TimerGroup mockMethodAnalysis = new TimerGroup("DFL-MMA");
  TimerGroup staticCallAnalysis = new TimerGroup("DFL-SCA");

  /**
   * Field initializers run in declaration order, so the groups above must be declared before any
   * watch taken from them; otherwise this would read a null group.
   */
  private final StopWatch totalWatch = this.timeline.getTotal();
  /**
   * Total-watch time at the previous lap boundary, in milliseconds.
   */
  private long lastLapMillis = 0;
  // Lap durations in milliseconds.
  private final List<Long> laps = new ArrayList<>();
  // Durations of each closed miscellaneous scope in milliseconds.
  private final List<Long> instrumentedDurations = new ArrayList<>();

  private final StopWatch parseWatch = this.timeline.newSegment("pa");
  private final StopWatch executionWatch = this.timeline.newSegment("ea");

  private final StopWatch objectAssignTotal = this.objectAssign.getTotal();
  private final StopWatch inputTypeProcessing = this.objectAssign.newSegment("itp");

  private final StopWatch outputProcessing = this.objectAssign.newSegment("op");

  private final StopWatch staticAnalysisTotal = this.staticAnalysis.getTotal();
  private final StopWatch userCodeInspection = this.staticAnalysis.newSegment("uci");
  /**
   * Uses the same id as userCodeInspection but sits in the argument group; newSegment rejects
   * duplicate ids only within one group.
   */
  private final StopWatch argumentUserCodeInspection = this.argumentAnalysis.newSegment("uci");

  private final StopWatch staticCallPrep = this.staticAnalysis.newSegment("cp");

  private final StopWatch argumentAnalysisTotal = this.argumentAnalysis.getTotal();
  /**
   * The id "cp" is also used by staticCallPrep, which is allowed because that watch belongs to
   * another group.
   */
  private final StopWatch argumentCallProcessing = this.argumentAnalysis.newSegment("cp");

  /**
   * The mock and static-call groups get no segments, so their report rows show only totals.
   */
  private final StopWatch mockAnalysisTotal = this.mockMethodAnalysis.getTotal();

  private final StopWatch staticCallAnalysisTotal = this.staticCallAnalysis.getTotal();

  private final StopWatch otherAnalysis = this.timeline.newSegment("oa");

  private final StopWatch miscellaneous = this.timeline.newSegment("etc");

  /** Resets the lap marker and returns a scope timing the total. */
  public final TimerScope startRound() {
    // The lap marker moves to totalWatch's accumulated time, so the first lap of a round excludes
    // earlier rounds.
    this.lastLapMillis = this.totalWatch.getTime(TimeUnit.MILLISECONDS);
    // The first scope starts totalWatch and later ones resume it. Closing suspends it, so
    // getTotalSeconds and buildReport read time accumulated across rounds.
    return new TimerScope(this.totalWatch);
  }

  public final double getTotalSeconds() {
    // Example: 1500 ms accumulated gives 1.5 seconds.
    return this.totalWatch.getTime(TimeUnit.MILLISECONDS) / 1E3;
  }

  /** Calculates the lap's duration and appends it to the record. */
  public final void recordLap() {
    // Example: a round marked at 1000 ms and a lap recorded at 1250 ms appends 250 and moves the
    // marker to 1250, so the next lap is measured from there.
    final long nowMillis = this.totalWatch.getTime(TimeUnit.MILLISECONDS);
    this.laps.add(nowMillis - this.lastLapMillis);
    this.lastLapMillis = nowMillis;
  }

  public final List<Long> getLaps() {
    // Returns the field itself, so a list obtained earlier also shows laps recorded later.
    return this.laps;
  }

  public final List<Long> getDurations() {
    return this.instrumentedDurations;
  }

  public final TimerScope timeParsing() {
    return new TimerScope(this.parseWatch);
  }

  public final TimerScope timeByTarget(final Action action) {
    // instanceof also matches subclasses of CandidateExpander. Any other action, including null,
    // is timed as other analysis.
    if (action instanceof CandidateExpander) {
      return new TimerScope(this.executionWatch);
    }
    return new TimerScope(this.otherAnalysis);
  }

  public final TimerScope timeByClass(final Class<?> actionClass) {
    // Matching uses exact class equality, so a subclass of any of these four classes falls through
    // to the static-call group. A null class throws NullPointerException here.
    if (actionClass.equals(ReplaceStep.class)) {
      return new TimerScope(this.objectAssignTotal);
    } else if (actionClass.equals(ApplyFunctionStep.class)) {
      return new TimerScope(this.staticAnalysisTotal);
    } else if (actionClass.equals(AppendAction.class)) {
      return new TimerScope(this.argumentAnalysisTotal);
    } else if (actionClass.equals(AppendCoverStepsStep.class)) {
      return new TimerScope(this.mockAnalysisTotal);
    } else {
      return new TimerScope(this.staticCallAnalysisTotal);
    }
  }

  public final TimerScope timeInputTypeProcessing() {
    return new TimerScope(this.inputTypeProcessing);
  }

  public final TimerScope timeOutputProcessing() {
    return new TimerScope(this.outputProcessing);
  }

  public final TimerScope timeUserCodeInspection() {
    return new TimerScope(this.userCodeInspection);
  }

  public final TimerScope timeArgumentCallProcessing() {
    return new TimerScope(this.argumentCallProcessing);
  }

  public final TimerScope timeArgumentInspection() {
    return new TimerScope(this.argumentUserCodeInspection);
  }

  public final TimerScope timeStaticCallPrep() {
    return new TimerScope(this.staticCallPrep);
  }

  public final TimerScope timeMiscellaneous() {
    return new TimerScope(this.miscellaneous);
  }

  public final void buildReport() {
    final long totalLapMillis = this.totalWatch.getTime(TimeUnit.MILLISECONDS);
    final long parsingMillis = this.parseWatch.getTime(TimeUnit.MILLISECONDS);

    // With a zero total every percentage would divide by zero, so the whole report is skipped.
    if (totalLapMillis == 0) {
      return; // Lap timer wasn't started/activated
    }

    final long executionMillis = this.executionWatch.getTime(TimeUnit.MILLISECONDS);

    final long otherAnalysisMillis = this.otherAnalysis.getTime(TimeUnit.MILLISECONDS);
    final long miscellaneousMillis = this.miscellaneous.getTime(TimeUnit.MILLISECONDS);
    // Sum of the timeline's four segments; the last row shows the total minus this sum as
    // untracked time.
    final long segmentedMillis =
        parsingMillis + executionMillis + otherAnalysisMillis + miscellaneousMillis;

    final long userObjectAssignMillis = this.objectAssignTotal.getTime(TimeUnit.MILLISECONDS);
    final long staticAnalysisMillis = this.staticAnalysisTotal.getTime(TimeUnit.MILLISECONDS);
    final long argumentAnalysisMillis = this.argumentAnalysisTotal.getTime(TimeUnit.MILLISECONDS);
    final long mockMethodAnalysisMillis = this.mockAnalysisTotal.getTime(TimeUnit.MILLISECONDS);
    final long staticCallAnalysisMillis =
        this.staticCallAnalysisTotal.getTime(TimeUnit.MILLISECONDS);
    // The five group totals are subtracted from execution time to give the execution remainder
    // row.
    final long executionGroupsMillis =
        userObjectAssignMillis
            + staticAnalysisMillis
            + argumentAnalysisMillis
            + mockMethodAnalysisMillis
            + staticCallAnalysisMillis;

    final long inputTypeProcessMillis = this.inputTypeProcessing.getTime(TimeUnit.MILLISECONDS);
    final long outputProcessMillis = this.outputProcessing.getTime(TimeUnit.MILLISECONDS);
    // This is subtracted from the object assignment total to give its unsegmented remainder.
    // staticAnalysisSegmentsMillis and argumentAnalysisSegmentsMillis do the same for their groups.
    final long objectAssignSegmentsMillis = inputTypeProcessMillis + outputProcessMillis;

    final long inspectMillis = this.userCodeInspection.getTime(TimeUnit.MILLISECONDS);
    final long staticCallPrepMillis = this.staticCallPrep.getTime(TimeUnit.MILLISECONDS);
    final long staticAnalysisSegmentsMillis = inspectMillis + staticCallPrepMillis;

    final long argumentInspectMillis = this.argumentUserCodeInspection.getTime(TimeUnit.MILLISECONDS);
    final long argumentCallProcessMillis = this.argumentCallProcessing.getTime(TimeUnit.MILLISECONDS);
    // Example: argument analysis at 300 ms with inspection at 120 and call processing at 80 leaves
    // a 100 ms remainder row. None of these differences is clamped, so a segment timed outside its
    // group's total makes the remainder negative.
    final long argumentAnalysisSegmentsMillis = argumentInspectMillis + argumentCallProcessMillis;

    // Formatted report rows; they are built but not emitted.
    final Object[] reportRows =
        new Object[] {
            String.format("%6.0fms", (double) totalLapMillis),
            formatDurationWithPercent(parsingMillis, totalLapMillis),
            formatDurationWithPercent(executionMillis, totalLapMillis),
            formatDurationWithPercent(userObjectAssignMillis, totalLapMillis),
            formatDurationWithPercent(inputTypeProcessMillis, totalLapMillis),
            formatDurationWithPercent(outputProcessMillis, totalLapMillis),
            formatDurationWithPercent(userObjectAssignMillis - objectAssignSegmentsMillis, totalLapMillis),
            formatDurationWithPercent(staticAnalysisMillis, totalLapMillis),
            formatDurationWithPercent(inspectMillis, totalLapMillis),
            formatDurationWithPercent(staticCallPrepMillis, totalLapMillis),
            formatDurationWithPercent(staticAnalysisMillis - staticAnalysisSegmentsMillis, totalLapMillis),
            formatDurationWithPercent(argumentAnalysisMillis, totalLapMillis),
            formatDurationWithPercent(argumentInspectMillis, totalLapMillis),
            formatDurationWithPercent(argumentCallProcessMillis, totalLapMillis),
            formatDurationWithPercent(argumentAnalysisMillis - argumentAnalysisSegmentsMillis, totalLapMillis),
            formatDurationWithPercent(mockMethodAnalysisMillis, totalLapMillis),
            formatDurationWithPercent(staticCallAnalysisMillis, totalLapMillis),
            formatDurationWithPercent(executionMillis - executionGroupsMillis, totalLapMillis),
            formatDurationWithPercent(otherAnalysisMillis, totalLapMillis),
            formatDurationWithPercent(miscellaneousMillis, totalLapMillis),
            formatDurationWithPercent(totalLapMillis - segmentedMillis, totalLapMillis),
        };
  }

  /**
   * The long arguments widen to double. Example: 250 of 1000 ms formats as "   250ms ( 25.0%)",
   * with the duration padded to six characters and the percentage to five.
   */
  private static String formatDurationWithPercent(
      final double durationMillis, final double totalMillis) {
    return String.format("%6.0fms (%5.1f%%)", durationMillis, durationMillis * 100 / totalMillis);
  }

  public static void suspendWatch(final StopWatch sw) {
    try {
      // Only a started watch is suspended. An IllegalStateException from suspend is swallowed, so
      // closing a scope never fails here.
      if (sw.isStarted()) {
        sw.suspend();
      }
    } catch (final IllegalStateException e) {
      // Ignored: the watch could not be suspended in its current state.
      return;
    }
  }

  /**
   * A named set of watches exposed as a TimeSeriesView: one total watch plus segment watches keyed
   * by id. The total is its own watch and does not add up its segments.
   */
  public static final class TimerGroup implements TimeSeriesView {
    private final String groupId;
    private final StopWatch total;
    private final Map<String, StopWatch> segmentWatches;

    public TimerGroup(final String id) {
      this.groupId = id;
      this.total = new StopWatch(id + "-total");
      // LinkedHashMap keeps segments in creation order, which is the order getTimeSegments reports
      // them in.
      this.segmentWatches = new LinkedHashMap<>();
    }

    public final StopWatch getTotal() {
      return this.total;
    }

    /**
     * Segment ids must be unique within the group; a repeated id throws IllegalArgumentException,
     * so each PhaseTimer field gets its own watch.
     */
    public final StopWatch newSegment(final String id) {
      if (this.segmentWatches.containsKey(id)) {
        throw new IllegalArgumentException("TimeSegmentId already present: " + id);
      }
      final StopWatch sw = new StopWatch(id);
      this.segmentWatches.put(id, sw);
      return sw;
    }

    @Override
    public final String getId() {
      return this.groupId;
    }

    @Override
    public final long getTotalDurationNano() {
      // Reported in nanoseconds, while PhaseTimer itself reads its watches in milliseconds.
      return this.total.getNanoTime();
    }

    @Override
    public final List<TimeSegment> getTimeSegments() {
      final List<TimeSegment> result = new ArrayList<>();
      for (final Map.Entry<String, StopWatch> currTimer : this.segmentWatches.entrySet()) {
        final TimeSegment report =
            new TimeSegment(currTimer.getKey(), currTimer.getValue().getNanoTime());
        result.add(report);
      }
      return result;
    }

    @Override
    public final boolean equals(final Object other) {
      return this.sameAs(other);
    }

    @Override
    public final int hashCode() {
      return this.computeHash();
    }
  }

  /**
   * Use with try-with-resources: construction resumes or starts the watch, and close suspends it
   * when this scope was the one that resumed or started it.
   * As an inner class, it is bound to the enclosing PhaseTimer.
   */
  public final class TimerScope implements AutoCloseable {
    private final StopWatch watch;
    private PhaseTimer owner;
    private long startMillis;
    private boolean suspendOnClose;

    private TimerScope(final StopWatch watch) {
      // Keep a reference to the PhaseTimer instance of this watch to allow post-processing on
      // closure
      this.owner = PhaseTimer.this;
      this.watch = watch;
      // Read before the watch is resumed, so close can subtract it from the watch's later time.
      this.startMillis = watch.getTime(TimeUnit.MILLISECONDS);
      // Only a scope that itself resumed or started the watch suspends it on close. A nested scope
      // on an already running watch leaves it running, so the outer scope's timing goes on. If
      // start or resume throws, the flag stays false and close does not suspend.
      try {
        if (watch.isSuspended()) {
          watch.resume();
          this.suspendOnClose = true;
        } else if (watch.isStopped()) {
          watch.start();
          this.suspendOnClose = true;
        }
      } catch (final IllegalStateException e) {
        /* Suspend and resuming timer does not matter, not even to log. */
      }
    }

    @Override
    public final void close() {
      if (this.suspendOnClose) {
        PhaseTimer.suspendWatch(this.watch);
      }
      // Durations of the miscellaneous segment are also recorded individually
      if (this.watch == this.owner.miscellaneous) {
        this.owner.instrumentedDurations.add(
            this.watch.getTime(TimeUnit.MILLISECONDS) - this.startMillis);
      }
    }
  }
}
