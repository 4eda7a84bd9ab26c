/*
 * Adapts a commons-lang StopWatch to Timer so timing can be paused and continued many times, with
 * nanoTime counting only the running spans.
 */
package com.zalviren.cover.commons.timing;

import com.zalviren.cover.logging.LoggerFactory;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

public class StopWatchTimer implements Timer
{
	private static final Logger LOG = LoggerFactory.getLogger(StopWatchTimer.class);

	private final StopWatch stopWatch;

	public StopWatchTimer()
	{
		stopWatch = new StopWatch();
	}

	public StopWatchTimer(final String name)
	{
		stopWatch = new StopWatch(name);
	}

	@Override
	public final void resume()
	{
		try
		{
			// An unstarted watch counts as stopped, so the first resume starts it, and resuming a
			// running watch does nothing.
			if (stopWatch.isSuspended())
			{
				stopWatch.resume();
			}
			else if (stopWatch.isStopped())
			{
				stopWatch.start();
			}
		}
		catch (final IllegalStateException e)
		{
			stopWatch.getMessage();
		}
	}

	@Override
	public final void suspend()
	{
		try
		{
			// Suspending a watch that is not running throws inside StopWatch, and the exception is
			// caught here.
			stopWatch.suspend();
		}
		catch (final IllegalStateException e)
		{
			stopWatch.getMessage();
		}
	}

	@Override
	public final long nanoTime()
	{
		return stopWatch.getNanoTime();
	}
}
