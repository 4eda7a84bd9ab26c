/*
 * Hosts the analyzer behind gRPC. AnalyzerHandler serves each call against one cached analysis
 * engine per classpath and allows at most one open analysis request at a time. ActivityTimer,
 * registered with Watchdog, records when each call starts and ends. A client configures the
 * driver, opens a request to get an id, pulls one result per call with that id, then closes the
 * request; closeService closes and drops every cached engine. Expected failures (BaseException)
 * travel back as error fields in ordinary responses, and other throwables as gRPC errors, which
 * ExceptionReportingInterceptor fills with message and stack trace.
 */
package com.zalviren.cover.service.analyzer.grpc;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.signature.SignatureVerifier;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.AnalyzerException;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.cover.service.analyzer.ServiceResult;
import com.zalviren.cover.service.analyzer.messages.AnalysisRequestHandle;
import com.zalviren.cover.service.analyzer.messages.AnalysisResultMessage;
import com.zalviren.cover.service.analyzer.messages.AnalysisResultPatchRequest;
import com.zalviren.cover.service.analyzer.messages.AnalysisStatus;
import com.zalviren.cover.service.analyzer.messages.AnalyzerConfigMessage;
import com.zalviren.cover.service.analyzer.messages.AnalysisResult;
import com.zalviren.cover.service.analyzer.messages.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.messages.EmptyMessage;
import com.zalviren.cover.service.analyzer.messages.MethodListMessage;
import com.zalviren.cover.service.analyzer.messages.StateMessage;
import com.zalviren.cover.service.monitor.ServiceOptions;
import com.zalviren.cover.service.monitor.ServiceServer;
import com.zalviren.cover.service.rpc.CallbackClient;
import com.zalviren.factories.AnalysisFactoryRegistry;
import com.zalviren.tir2jdt.RecordingListener;
import com.zalviren.tir2jdt.TestCaseProcessor;
import com.zalviren.tir2jdt.TestCaseTransformer;

import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * gRPC server hosting the analyzer service.
 */
public class AnalyzerServer extends ServiceServer<AnalyzerServer.AnalyzerHandler> {

  /**
   * Tracks the service's activity to detect idleness and calls that run past their timeout.
   */
  static final class ActivityTimer implements Watchdog.WatchdogTimer {

    /**
     * The timeout starts equal to the lifespan and is replaced later through reset(Duration).
     * lastActivity starts at construction, so a fresh service is not idle until one full lifespan
     * has passed.
     */
    public ActivityTimer(final Duration lifespan) {
      this.lifespan = lifespan;
      this.timeout = lifespan;
      this.lastActivity = utcNow();
    }

    /**
     * Timeout used by expired() when no nested run is in progress; set by reset(Duration).
     */
    private Duration timeout;

    /**
     * Maintain a stack of timeouts to enable nested operations.
     */
    private final Deque<Duration> timeoutStack = new ConcurrentLinkedDeque<>();

    /**
     * How long the service may go without calls before isIdle() reports true.
     */
    private final Duration lifespan;

    /**
     * Time of the last call start or end, reset, or run boundary; both idleness and expiry are
     * measured from it.
     */
    private LocalDateTime lastActivity;

    /**
     * Local date-times are read in UTC so the comparisons below are not shifted by daylight-saving
     * changes in the system zone.
     */
    private static LocalDateTime utcNow() {
      return LocalDateTime.now(ZoneId.of("UTC"));
    }

    /**
     * Number of handler calls currently between enter() and exit(). It is atomic because gRPC may
     * serve calls on several threads.
     */
    private final AtomicInteger activeCount = new AtomicInteger(0);

    public void enter() {
      lastActivity = utcNow();
      activeCount.incrementAndGet();
    }

    public void exit() {
      lastActivity = utcNow();
      activeCount.decrementAndGet();
    }

    public boolean isIdle() {
      // Idle needs both that no call is running and that nothing has happened for longer than the
      // lifespan. For example, with a 600-second lifespan and the last exit at 12:00:00, it turns
      // true only after 12:10:00, and only if no call has entered since.
      return activeCount.get() == 0 && lastActivity.plus(lifespan).isBefore(utcNow());
    }

    /**
     * The default timeout duration (30 min).
     */
    private static Duration defaultTimeout = Duration.ofMinutes(30);

    /**
     * Setting to true will override all timeouts and always use `defaultTimeout`.
     */
    private static boolean overrideTimeout = AnalyzerService.isTimeoutOverrideEnabled();

    /**
     * @return true if the service is busy and there was no activity for longer than:
     * - `defaultTimeout` when `overrideTimeout` is true, or
     * - the innermost nested timeout, or, if there is none, the configured timeout
     */
    @Override
    public boolean expired() {

     // With no call in progress the timer never expires, however long it has been quiet; that case
     // is left to isIdle.
     if (activeCount.get() > 0) {

        // peekFirst returns the most recently pushed duration, which is the innermost
        // run. The override flag beats every other timeout.
        final Duration actualTimeout = overrideTimeout ? defaultTimeout :
            Optional.ofNullable(timeoutStack.peekFirst()).orElse(timeout);

        // For example, a 10-minute timeout and last activity at 12:00 make the timer expired from
        // just after 12:10.
        return lastActivity.plus(actualTimeout).isBefore(utcNow());
      }

      return false;
    }

    @Override
    public void reset() {
      lastActivity = utcNow();
    }

    @Override
    public void resetMinus(final Duration delta) {
      // Back-dates the last activity, so expiry comes delta sooner: with a 10-minute timeout,
      // resetMinus of 3 minutes leaves 7 minutes.
      lastActivity = utcNow().minus(delta);
    }

    @Override
    public void reset(final Duration timeout) {
      lastActivity = utcNow();
      // Replaces the base timeout, but a duration pushed by an enclosing run still takes
      // precedence in expired().
      this.timeout = timeout;
    }

    @Override
    public <R> R run(final Duration duration, Callable<R> callable) {

      lastActivity = utcNow();
      // addFirst pairs with peekFirst in expired() and pollFirst below, so nested runs form a
      // stack and the innermost duration applies.
      timeoutStack.addFirst(duration);

      try {
        return callable.call();
      }
      catch (Error | RuntimeException error) {
        // Unchecked throwables pass through unchanged. Only checked exceptions from the callable
        // are wrapped, since run declares none.
        throw error;
      }
      catch (Throwable exception) {
        throw new RuntimeException(exception);
      }
      finally {
        lastActivity = utcNow();
        // Popping in finally restores the enclosing duration even when the callable throws.
        timeoutStack.pollFirst();
      }
    }
  }

  /**
   * The handler for GRPC implementation for the analyzer service.
   */
  public static final class AnalyzerHandler extends AnalyzerServiceGrpc.AnalyzerServiceImplBase implements AutoCloseable {

    /**
     * Activity timer shared by all calls; each handler brackets its work with enter() and exit().
     */
    private final ActivityTimer timer;

    private final CallbackClient config;

    /**
     * Engines built so far, keyed by classpath, so configuring again with the same classpath
     * reuses the engine instead of building a new one.
     */
    private final Map<Classpath, AnalysisEngine>
        analysesByClasspath = new LinkedHashMap<>();

    /**
     * Engine chosen by the latest configureAnalysisDriver; newAnalysisRequest analyzes with it.
     */
    private AnalysisEngine analysis = null;

    /**
     * Result source of the open request: set by newAnalysisRequest, read by fetchResult, closed
     * and cleared by closeAnalysisRequest.
     */
    private AnalysisResultSpliterator analysisRequest;

    /**
     * Last id handed out; starting at -1 makes the first request's id 0.
     */
    private final AtomicInteger requestIdCounter = new AtomicInteger(-1);

    /**
     * Id of the open request, or -1 when none is open; compareAndSet on it both claims the single
     * slot and checks incoming ids.
     */
    private final AtomicInteger activeRequestId = new AtomicInteger(-1);

    private final Duration lifespan;

    private final boolean indexEnabled;

    /**
     * Test generator rebuilt on each configure; the patch call hands it the tasks of each result.
     */
    private TestCaseProcessor analysisRunner;

    /**
     * One listener for the handler's whole life, passed to every processor; its JSON is what patch
     * responses carry.
     */
    private final RecordingListener recordingListener;

    AnalyzerHandler(
        final ServiceOptions commandLineOptions,
        final CallbackClient config
    ) {
      // The lifespan option is given in seconds.
      lifespan = Duration.ofSeconds(commandLineOptions.getServiceLifespan());
      timer = new ActivityTimer(lifespan);

      // Registers this timer with Watchdog, whose reset calls the handlers below make.
      Watchdog.setWatchdogTimer(timer);

      this.config = config;
      // An index port of 0 or below means indexing is off; the flag is passed to each caching
      // analysis factory.
      this.indexEnabled = commandLineOptions.getIndexPort() > 0;
      recordingListener = new RecordingListener();
    }

    @Override
    public final void ping(final StreamObserver<EmptyMessage> responseObserver) {

      timer.enter();

      // Besides counting as activity, a ping resets the watchdog to 500 seconds.
      Watchdog.reset(Duration.ofSeconds(500));
      responseObserver.onNext(EmptyMessage.getDefaultInstance());
      responseObserver.onCompleted();

      timer.exit();
    }

    @Override
    public final void isSignatureValid(
        final StreamObserver<StateMessage> responseObserver
    ) {

      timer.enter();

      try {
        final StateMessage response = Converters.booleanMessage(SignatureVerifier.getInstance().verify());

        responseObserver.onNext(response);
        responseObserver.onCompleted();
      }
      finally {
        timer.exit();
      }
    }

    @Override
    public final void configureAnalysisDriver(
        final AnalyzerConfigMessage request,
        final StreamObserver<AnalysisStatus> responseObserver
    ) {

      timer.enter();

      try {
        final AnalyzerConfig analyzerConfig = Converters.toAnalyzerConfig(request);

        // Pass the per-method hard timeout to the enforcer.
        Watchdog.reset(analyzerConfig
                .configuration
                .getPerMethodTimeouts()
                .getHardTimeout());

        // Log levels follow the client's config on every configure call.
        LogLevels.update(analyzerConfig.logLevel);

        // Register the caching analysis factory.
        AnalysisFactoryRegistry.INSTANCE.register(() ->
            new CachingAnalysisFactory(config, true, indexEnabled));

        // Reuse the analysis driver already built for this classpath.
        analysis = analysesByClasspath.computeIfAbsent(
            analyzerConfig.configuration.getClasspath(), (classpath) -> {
              // Runs only when the classpath has no engine yet; if building throws,
              // computeIfAbsent stores nothing and the next configure tries again.
              return AnalysisEngine.create(analyzerConfig).build();
            });

        // A new processor on each configure, so generated tests follow the latest configuration,
        // test source path and workspace mapping.
        analysisRunner = new TestCaseProcessor(
            analyzerConfig.configuration,
            analyzerConfig.testSourcePath,
            analyzerConfig.workspaceMapping,
            recordingListener
        );

        // An empty default status means success.
        final AnalysisStatus status = AnalysisStatus.getDefaultInstance();

        responseObserver.onNext(status);
        responseObserver.onCompleted();
      }
      catch (ThreadDeath | VirtualMachineError error) {
        // Fatal JVM errors are rethrown rather than reported to the client.
        throw error;
      }
      catch (BaseException exception) {
        // Expected failures go back as an error status inside a normal response, so the client
        // sees them through the status rather than as a gRPC error.
        final AnalysisStatus error = Converters.toErrorResultMessage(exception);

        responseObserver.onNext(error);
        responseObserver.onCompleted();
      }
      catch (Throwable error) {
        // Any other throwable fails the call; the interceptor adds its message and stack trace.
        responseObserver.onError(error);
      }
      finally {
        timer.exit();
      }
    }

    @Override
    public final void newAnalysisRequest(
        final MethodListMessage request,
        final StreamObserver<AnalysisRequestHandle> responseObserver
    ) {
      timer.enter();

      // Ids count up from 0, and Math.max keeps them non-negative. After Integer.MAX_VALUE the
      // wrapped id + 1 (Integer.MIN_VALUE) becomes 0 again instead of a negative value such as -1,
      // which means no open request.
      final int requestId = requestIdCounter.updateAndGet((id) -> Math.max(id + 1, 0));

      try {
        // Claims the single request slot; fails while another request's id is still active.
        if (!activeRequestId.compareAndSet(-1, requestId)) {
          throw new AnalyzerException("Analysis request already in progress. Close the previous request first.");
        }

        final MethodsUnderTest methods = Converters.toAnalyzerMethods(request);

        // Analyzes with the engine from the latest configure and keeps the result source in the
        // shared field that later fetch and close calls use.
        analysisRequest = analysis.analyze(methods);

        if (analysisRequest == null) {
          throw new AnalyzerException("Failed to create analysis request.");
        }

        // The success response carries the new id, which the client passes back on later fetch and
        // close calls.
        final AnalysisRequestHandle response = Converters.errorResponseForId(requestId);

        responseObserver.onNext(response);
        responseObserver.onCompleted();
      }
      catch (BaseException exception) {
        // Release the slot only if this call claimed it.
        activeRequestId.compareAndSet(requestId, -1);
        final AnalysisRequestHandle response = Converters.errorResponseFromException(exception);

        responseObserver.onNext(response);
        responseObserver.onCompleted();
      }
      catch (ThreadDeath | VirtualMachineError error) {
        throw error;
      }
      catch (Throwable error) {
        // An unexpected failure clears the slot unconditionally.
        activeRequestId.set(-1);

        responseObserver.onError(error);
      }
      finally {
        timer.exit();
      }
    }

    @Override
    public final void nextAnalysisResult(
        final AnalysisRequestHandle request,
        final StreamObserver<AnalysisResult> responseObserver
    ) {
      // Plain results are rendered by AnalysisResult.toTirJson, with the request id read from the
      // handle.
      this.fetchResult(
          responseObserver,
          com.zalviren.cover.analysis.AnalysisResult::toTirJson,
          Converters::toAnalyzerResultMessage,
          Converters.requestIdOf(request)
      );
    }

    @Override
    public final void nextAnalysisResultAsPatch(
        final AnalysisResultPatchRequest request,
        final StreamObserver<AnalysisResultMessage> responseObserver
    ) {

      // Each result's tasks go through the processor built at configure time, and the shared
      // recording listener's JSON is returned as the single result message.
      final TestCaseTransformer analysisListener = (tasks, watchdogTimeout) -> {

        // Perform the analysis now, using the result listener
        analysisRunner.generateTests(tasks, watchdogTimeout);

        // Return the result messages.
        return Collections.singletonList(recordingListener.toJson());
      };

      this.fetchResult(
          responseObserver,
          analysisListener,
          Converters::toAnalysisResultMessage,
          request.getRequestIdentifier()
      );
    }

    private <T> void fetchResult(
        StreamObserver<T> responseObserver,
        TestCaseTransformer listener,
        Function<ServiceResult, T> resultFactory,
        int requestIdentifier
    ) {

      timer.enter();

      // Fetching can take long, so the watchdog gets the lifespan plus five seconds: a 600-second
      // lifespan allows 605 seconds.
      Watchdog.reset(lifespan.plus(Duration.ofSeconds(5)));

      try {
        // compareAndSet with equal values only tests that the given id is the open one, leaving
        // the slot unchanged.
        if (!activeRequestId.compareAndSet(requestIdentifier, requestIdentifier)) {
          throw new AnalyzerException("Invalid analysis request identifier: " + requestIdentifier);
        }

        // The Optional from nextResult is passed to toServiceResult as it is, so how an empty one
        // is reported is decided there.
        final Optional<com.zalviren.cover.analysis.AnalysisResult> analysisTask = analysisRequest.nextResult();

        final ServiceResult result = com.zalviren.cover.analysis.AnalysisResult.toServiceResult(analysisTask, listener);
        // resultFactory turns the ServiceResult into the message type this endpoint answers with.
        responseObserver.onNext(resultFactory.apply(result));
        responseObserver.onCompleted();
      }
      catch (ThreadDeath | VirtualMachineError error) {
        throw error;
      }
      catch (Throwable error) {
        // Unlike the other handlers, a BaseException here is not turned into an error status;
        // every non-fatal throwable fails the call.
        responseObserver.onError(error);
      }
      finally {
        timer.exit();
      }
    }

    @Override
    public final void closeAnalysisRequest(
        final AnalysisRequestHandle request,
        final StreamObserver<AnalysisStatus> responseObserver
    ) {
      timer.enter();

      try {
        final int requestIdentifier = Converters.requestIdOf(request);

        // Only the open request can be closed; any other id fails with an error status.
        if (!activeRequestId.compareAndSet(requestIdentifier, requestIdentifier)) {
          throw new AnalyzerException("Invalid analysis request identifier: " + requestIdentifier);
        }

        if (analysisRequest != null) {
          // The result source is closed and dropped before the slot is freed.
          analysisRequest.close();
          analysisRequest = null;
        }

        // Frees the slot so newAnalysisRequest can claim it again.
        activeRequestId.set(-1);
        AnalysisStatus status = AnalysisStatus.getDefaultInstance();

        responseObserver.onNext(status);
        responseObserver.onCompleted();
      }
      catch (ThreadDeath | VirtualMachineError error) {
        throw error;
      }
      catch (BaseException exception) {
        final AnalysisStatus error = Converters.toErrorResultMessage(exception);

        responseObserver.onNext(error);
        responseObserver.onCompleted();
      }
      catch (Throwable error) {
        responseObserver.onError(error);
      }
      finally {
        timer.exit();
      }
    }

    @Override
    public final void closeService(
        final StreamObserver<AnalysisStatus> responseObserver
    ) {

      timer.enter();

      try {
        // Closes every cached driver, not just the current one, and drops them, so a later
        // configure builds a new one.
        analysesByClasspath.values().stream().forEach(AnalysisEngine::close);
        analysesByClasspath.clear();

        final AnalysisStatus status = AnalysisStatus.getDefaultInstance();

        responseObserver.onNext(status);
        responseObserver.onCompleted();
      }
      catch (ThreadDeath | VirtualMachineError error) {
        throw error;
      }
      catch (BaseException exception) {
        final AnalysisStatus error = Converters.toErrorResultMessage(exception);

        responseObserver.onNext(error);
        responseObserver.onCompleted();
      }
      catch (Throwable error) {
        responseObserver.onError(error);
      }
      finally {
        timer.exit();
      }
    }

    @Override
    public final void close() {
      // Closes every cached engine but, unlike closeService, leaves them in the map.
      analysesByClasspath.values().stream().forEach(AnalysisEngine::close);
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(AnalyzerServer.class);

  public AnalyzerServer(
      final ServiceOptions commandLineOptions,
      final CallbackClient launchOptions
  ) {
    // Set up the service with a hooked-in exception handler in the service layer
    super(new AnalyzerHandler(commandLineOptions, launchOptions), new ExceptionReportingInterceptor());
  }

  @Override
  public final boolean isIdle() {
    // The server counts as idle when the handler's timer does: no call running and no activity for
    // the whole lifespan.
    return service.timer.isIdle();
  }
}
