package com.zalviren.cover.cancellation;

import com.zalviren.cover.commons.cancellation.ICancellable;

import org.aspectj.lang.Aspects;

/** Helper to cancel objects and register them with the CancelAspect. */
public final class CancelHelper
{
    /** Cancel each cancellable object passed in. */
    public static void cancelAll(Object... cancellables)
    {
        // Null elements fail both checks below and are skipped.
        for (Object cancelled : cancellables)
        {
            // Only ICancellable objects are cancelled directly; every non-null object is
            // registered, so its Cancellable methods throw from then on.
            if (cancelled instanceof ICancellable)
            {
                ICancellable cancellable = (ICancellable) cancelled;
                cancellable.cancel();
            }

            if (cancelled != null)
            {
                // Register the target so that its Cancellable methods throw
                CancelAspect cancelAspect = Aspects.aspectOf(CancelAspect.class);
                cancelAspect.register(cancelled);
            }
        }
    }
}
