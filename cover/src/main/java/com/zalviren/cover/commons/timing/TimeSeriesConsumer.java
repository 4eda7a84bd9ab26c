/*
 * Callback receiving a TimeSeriesView; its single method lets a lambda implement it.
 */
package com.zalviren.cover.commons.timing;

import java.util.function.Consumer;

/**
 * Consumer of time series.
 */
@FunctionalInterface
public interface TimeSeriesConsumer extends Consumer<TimeSeriesView>
{
	@Override
	void accept(TimeSeriesView timeSeries);
}
