/*
 * Forwards every GenerationListener callback to an ordered list of listeners, so a session holds
 * one listener and reaches many. Listeners are called in the order they were added. Each method
 * passes its arguments on unchanged. An exception from one listener stops delivery to the
 * listeners after it and propagates to the caller. addListener returns this so calls can be
 * chained, and hasListener checks the list by runtime type.
 */
package com.zalviren.cover.generation;

import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.timer.TimeSeries;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/** Listener aggregation over an ordered collection of GenerationListener instances. */
public final class CompositeListener implements GenerationListener
{
    /**
     * A plain ArrayList with no locking. Duplicates are kept, so a listener added twice receives
     * each event twice.
     */
    private final List<GenerationListener> listeners;

    public CompositeListener()
    {
        this.listeners = new ArrayList<>();
    }

    /**
     * Extend the collection of listeners to subscribe to events pushed by this generation session.
     *
     * @param listener to be enhanced with listened events.
     * @return this composite listener
     */
    public final CompositeListener addListener(GenerationListener listener)
    {
        // Nothing is checked here; a null entry makes the next event throw NullPointerException
        // partway through the loop.
        listeners.add(listener);

        // Returning this allows chained addListener calls when a session is set up.
        return this;
    }

    /**
     * Determine if a listener of a certain kind is bound to this session.
     *
     * @param listenerType Class.
     * @return True if there is a listener for those events.
     */
    public final boolean hasListener(Class<?> listenerType)
    {
        // isInstance also matches subclasses and implementers, and is false for null entries. An
        // empty list returns false; passing GenerationListener.class returns true for any non-null
        // entry.
        return listeners.stream().anyMatch(listenerType::isInstance);
    }

    @Override
    public final void onStart()
    {
        // The method references name SessionListener, but the calls still dispatch to each
        // listener's own override.
        listeners.forEach(SessionListener::onStart);
    }

    @Override
    public final void onFinish()
    {
        // Like onStart, onFinish reaches listeners in the same fixed order.
        listeners.forEach(SessionListener::onFinish);
    }

    @Override
    public final void onClassStarted(ClassTask task)
    {
        listeners.forEach(listener -> listener.onClassStarted(task));
    }

    @Override
    public final void onProgress(Progress update)
    {
        listeners.forEach(listener -> listener.onProgress(update));
    }

    @Override
    public final void info(String message, String className)
    {
        listeners.forEach(listener -> listener.info(message, className));
    }

    @Override
    public final void error(String message, String className)
    {
        // TestRunner reports an unavailable sandbox through this method, putting the reason in the
        // className slot.
        listeners.forEach(listener -> listener.error(message, className));
    }

    @Override
    public final void onBeginGeneration(List<MethodIdentifier> methods)
    {
        // Every listener receives the same list instance, so a listener that changes it changes
        // what the listeners after it see.
        listeners.forEach(listener -> listener.onBeginGeneration(methods));
    }

    @Override
    public final void onBeginGenerationForClass(String message)
    {
        listeners.forEach(listener -> listener.onBeginGenerationForClass(message));
    }

    @Override
    public final void logThrowable(String message, String className, Throwable error)
    {
        // The same Throwable reaches every listener; each one decides how to log it.
        listeners.forEach(listener -> listener.logThrowable(message, className, error));
    }

    @Override
    public final void onBeginGenerationForMethodGroup(MethodGroup targetInfo, boolean isTarget)
    {
        listeners.forEach(listener -> listener.onBeginGenerationForMethodGroup(targetInfo, isTarget));
    }

    @Override
    public final void onFinishGeneration(Optional<BaseMessage> message)
    {
        listeners.forEach(listener -> listener.onFinishGeneration(message));
    }

    @Override
    public final void log(String message, String className, boolean retryable)
    {
        listeners.forEach(listener -> listener.log(message, className, retryable));
    }

    @Override
    public final void onFinishedVerification(MethodGroup target)
    {
        listeners.forEach(listener -> listener.onFinishedVerification(target));
    }

    @Override
    public final void onTimings(MethodGroup target, List<TimeSeries> result)
    {
        listeners.forEach(listener -> listener.onTimings(target, result));
    }

    @Override
    public final void onTestGenerated(MethodGroup target, Path path)
    {
        listeners.forEach(listener -> listener.onTestGenerated(target, path));
    }

    @Override
    public final void onFinishGenerationForMethodGroup(MethodGroup target, Optional<BaseMessage> error, boolean automated)
    {
        // The error Optional and the automated flag are shared across all listeners, never
        // recomputed per listener.
        listeners.forEach(listener -> listener.onFinishGenerationForMethodGroup(target, error, automated));
    }

    @Override
    public final void onWarningForMethodGroup(MethodGroup target, BaseMessage error)
    {
        listeners.forEach(listener -> listener.onWarningForMethodGroup(target, error));
    }

    @Override
    public final void onReportLineNumbersForMethod(MethodIdentifier method, Function<MethodIdentifier, List<Integer>> linesProvider)
    {
        // The provider is passed on without being called, so only a listener that calls it pays
        // for computing line numbers.
        listeners.forEach(listener -> listener.onReportLineNumbersForMethod(method, linesProvider));
    }

    @Override
    public final void onFinishGenerationForClass(String name)
    {
        listeners.forEach(listener -> listener.onFinishGenerationForClass(name));
    }

    @Override
    public final void onReportTestabilityForMethod(MethodIdentifier target, TestabilityMessage error)
    {
        listeners.forEach(listener -> listener.onReportTestabilityForMethod(target, error));
    }

    @Override
    public final void onBeginVerification()
    {
        // A lambda is used here in place of a method reference; the behaviour is the same forward
        // call.
        listeners.forEach(listener -> listener.onBeginVerification());
    }

    @Override
    public final void onOutputTest(MethodGroup target, Optional<BaseMessage> result, boolean done)
    {
        listeners.forEach(listener -> listener.onOutputTest(target, result, done));
    }

    @Override
    public final void onDone(boolean success, boolean service)
    {
        // Both flags go out as received; this class never combines or changes them.
        listeners.forEach(listener -> listener.onDone(success, service));
    }

    @Override
    public final void onFinished(boolean result)
    {
        listeners.forEach(listener -> listener.onFinished(result));
    }

    @Override
    public final void onStarted(Fact<?> arg, Optional<String> label)
    {
        listeners.forEach(listener -> listener.onStarted(arg, label));
    }

    @Override
    public final void onCancelled(Fact<?> arg, Optional<String> label, BaseMessage cause)
    {
        // Cancellation and failure keep separate callbacks, so listeners can tell them apart using
        // the same fact and label.
        listeners.forEach(listener -> listener.onCancelled(arg, label, cause));
    }

    @Override
    public final void onFailed(Fact<?> arg, Optional<String> label, BaseMessage cause)
    {
        listeners.forEach(listener -> listener.onFailed(arg, label, cause));
    }

    @Override
    public final void debug(String message, String path)
    {
        // The second argument is forwarded under the name path, while the other logging methods
        // use className for that slot.
        listeners.forEach(listener -> listener.debug(message, path));
    }
}
