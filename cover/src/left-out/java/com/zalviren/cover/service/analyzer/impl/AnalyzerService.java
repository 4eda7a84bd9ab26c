/*
 * Serves analyzer gRPC calls. A client configures an engine, opens one analysis request at a time,
 * pulls its results one by one through nextAnalysisResult, then closes the request and later the
 * driver. AnalyzerServiceImpl holds the shared state: a per-classpath engine cache, the current
 * request and its identifier, the test runner and a recording listener. Every gRPC handler
 * brackets its work with watchdog enter and exit calls. Watchdog tracks the time of last activity
 * and the number of calls in progress. The service counts as idle once no call is active and the
 * lifespan has passed since then.
 */
package com.zalviren.cover.service.analyzer.impl;

import com.zalviren.ClassHierarchyInfo.ProviderRegistry;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisRequest;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.system.Lifecycle;
import com.zalviren.cover.commons.system.Watchdogs;
import com.zalviren.cover.commons.util.Holder;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.llm.usage.LlmUsageTracker;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.core.Sandbox;
import com.zalviren.cover.service.analyzer.AnalysisConfig;
import com.zalviren.cover.service.analyzer.AnalyzerClientFactory;
import com.zalviren.cover.service.analyzer.AnalyzerException2;
import com.zalviren.cover.service.analyzer.ServiceResult;
import com.zalviren.cover.service.analyzer.impl.proto.AnalysisResponse;
import com.zalviren.cover.service.analyzer.impl.proto.AnalyzerGrpcService;
import com.zalviren.cover.service.analyzer.impl.proto.CloseRequest;
import com.zalviren.cover.service.analyzer.impl.proto.ConfigureRequest;
import com.zalviren.cover.service.analyzer.impl.proto.EmptyRequest;
import com.zalviren.cover.service.analyzer.impl.proto.NextResultRequest;
import com.zalviren.cover.service.analyzer.impl.proto.NextResultResponse;
import com.zalviren.cover.service.analyzer.impl.proto.OpenRequest;
import com.zalviren.cover.service.analyzer.impl.proto.SandboxInfo;
import com.zalviren.cover.service.analyzer.impl.proto.UsageEntry;
import com.zalviren.cover.service.analyzer.impl.proto.UsageSummary;
import com.zalviren.cover.service.rpc.client.AnalyzerClient;
import com.zalviren.cover.service.rpc.server.ServiceArgs;
import com.zalviren.cover.service.rpc.server.ServiceBaseWithHandlers;
import com.zalviren.cover.tir2jdt.RecordingListener;
import com.zalviren.cover.tir2jdt.ResultCollector;
import com.zalviren.cover.tir2jdt.TestRunner;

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

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Analyzer gRPC service.
 */
public class AnalyzerService
    extends ServiceBaseWithHandlers<AnalyzerService.AnalyzerServiceImpl> {

  private static final Logger logger = LoggerFactory.getLogger(AnalyzerService.class);

  /**
   * Wraps the implementation and a new handler set; the implementation's watchdog then decides
   * isIdle.
   */
  public AnalyzerService(ServiceArgs args, AnalyzerClient delegate) {
    super(new AnalyzerServiceImpl(args, delegate), new AnalyzerServiceHandlers());
  }

  @Override
  public final boolean isIdle() {
    // Idle means no call is in progress and more than the lifespan has passed since the last
    // enter, exit or reset. For example, a 600 s lifespan with last activity at 12:00:00 becomes
    // idle after 12:10:00.
    return serviceImpl.watchdog.isExpired();
  }

  /**
   * Measures inactivity from one lastActivity timestamp, which enter, exit, setTimeout and
   * runWithTimeout all refresh, and counts calls in flight. The two checks split on that count:
   * isExpired applies only with zero active calls, isTimedOut only with one or more.
   */
  public static final class Watchdog implements Lifecycle.Listener {

    /**
     * Idle span used by isExpired; it is also the starting value of timeout.
     */
    private final Duration lifespan;
    /**
     * Enter and exit must be paired, or the count never returns to zero and isExpired stays false.
     */
    private final AtomicInteger activeCalls = new AtomicInteger(0);
    /**
     * Fallback for isTimedOut when no runWithTimeout is in progress; replaced by setTimeout.
     */
    private Duration timeout;
    /**
     * Timeouts of nested runWithTimeout calls, newest first; only the head is consulted.
     */
    private final Deque<Duration> timeoutStack = new ConcurrentLinkedDeque<>();

    /**
     * Null only until the constructor's reset runs, so both checks can dereference it.
     */
    @Nullable
    private LocalDateTime lastActivity = null;
    /**
     * Thirty minutes; in debug mode isTimedOut uses this regardless of the stack and the set
     * timeout.
     */
    private static Duration defaultTimeout = Duration.ofMinutes(30);
    /**
     * When set, the fixed default timeout is used instead of the stacked or configured timeout.
     */
    private static boolean debugMode = AnalyzerClientFactory.isDebugMode();

    public Watchdog(Duration lifespan) {
      this.lifespan = lifespan;
      this.timeout = lifespan;
      reset();
    }

    /**
     * One fixed UTC zone puts every compared timestamp on the same basis, unaffected by local
     * daylight-saving shifts.
     */
    private static LocalDateTime now() {
      return LocalDateTime.now(ZoneId.of("UTC"));
    }

    /**
     * Resets before counting the call, so a call that has just begun is measured from its own
     * start.
     */
    public final void enter() {
      reset();
      activeCalls.incrementAndGet();
    }

    /**
     * The timestamp is refreshed on exit too, so isExpired counts the lifespan from the end of the
     * last call.
     */
    public final void exit() {
      reset();
      activeCalls.decrementAndGet();
    }

    public final boolean isExpired() {
      if (activeCalls.get() == 0) {
        return lastActivity.plus(lifespan).isBefore(now());
      }
      return false;
    }

    @Override
    public final boolean isTimedOut() {
      if (activeCalls.get() > 0) {
        @Nullable Duration stackedTimeout;
        // Debug mode always takes the 30-minute default; otherwise the innermost runWithTimeout
        // value is used, else the set timeout. For example, timeout 600 s with runWithTimeout(60
        // s) active gives 60 s.
        Duration effectiveTimeout = debugMode ? defaultTimeout
            : ((stackedTimeout = timeoutStack.peekFirst()) != null ? stackedTimeout : timeout);
        return lastActivity.plus(effectiveTimeout).isBefore(now());
      }
      return false;
    }

    @Override
    public final void reset() {
      LocalDateTime now = now();
      // Logs only when more than 100 ms have passed since the previous reset, so back-to-back
      // calls do not flood the debug log.
      if (lastActivity == null || Duration.between(lastActivity, now).compareTo(Duration.ofMillis(100)) > 0) {
        logger.debug("Watchdog reset");
      }
      lastActivity = now;
    }

    @Override
    public final void setTimeout(Duration timeout) {
      // Resetting first gives the new timeout a full span counted from now.
      reset();
      this.timeout = timeout;
    }

    @Override
    public final <R> R runWithTimeout(Duration timeout, Callable<R> action) {
      reset();
      // Pushing at the head makes this timeout win over outer ones until the finally block pops
      // it.
      timeoutStack.addFirst(timeout);
      try {
        return action.call();
      } catch (Error | RuntimeException e) {
        throw e;
      } catch (Throwable e) {
        throw new RuntimeException(e);
      } finally {

        // Popping in finally keeps a failed action from leaving its timeout on the stack, and the
        // reset restarts the clock for whatever runs next.
        reset();
        timeoutStack.pollFirst();
      }
    }
  }

  /**
   * A request can be opened only after configure has set analysis, and results can be collected
   * only after configure has set runner.
   */
  public static final class AnalyzerServiceImpl extends AnalyzerGrpcService.AnalyzerImplBase implements AutoCloseable {

    private final AnalyzerClient delegate;
    /**
     * Engine in use, taken from the cache by configure; null until the first configure.
     */
    private AnalysisEngine analysis = null;
    /**
     * Holds one engine per classpath in insertion order. Reconfiguring with a classpath already
     * seen reuses its engine and does not rebuild it from the new configuration.
     */
    private final Map<Classpath, AnalysisEngine> analysesByClasspath = new LinkedHashMap<>();
    /**
     * Opened by openAnalysisRequest and advanced by nextAnalysisResult; paired with
     * activeRequestId.
     */
    private AnalysisRequest request;
    /**
     * Starts at -1 so the first identifier issued is 0.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(-1);
    /**
     * -1 marks the single request slot as free; any other value is the open request's identifier.
     */
    private final AtomicInteger activeRequestId = new AtomicInteger(-1);
    private final Watchdog watchdog;
    /**
     * Lifespan in seconds from the service arguments; it also sizes the per-result timeout.
     */
    private final Duration lifespan;
    /**
     * Indexing counts as enabled only for a positive index port.
     */
    private final boolean indexEnabled;
    /**
     * One listener is shared by every runner, and the result collector reads its result right
     * after each run.
     */
    private final RecordingListener recordingListener;
    /**
     * Rebuilt on every configure with that configuration, root path and path mappings.
     */
    private TestRunner runner;

    AnalyzerServiceImpl(ServiceArgs serviceArgs, AnalyzerClient delegate) {
      lifespan = Duration.ofSeconds(serviceArgs.getServiceLifespan());
      watchdog = new Watchdog(lifespan);
      Lifecycle.register(watchdog);
      this.delegate = delegate;
      this.indexEnabled = serviceArgs.getIndexPort() > 0;
      recordingListener = new RecordingListener();
    }

    @Override
    public final void simulateFirewall(StreamObserver<EmptyRequest> responseObserver) {
      watchdog.enter();
      // Sets a named 500-second timeout and replies with an empty message; no other work is done.
      Watchdogs.setTimeout("firewall-simulation", Duration.ofSeconds(500));
      responseObserver.onNext(EmptyRequest.getDefaultInstance());
      responseObserver.onCompleted();
      watchdog.exit();
    }

    @Override
    public final void getSandboxInfo(StreamObserver<SandboxInfo> responseObserver) {
      watchdog.enter();
      // Converts the process-wide sandbox's info to its proto form.
      responseObserver.onNext(ProtoConverters.toSandboxInfo(Sandbox.getInstance().getInfo()));
      responseObserver.onCompleted();
      watchdog.exit();
    }

    @Override
    public final void configure(ConfigureRequest request, StreamObserver<AnalysisResponse> responseObserver) {
      watchdog.enter();
      try {
        AnalysisConfig config = ProtoConverters.fromConfigureRequest(request);
        // The per-method hard timeout from the configuration is passed to Lifecycle before the
        // engine is built.
        Lifecycle.setTimeout(config.configuration.getPerMethodTimeouts().getHardTimeout());
        AnalysisLogging.setLogger(config.logger);
        // Each later provider request gets a new RemoteProvider backed by the delegate client,
        // with the indexing flag taken from the index port.
        ProviderRegistry.INSTANCE.setSupplier(() -> new RemoteProvider(delegate, true, indexEnabled));
        // The build runs only on a cache miss. If it throws, computeIfAbsent records no mapping,
        // so the next configure with that classpath tries again.
        analysis = analysesByClasspath.computeIfAbsent(config.configuration.getClasspath(),
            k -> AnalysisEngine.fromConfig(config).build());
        runner = new TestRunner(config.configuration, config.rootPath, config.pathMappings, recordingListener);
        responseObserver.onNext(AnalysisResponse.getDefaultInstance());
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError e) {
        throw e;
      } catch (BaseException e) {
        responseObserver.onNext(ProtoConverters.toErrorResponse(e));
        responseObserver.onCompleted();
      } catch (Throwable e) {
        logger.trace("Configure analysis driver failed", e);
        responseObserver.onError(e);
      } finally {
        watchdog.exit();
      }
    }

    @Override
    public final void nextAnalysisResult(NextResultRequest request,
                                         StreamObserver<NextResultResponse> responseObserver) {
      // Runs the configured runner over the methods and returns the listener's single recorded
      // result, so runner must have been set by configure.
      ResultCollector resultCollector = (methods, classLoader) -> {
        runner.run(methods, classLoader);
        return Collections.singletonList(recordingListener.getResult());
      };
      nextAnalysisResult(request.getRequestIdentifier(), resultCollector, ProtoConverters::toNextResultResponse,
          responseObserver);
    }

    /**
     * Replies with the next result of the open request, or with an empty result once the request
     * is exhausted, converted by resultMapper.
     */
    private <T> void nextAnalysisResult(int requestIdentifier,
                                        ResultCollector resultCollector,
                                        Function<ServiceResult, T> resultMapper,
                                        StreamObserver<T> responseObserver) {
      watchdog.enter();
      // The named timeout is the lifespan plus 5 s; for example, a 600 s lifespan gives 605 s.
      Watchdogs.setTimeout("next-analysis-result", lifespan.plus(Duration.ofSeconds(5)));
      try {
        // Setting the value to itself makes compareAndSet an atomic equality test: it succeeds
        // only when the given identifier is the open one, and changes nothing.
        if (!activeRequestId.compareAndSet(requestIdentifier, requestIdentifier)) {
          throw new AnalyzerException2("Invalid analysis request identifier: " + requestIdentifier);
        }
        AnalysisRequest analysisRequest = request;
        Holder<AnalysisResult> holder = new Holder<>();
        // tryAdvance fills the holder and returns true while results remain; false yields
        // Optional.empty().
        Optional<AnalysisResult> result = analysisRequest.tryAdvance(holder) ? Optional.of(holder.get()) : Optional
            .empty();
        ServiceResult serverResult = AnalysisResult.toServiceResult(result, resultCollector);
        responseObserver.onNext(resultMapper.apply(serverResult));
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError e) {
        throw e;
      } catch (Throwable e) {
        logger.trace("Next analysis result failed", e);
        responseObserver.onError(e);
      } finally {
        watchdog.exit();
      }
    }

    @Override
    public final void openAnalysisRequest(OpenRequest request, StreamObserver<CloseRequest> responseObserver) {
      watchdog.enter();
      // Counts -1, 0, 1, 2 and so on. After Integer.MAX_VALUE the sum overflows to
      // Integer.MIN_VALUE and max turns it into 0, so an identifier never equals the free marker
      // -1. The counter advances even when the open is rejected, leaving gaps.
      int requestIdentifier = requestCounter.updateAndGet(id -> Math.max(id + 1, 0));
      try {
        // Claims the free slot atomically, so a second open while one is active fails here.
        if (!activeRequestId.compareAndSet(-1, requestIdentifier)) {
          throw new AnalyzerException2("Analysis request already in progress. Close the previous request first.");
        }
        MethodsUnderTest methodsUnderTest = ProtoConverters.toMethodsUnderTest(request);
        this.request = analysis.analyze(methodsUnderTest);
        if (this.request == null) {
          throw new AnalyzerException2("Failed to create analysis request.");
        }
        // The reply carries the new identifier in a CloseRequest message, which the client sends
        // back to close it.
        responseObserver.onNext(ProtoConverters.toCloseRequest(requestIdentifier));
        responseObserver.onCompleted();
      } catch (BaseException e) {
        // The slot is released only if this call claimed it.
        activeRequestId.compareAndSet(requestIdentifier, -1);
        responseObserver.onNext(ProtoConverters.toOpenErrorResponse(e));
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError e) {
        throw e;
      } catch (Throwable e) {
        // Any other failure clears the slot unconditionally before being reported through onError.
        activeRequestId.set(-1);
        logger.trace("New analysis request failed", e);
        responseObserver.onError(e);
      } finally {
        watchdog.exit();
      }
    }

    @Override
    public final void closeAnalysisRequest(CloseRequest closeRequest,
                                           StreamObserver<AnalysisResponse> responseObserver) {
      watchdog.enter();
      try {
        int requestIdentifier = ProtoConverters.toRequestIdentifier(closeRequest);
        // Same atomic equality test as in nextAnalysisResult: only the open identifier passes.
        if (!activeRequestId.compareAndSet(requestIdentifier, requestIdentifier)) {
          throw new AnalyzerException2("Invalid analysis request identifier: " + requestIdentifier);
        }
        // A null request, as left by an open whose analyze returned null, is skipped and the slot
        // is still freed.
        if (request != null) {
          request.close();
          request = null;
        }
        activeRequestId.set(-1);
        responseObserver.onNext(AnalysisResponse.getDefaultInstance());
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError e) {
        throw e;
      } catch (BaseException e) {
        responseObserver.onNext(ProtoConverters.toErrorResponse(e));
        responseObserver.onCompleted();
      } catch (Throwable e) {
        logger.trace("Close analysis request failed", e);
        responseObserver.onError(e);
      } finally {
        watchdog.exit();
      }
    }

    @Override
    public final void closeAnalysisDriver(StreamObserver<AnalysisResponse> responseObserver) {
      watchdog.enter();
      try {
        // Closes every cached engine and drops them from the map, so a later configure builds a new
        // one. The analysis field keeps the closed engine until then.
        analysesByClasspath.values().stream().forEach(AnalysisEngine::close);
        analysesByClasspath.clear();
        responseObserver.onNext(AnalysisResponse.getDefaultInstance());
        responseObserver.onCompleted();
      } catch (ThreadDeath | VirtualMachineError e) {
        throw e;
      } catch (BaseException e) {
        responseObserver.onNext(ProtoConverters.toErrorResponse(e));
        responseObserver.onCompleted();
      } catch (Throwable e) {
        logger.trace("Close analysis driver failed", e);
        responseObserver.onError(e);
      } finally {
        watchdog.exit();
      }
    }

    @Override
    public final void getLlmUsage(StreamObserver<UsageSummary> responseObserver) {
      watchdog.enter();
      try {
        UsageSummary.Builder summary = UsageSummary.newBuilder();
        // Copies every usage record from the tracker into its own entry, field for field.
        for (LlmUsageTracker.ModelUsage record : LlmUsageTracker.getInstance().getUsages()) {
          summary.addEntries(UsageEntry.newBuilder()
              .setProvider(record.getProvider())
              .setModel(record.getModel())
              .setRemoteRequests(record.getRemoteRequests())
              .setCacheHits(record.getCacheHits())
              .setRemoteReqChars(record.getRemoteReqChars())
              .setCacheReqChars(record.getCacheReqChars())
              .setRemoteRespChars(record.getRemoteRespChars())
              .setCacheRespChars(record.getCacheRespChars())
              .setRemoteLatencyMillis(record.getRemoteLatencyMillis())
              .setCacheLatencyMillis(record.getCacheLatencyMillis())
              .build()
          );
        }
        responseObserver.onNext(summary.build());
        responseObserver.onCompleted();
      } catch (Throwable e) {
        logger.trace("Failed to build LLM usage summary", e);
        responseObserver.onError(e);
      } finally {
        watchdog.exit();
      }
    }

    @Override
    public void close() {
      // Closes every cached engine but leaves the map and the analysis field as they are.
      analysesByClasspath.values().stream().forEach(AnalysisEngine::close);
    }
  }
}
