/*
 * Accumulating timer switched by resume and suspend, read in nanoseconds.
 */
package com.zalviren.cover.commons.timing;

public interface Timer
{
	void resume();

	void suspend();

	long nanoTime();
}
