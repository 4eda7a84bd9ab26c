/*
 * Passes each event through translate and then on to a TelemetryDispatcher, with that dispatcher
 * acting as a TelemetrySink. Any failure in send or close is logged as a warning and not thrown,
 * so telemetry problems never reach the caller. getSessionId reads straight through to the
 * dispatcher.
 */
package com.zalviren.cover.analytics.telemetry;

import com.zalviren.cover.analytics.entity.TelemetryEvent;
import com.zalviren.cover.analytics.reporting.TelemetryDispatcher;
import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.messages.MessageTemplates;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Telemetry plugin that forwards events to another Telemetry implementation.
 */
public class EventForwarder extends TelemetrySink
{
    /**
     * The constructor stores the dispatcher here typed as a TelemetrySink, which compiles only
     * because TelemetryDispatcher is one.
     */
    private TelemetrySink delegate;

    private static final Logger logger = LoggerFactory.getLogger(EventForwarder.class);

    public EventForwarder(TelemetryDispatcher dispatcher)
    {
        delegate = dispatcher;
    }

    @Override
    public void close()
    {
        try
        {
            // Throwable is caught, so even Errors from the delegate end as a log entry.
            delegate.close();
        }
        catch (Throwable t)
        {
            // Failures are not propagated
            logger.warn(MessageTemplates.CLOSE_FAILED, t);
        }
    }

    @Override
    public final void send(TelemetryEvent event)
    {
        try
        {
            // Failures in translate itself are caught by the same handler as failures in the
            // delegate.
            TelemetryEvent transformed = translate(event);
            delegate.send(transformed);
        }
        catch (Throwable t)
        {
            // Failures are not propagated
            logger.warn(MessageTemplates.SEND_FAILED, t);
        }
    }

    @Nullable
    @Override
    public String getSessionId()
    {
        // Unlike close and send this call is not guarded, so an exception from the delegate
        // reaches the caller.
        return delegate.getSessionId();
    }
}
