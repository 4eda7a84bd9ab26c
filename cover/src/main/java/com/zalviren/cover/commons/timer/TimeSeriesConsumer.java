package com.zalviren.cover.commons.timer;

import java.util.function.Consumer;

/**
 * A consumer of time series.
 */
@FunctionalInterface
public interface TimeSeriesConsumer extends Consumer<TimeSeries> {

  /**
   * A lambda taking a TimeSeries can implement this single abstract method.
   */
  @Override
  void accept(TimeSeries timeSeries);
}
