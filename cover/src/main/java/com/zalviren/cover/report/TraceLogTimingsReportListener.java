/*
 * Collects the timing series reported for each method group during a generation and writes
 * summaries of them to the debug log. onBeginGeneration empties the queue and onTimings appends
 * one pair per report. logTimings reads the queue in three ways: one line per group with its
 * summed duration, a nested "signature" built from series merged by id across all groups, and a
 * per-segment breakdown of the merged "BS-CS" series. The merging is done by aggregateById, which
 * uses TimeSeriesAggregator to add up total and per-segment nanoseconds. TimeSeriesFormatter
 * renders a series' total, its named segments and its remainder as seconds plus a percentage of a
 * reference total.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.timer.SnapshotTimeSeries;
import com.zalviren.cover.commons.timer.TimeSegment;
import com.zalviren.cover.commons.timer.TimeSeries;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.generation.GenerationListener;
import com.zalviren.cover.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.slf4j.Logger;

/**
 * Collects timing reports per class and writes them to the debug log. The queue is a
 * ConcurrentLinkedQueue, so onTimings can add while logTimings streams it; a stream may or may
 * not see reports added during iteration.
 */
public class TraceLogTimingsReportListener implements GenerationListener {
  private static final Logger logger = LoggerFactory.getLogger(TraceLogTimingsReportListener.class);
  /**
   * A method group equal to this one is labelled "Indexing" in the per-group lines instead of by
   * its class and method names.
   */
  private static MethodGroup indexingTarget;

  /**
   * Each entry pairs a method group with the series reported for it. A group reported twice gives
   * two entries, and therefore two per-group log lines.
   */
  private final Queue<Pair<MethodGroup, List<TimeSeries>>> timingQueue = new ConcurrentLinkedQueue<>();

  @Override
  public final void onBeginGeneration(List<MethodIdentifier> list) {
    // Because the queue is cleared here, logTimings and getTotalSeconds cover only the reports
    // received since the latest generation began.
    timingQueue.clear();
  }

  @Override
  public final void onTimings(MethodGroup classInfo, List<TimeSeries> list) {
    timingQueue.add(Pair.of(classInfo, list));
  }

  public final void logTimings() {
    logger.debug(
        "Timings per method:\n{}",
        timingQueue.stream()
            .flatMap(
                pair -> {
                  MethodGroup target = pair.first;
                  List<TimeSeries> timings = pair.second;
                  long totalNanos =
                      timings.stream()
                          .filter(
                              reportEntry -> {
                                // "CSD" series are left out of a group's sum. For example, with
                                // CSD at 5 s and one other series at 2 s, the group's line shows 2
                                // s.
                                if (reportEntry.getId().equals("CSD")) {
                                  return false;
                                }
                                return true;
                              })
                          .map(TimeSeries::getTotalDurationNano)
                          .reduce(Long::sum)
                          .orElse(0L);

                  // An empty list also gives zero, because the reduce yields an empty Optional and
                  // orElse returns 0. Returning an empty stream lets flatMap drop these groups, so
                  // they produce no line.
                  if (totalNanos == 0L) {
                    return Optionals.streamOf(Optional.<String>empty());
                  }

                  String label;
                  if (target.equals(indexingTarget)) {
                    label = "Indexing";
                  } else {
                    String methodNames =
                        target.getMethods().stream()
                            .map(MethodIdentifier::getMethodName)
                            .collect(Collectors.joining(", ", "{", "}"));
                    label = target.getClassName() + methodNames;
                  }
                  long millis = TimeUnit.NANOSECONDS.toMillis(totalNanos);
                  String duration =
                      DurationFormatUtils.formatDuration(millis, "mm'm 'ss's 'SSS'ms'");
                  return Optionals.streamOf(Optional.of(String.format("%s | %s", duration, label)));
                })
            .collect(Collectors.joining("\n")));

    // This merge includes the "CSD" series that the per-group lines skip.
    Map<String, TimeSeries> seriesById = aggregateById(timingQueue);

    TimeSeries timerCSD = seriesById.get("CSD");
    // The signature and the per-scenario breakdown both need CSD, BS-NT and BS-CS. If any one is
    // missing the method returns here, after the per-group lines have already been logged.
    if (timerCSD == null) return;
    TimeSeries timerBSNT = seriesById.get("BS-NT");
    if (timerBSNT == null) return;
    TimeSeries timerBSCS = seriesById.get("BS-CS");
    if (timerBSCS == null) return;

    // Per-segment TUCI timings; the values are computed but not logged
    TimeSeries timerTUCI = seriesById.get("TUCI");
    if (timerTUCI != null) {
      long tuciNanos = timerTUCI.getTotalDurationNano();
      long tuciMillis = TimeUnit.NANOSECONDS.toMillis(tuciNanos);
      timerTUCI
          .getTimeSegments()
          .forEach(
              segment -> {
                String name = segment.getId();
                long segmentMillis = segment.getTime(TimeUnit.MILLISECONDS);
              });
    }

    // Timings uses the merged CSD total as its reference, so every percentage it produces is a
    // share of the CSD time.
    Timings timings = new Timings(timerCSD.getTotalDuration(), seriesById);

    TimeSeriesFormatter formatCSD = new TimeSeriesFormatter(timerCSD);
    // This formatter shows the BS-NT series against the CSD total. formatCSD and formatRun measure
    // against their own series' totals, so formatRun's percentages are shares of BS-CS.
    TimeSeriesFormatter formatTotal = new TimeSeriesFormatter(timerCSD.getTotalDuration(), timerBSNT);
    TimeSeriesFormatter formatRun = new TimeSeriesFormatter(timerBSCS);

    // The "gt" segment of CSD minus all of BS-NT, for example 10,000 − 7,500 = 2,500 ms. When
    // there is no "gt" segment, getSegmentDuration returns 0 and the result becomes negative.
    long gtMs =
        formatCSD.getSegmentDuration(TimeUnit.MILLISECONDS, "gt")
            - timerBSNT.getTotalDuration().getTime(TimeUnit.MILLISECONDS);
    // The BS-NT remainder minus the total of the DFL-TL series held in timings.setup.
    long pMs = timerBSNT.getRemainder().getTime(TimeUnit.MILLISECONDS) - timings.setup.getTotalMs();
    long eaMs =
        timings.userOps.getTotalMs()
            + timings.sandboxAnalysis.getTotalMs()
            + timings.aiAnalysis.getTotalMs()
            + timings.mockingAnalysis.getTotalMs()
            + timings.scenarioAnalysis.getTotalMs();
    // The "ea" segment of DFL-TL minus the five analysis totals, for example 9,000 − 7,000 = 2,000
    // ms. A missing "ea" segment counts as 0.
    long opMs = timings.setup.getSegmentDuration(TimeUnit.MILLISECONDS, "ea") - eaMs;

    // Each parenthesised group holds the parts of the value just before it; for example, the BS-NT
    // total is followed by its "cs" segment and then the DFL-TL group. There are 32 placeholders
    // and 32 arguments, so adding or moving one means changing both in the same order.
    logger.debug(
        "Timing signature: {} ({} {} ({} {} ({} {} ({} ({} {} {}) {} ({} {} {}) {} ({} {} {}) {} {} {}) {} {} {}) {} {} {} {}) {} {} {}",
        formatSeconds(toSeconds(timerCSD.getTotalDuration())),
        formatCSD.formatSegment("gc"),
        formatTotal.formatTotal(),
        formatTotal.formatSegment("cs"),
        timings.setup.formatTotal(),
        timings.setup.formatSegment("pa"),
        timings.setup.formatSegment("ea"),
        timings.userOps.formatTotal(),
        timings.userOps.formatSegment("itp"),
        timings.userOps.formatSegment("op"),
        timings.userOps.formatOther(),
        timings.sandboxAnalysis.formatTotal(),
        timings.sandboxAnalysis.formatSegment("uci"),
        timings.sandboxAnalysis.formatSegment("cp"),
        timings.sandboxAnalysis.formatOther(),
        timings.aiAnalysis.formatTotal(),
        timings.aiAnalysis.formatSegment("uci"),
        timings.aiAnalysis.formatSegment("cp"),
        timings.aiAnalysis.formatOther(),
        timings.mockingAnalysis.formatTotal(),
        timings.scenarioAnalysis.formatTotal(),
        formatWithTotal(opMs, timerCSD.getTotalDuration()),
        timings.setup.formatSegment("oa"),
        timings.setup.formatSegment("etc"),
        timings.setup.formatOther(),
        formatTotal.formatSegment("cap"),
        formatTotal.formatSegment("eahcl"),
        formatTotal.formatSegment("tml"),
        formatWithTotal(pMs, timerCSD.getTotalDuration()),
        formatWithTotal(gtMs, timerCSD.getTotalDuration()),
        formatCSD.formatSegment("par"),
        formatCSD.formatOther());

    Object[] args = {
      formatSeconds(toSeconds(timerCSD.getTotalDuration())),
      formatCSD.formatSegment("gc"),
      formatTotal.formatTotal(),
      formatTotal.formatSegment("cs"),
      timings.setup.formatTotal(),
      timings.setup.formatSegment("pa"),
      timings.setup.formatSegment("ea"),
      timings.userOps.formatTotal(),
      timings.userOps.formatSegment("itp"),
      timings.userOps.formatSegment("op"),
      timings.userOps.formatOther(),
      timings.sandboxAnalysis.formatTotal(),
      timings.sandboxAnalysis.formatSegment("uci"),
      timings.sandboxAnalysis.formatSegment("cp"),
      timings.sandboxAnalysis.formatOther(),
      timings.aiAnalysis.formatTotal(),
      timings.aiAnalysis.formatSegment("uci"),
      timings.aiAnalysis.formatSegment("cp"),
      timings.aiAnalysis.formatOther(),
      timings.mockingAnalysis.formatTotal(),
      timings.scenarioAnalysis.formatTotal(),
      formatWithTotal(opMs, timerCSD.getTotalDuration()),
      timings.setup.formatSegment("oa"),
      timings.setup.formatSegment("etc"),
      timings.setup.formatOther(),
      formatTotal.formatSegment("cap"),
      formatTotal.formatSegment("eahcl"),
      formatTotal.formatSegment("tml"),
      formatWithTotal(pMs, timerCSD.getTotalDuration()),
      formatWithTotal(gtMs, timerCSD.getTotalDuration()),
      formatCSD.formatSegment("par"),
      formatCSD.formatOther()
    };

    // The breakdown lists each segment of the merged BS-CS series in first-seen order, as a share
    // of the BS-CS total, and then its remainder as "Other".
    StringBuilder sb = new StringBuilder();
    sb.append(
        String.format(
            "Per Scenario breakdown, total time: %s\n",
            formatRun.formatTotal()));
    formatRun
        .segmentsByName
        .keySet()
        .forEach(name -> sb.append(name).append(":   ").append(formatRun.formatSegment(name)).append("\n"));
    sb.append("Other:").append(formatRun.formatOther());
    logger.debug("{}", sb.toString());
  }

  /**
   * This merges the queue the same way as logTimings and returns the "TUCI" total, cut to whole
   * milliseconds first. For example, 1,234,567,890 ns gives 1234 ms and returns 1.234. Without a
   * TUCI series it returns 0.0.
   */
  public final double getTotalSeconds() {

    Map<String, TimeSeries> seriesById = aggregateById(timingQueue);
    TimeSeries timerTUCI = seriesById.get("TUCI");
    if (timerTUCI == null) return 0.0;

    long tuciNanos = timerTUCI.getTotalDurationNano();
    long tuciMillis = TimeUnit.NANOSECONDS.toMillis(tuciNanos);
    return tuciMillis * 0.001;
  }

  private static String formatSeconds(double seconds) {
    return String.format("%7.1fs", seconds);
  }

  /**
   * TimeSeriesFormatter uses this method for all of its output, so every segment and total is
   * measured against the formatter's reference total.
   */
  static String formatRange(TimeSegment segment, TimeSegment total) {
    double seconds = toSeconds(segment);
    double secondsTotal = toSeconds(total);
    return formatWithPercent(seconds, secondsTotal);
  }

  private static String formatWithTotal(long millis, TimeSegment timerCSDTotal) {
    double seconds = millis / 1_000.0;
    double secondsTotal = toSeconds(timerCSDTotal);
    return formatWithPercent(seconds, secondsTotal);
  }

  private static String formatWithPercent(double seconds, double secondsTotal) {
    // For example, 12.5 s of 50 s prints "   12.5s (25.0%)". If the total is zero, the double
    // division gives NaN or Infinity, and that is what gets printed.
    double percent = 100 * seconds / secondsTotal;
    return String.format("%7.1fs (%4.1f%%)", seconds, percent);
  }

  private static double toSeconds(TimeSegment segment) {
    // The value is cut to whole milliseconds before being turned into seconds, so anything under 1
    // ms counts as 0.
    long millis = segment.getTime(TimeUnit.MILLISECONDS);
    return millis / 1_000.0;
  }

  /**
   * Series are grouped by id in the order each id first appears across the queue, and each group
   * is then merged into a single series.
   */
  private Map<String, TimeSeries> aggregateById(Queue<Pair<MethodGroup, List<TimeSeries>>> queue) {

    Map<String, List<TimeSeries>> seriesListById = new LinkedHashMap<>();
    queue.stream()
        .map(pair -> pair.second)
        .forEach(
            series -> {
              for (TimeSeries timer : series) {
                List<TimeSeries> timerList =
                    seriesListById.computeIfAbsent(timer.getId(), id -> new ArrayList<>());
                timerList.add(timer);
              }
            });

    Map<String, TimeSeries> seriesById = new LinkedHashMap<>();
    for (Map.Entry<String, List<TimeSeries>> entry : seriesListById.entrySet()) {
      TimeSeries series = aggregate(entry.getKey(), entry.getValue());
      seriesById.put(entry.getKey(), series);
    }
    return seriesById;
  }

  private static TimeSeries aggregate(String id, Collection<TimeSeries> series) {
    TimeSeriesAggregator aggregator = new TimeSeriesAggregator(id);
    for (TimeSeries entry : series) {
      aggregator.add(entry);
    }
    return aggregator.build();
  }

  /**
   * Six DFL series are looked up by id. A missing id gets an empty SnapshotTimeSeries, so the
   * formatting calls in logTimings never see a null series.
   */
  private static class Timings {
    // total refers to CSD time
    private TimeSegment total;
    private Map<String, TimeSeries> seriesById;
    private List<String> labels;

    final TimeSeriesFormatter setup;
    final TimeSeriesFormatter userOps;
    final TimeSeriesFormatter sandboxAnalysis;
    final TimeSeriesFormatter aiAnalysis;
    final TimeSeriesFormatter mockingAnalysis;
    final TimeSeriesFormatter scenarioAnalysis;

    public Timings(TimeSegment total, Map<String, TimeSeries> seriesById) {
      this.total = total;
      this.labels = new ArrayList<>();
      this.seriesById = seriesById;

      this.setup = createFormatter("DFL-TL");
      this.userOps = createFormatter("DFL-UOA");
      this.sandboxAnalysis = createFormatter("DFL-SA");
      this.aiAnalysis = createFormatter("DFL-AA");
      this.mockingAnalysis = createFormatter("DFL-MMA");
      this.scenarioAnalysis = createFormatter("DFL-SCA");
    }

    private TimeSeriesFormatter createFormatter(String id) {
      TimeSeries series = seriesById.get(id);
      if (series == null) {
        series = new SnapshotTimeSeries(id, Collections.emptyList());
      }
      return new TimeSeriesFormatter(total, series);
    }
  }

  static class TimeSeriesFormatter {
    private TimeSegment total;
    private TimeSeries series;
    /**
     * This map is keyed by segment id, so a later segment with the same id replaces an earlier
     * one. logTimings also reads its keys directly.
     */
    Map<String, TimeSegment> segmentsByName;

    public TimeSeriesFormatter(TimeSeries series) {
      this(series.getTotalDuration(), series);
    }

    public TimeSeriesFormatter(TimeSegment total, TimeSeries series) {
      this.total = total;
      this.series = series;
      this.segmentsByName = new LinkedHashMap<>();
      series
          .getTimeSegments()
          .forEach(segment -> segmentsByName.put(segment.getId(), segment));
    }

    public final String formatSegment(String name) {
      TimeSegment segment = segmentsByName.get(name);
      if (segment == null) {
        // A missing segment is shown as this fixed-width text instead of a number.
        return "    N/A";
      }
      return formatRange(segment, total);
    }

    public final String formatTotal() {
      return formatRange(series.getTotalDuration(), total);
    }

    public final String formatOther() {
      return formatRange(series.getRemainder(), total);
    }

    public long getSegmentDuration(TimeUnit timeUnit, String id) {
      TimeSegment segment = segmentsByName.get(id);
      if (segment == null) {
        // A missing segment counts as zero, which the gtMs and opMs sums in logTimings depend on.
        return 0;
      }
      return segment.getTime(timeUnit);
    }

    public long getTotalMs() {
      return series.getTotalDuration().getTime(TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Sums the totals of several series and, separately, the durations of their segments by id,
   * keeping segments in first-seen order.
   */
  static class TimeSeriesAggregator {
    private final String scenario;
    private long totalNano;
    private final Map<String, Long> segmentTotals;

    TimeSeriesAggregator(String scenario) {
      this.scenario = scenario;
      this.totalNano = 0;
      this.segmentTotals = new LinkedHashMap<>();
    }

    final void add(TimeSeries timer) {
      totalNano += timer.getTotalDurationNano();

      for (TimeSegment segment : timer.getTimeSegments()) {
        segmentTotals.compute(
            segment.getId(),
            (id, value) -> value == null ? segment.getDurationNano() : value + segment.getDurationNano());
      }
    }

    final TimeSeries build() {
      List<TimeSegment> segments = segmentTotals.entrySet().stream()
              .map(entry -> new TimeSegment(entry.getKey(), entry.getValue()))
              .collect(Collectors.toList());
      // The total is the sum of the series totals, not of the merged segments.
      return new SnapshotTimeSeries(scenario, totalNano, segments);
    }
  }
}
