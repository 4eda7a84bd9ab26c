/*
 * Runs one generation session and reports how it ends. run resets the sandbox controller and
 * checks that it is available. It would run a preparation task if one were set, then lets the
 * TestGenerator walk the method groups, building and running one Task per group through the
 * GeneratorFactory. cancelPending cancels the token directly and registers the generator and token
 * with CancelAspect, so the generator's Cancellable methods throw. run treats a
 * CancellationException as a quiet stop. A BaseException becomes a failure telemetry event and an
 * error progress update, and is then rethrown.
 */
package com.zalviren.cover.generation;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.combiner.settings.CombinerSettings;
import com.zalviren.cover.analytics.reporting.TelemetryEvents;
import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.cancellation.CancelHelper;
import com.zalviren.cover.cancellation.CancellationToken;
import com.zalviren.cover.combination.Task;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.context.ExecutionContext;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.messages.MessageTemplates;
import com.zalviren.cover.pipeline.generator.TestGenerator;
import com.zalviren.cover.preparation.PreparationTask;
import com.zalviren.cover.sandbox.control.SandboxController;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

/**
 * Coordinate a cover session for test generation and report results from task
 * outcomes.
 */
public final class TestRunner
{
    private final SessionContext session;
    private final TelemetrySink analytics;
    /**
     * Created per runner; being an ICancellable, cancelAll cancels it directly and then registers
     * it with CancelAspect.
     */
    private final CancellationToken cancelToken = new CancellationToken();
    private final CompositeListener listeners;
    private final TestGenerator generator;
    private final GeneratorFactory factory;

    private final boolean verbose = false;

    /**
     * The constructor sets this to null, so run skips preparation and cancelAll neither cancels
     * nor registers it.
     */
    @Nullable
    private final PreparationTask sandbox;

    public TestRunner(
            ExecutorService executor,
            SessionContext session,
            GenerationContext generationContext,
            TelemetrySink analytics,
            final GeneratorFactory factory,
            CompositeListener listeners,
            LogFiles logger,
            @Nullable CombinerSettings combinerSettings)
    {
        this.session = session;
        this.analytics = analytics;
        this.listeners = listeners;
        // A new execution context is created per runner and handed to the generator.
        ExecutionContext context = new ExecutionContext();
        generator = new TestGenerator(executor, session, generationContext, listeners, session.getMethods(), context, logger, combinerSettings);
        sandbox = null;
        this.factory = factory;
    }

    /**
     * Attempt to abort pending decision on task execution or await and complete sandbox tasks in
     * progress.
     */
    public final void cancelPending()
    {
        // The generator and token are registered with CancelAspect, so the generator's Cancellable
        // methods throw CancellationException from then on, which run catches before returning.
        CancelHelper.cancelAll(sandbox, generator, cancelToken);
    }

    private void runFor(MethodGroup classInfo, ChangeSet changeSet)
    {
        // One task is built per method group and runs on the thread that invoked the generator
        // callback.
        Task task = factory.factory(classInfo, changeSet);

        task.run();
    }

    public final void run()
    {
        try
        {
            TestRunner self = this;

            SandboxController controller = SandboxController.getInstance();
            // The reset comes before the availability check so the check reflects fresh controller
            // state.
            controller.reset();

            // When the sandbox is unavailable, listeners get an error and run returns without
            // generating or sending telemetry.
            if (!SandboxController.getInstance().isAvailable(0))
            {
                if (SandboxController.getInstance().isUnsupported())
                {
                    // The second argument carries the reason, distinguishing an unsupported
                    // sandbox from one that is not yet ready.
                    self.listeners.error(MessageTemplates.SANDBOX_UNAVAILABLE, MessageTemplates.SANDBOX_UNSUPPORTED);
                }
                else
                {
                    self.listeners.error(MessageTemplates.SANDBOX_UNAVAILABLE, MessageTemplates.SANDBOX_NOT_READY);
                }

                return;
            }

            if (self.sandbox != null)
            {
                self.listeners.onProgress(new Progress(MessageTemplates.SANDBOX_PREPARATION, ProgressState.UNKNOWN));
                try
                {
                    self.sandbox.run();
                    self.listeners.onProgress(new Progress(MessageTemplates.SANDBOX_PREPARATION, ProgressState.UNKNOWN));
                }
                catch (BaseException e)
                {
                    // Rethrown unchanged, so a preparation failure reaches the outer BaseException
                    // handler and is reported like a generation failure.
                    throw e;
                }
            }
            self.generator.generate((MethodGroup classInfo, ChangeSet maybeChangeSet) -> TestRunner.this.runFor(classInfo, maybeChangeSet));
        }
        catch (CancellationException e)
        {
            // Cancellation counts as a normal end: no telemetry, no error progress, nothing
            // rethrown.
            return;
        }
        catch (BaseException e)
        {
            // The event name follows SKELETON_TESTS_ONLY: the skeleton failure name when the
            // feature is enabled, otherwise the plain write-tests failure name.
            this.analytics.send(TelemetryEvents.createNamedFailureEvent(e.getBaseMessage(),
                    session.getConfiguration().isEnabled(Feature.SKELETON_TESTS_ONLY)
                            ? "com.zalviren.cover.write-skeleton-tests-failure"
                            : "com.zalviren.cover.write-tests-failure",
                    this.session.getConfiguration().getMessageFormatter()));
            // Listeners see the error state before the exception is rethrown. Exceptions other
            // than BaseException and CancellationException skip both steps.
            listeners.onProgress(new Progress("", ProgressState.ERROR));
            throw e;
        }
    }
}
