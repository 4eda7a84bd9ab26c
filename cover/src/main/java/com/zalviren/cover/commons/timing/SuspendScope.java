package com.zalviren.cover.commons.timing;

/**
 * Utility class for temporarily suspending the specified timer when entering
 * try-with-resources block, and resuming it upon exiting.
 */
public final class SuspendScope implements AutoCloseable
{
	private final Timer timer;

	/**
	 * The timer is paused for the try block and resumed on close, even if the block throws.
	 */
	public SuspendScope(final Timer timer)
	{
		this.timer = timer;
		timer.suspend();
	}

	@Override
	public final void close()
	{
		timer.resume();
	}
}
