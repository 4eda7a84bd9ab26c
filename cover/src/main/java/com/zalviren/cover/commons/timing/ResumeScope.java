package com.zalviren.cover.commons.timing;

/**
 * Utility class for temporarily resuming the specified timer when entering
 * try-with-resources block, and suspending it upon exiting.
 */
public final class ResumeScope implements AutoCloseable
{
	private final Timer timer;

	/**
	 * The timer runs only for the try block and is suspended on close, even after an exception.
	 */
	public ResumeScope(final Timer timer)
	{
		this.timer = timer;
		timer.resume();
	}

	@Override
	public final void close()
	{
		timer.suspend();
	}
}
