package com.zalviren.cover.cancellation;

import com.zalviren.cover.commons.cancellation.ICancellable;

import java.util.ArrayList;
import java.util.List;

/** Simple token style cancellation behavior. */
public final class CancellationToken implements ICancellable
{
    private boolean cancelled = false;
    private final Object lock = new Object();
    private final List<Thread> threads = new ArrayList<>();

    /** Marks this token as cancelled and interrupts the registered threads. */
    @Override
    public final void cancel()
    {
        // The flag is never reset; calling cancel again interrupts every registered thread again.
        synchronized (lock)
        {
            cancelled = true;
            for (Thread current : threads)
            {
                current.interrupt();
            }
        }
    }
}
