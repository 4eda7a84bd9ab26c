/*
 * Runs a gRPC service on a loopback port chosen by the operating system and stops itself once no
 * request has arrived for a while. The inner service instance answers suggestion, essential-test,
 * ping and signature calls and timestamps each one. The outer server polls that timestamp. Callers
 * start the server, read the bound port, then block in cycleUntilShutdown until idle time exceeds
 * serviceLifespan seconds.
 */
package com.zalviren.assertion.service.remote;

import com.zalviren.assertion.AssertionConfig;
import com.zalviren.assertion.AssertionGenerator;
import com.zalviren.assertion.SuggestionResult;
import com.zalviren.assertion.protobuf.AssertionConfigProto;
import com.zalviren.assertion.protobuf.AssertionServiceGrpc;
import com.zalviren.assertion.protobuf.Empty;
import com.zalviren.assertion.protobuf.EssentialTestsCommandPropsProto;
import com.zalviren.assertion.protobuf.EssentialTestsCommandResultProto;
import com.zalviren.assertion.protobuf.SignatureCheckProto;
import com.zalviren.assertion.protobuf.SuggestionResultsProto;
import com.zalviren.assertion.service.ProtobufTransformUtil;
import com.zalviren.assertion.service.framework.InternalExceptionInterceptor;
import com.zalviren.cover.activation.ActivationGate;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.runner.EssentialTestsCommand;
import com.zalviren.fuzztest.config.FuzzTestConfigBuilder;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * A gRPC server for assertion suggestion and essential test creation.
 */
public class RemoteAssertionServer {

  private static final Logger logger = LoggerFactory.getLogger(RemoteAssertionServer.class);

  private final Server server;
  // time to live for the service: if no request arrives for this many seconds
  // then the server will shutdown
  private final int serviceLifespan;

  private AssertionSuggestionServerInstance serviceInstance;

  /**
   * Milliseconds between idle checks, so shutdown can come up to half a second after the lifespan
   * runs out.
   */
  private static final int SHUTDOWN_CHECK_FREQUENCY = 500;

  public RemoteAssertionServer(int serviceLifespan) {
    this.serviceLifespan = serviceLifespan;
    // Created before the builder because it is registered as the service and later read for its
    // activity time.
    this.serviceInstance = new AssertionSuggestionServerInstance();
    // Port 0 lets the operating system pick a free port, bound only to loopback; every call passes
    // through InternalExceptionInterceptor first.
    server = NettyServerBuilder.forAddress(
        new InetSocketAddress(
            InetAddress.getLoopbackAddress(),
            0
        )
    )
        .addService(
            ServerInterceptors.intercept(
                serviceInstance,
                new InternalExceptionInterceptor())
        )
        .build();
  }

  // returns the port used by the server.
  public int getPort() {
    return server.getPort();
  }

  /**
   * Repeatedly sleep until shutdown is requested, then shutdown.
   *
   * @throws InterruptedException if interrupted while sleeping
   */
  public void cycleUntilShutdown() throws InterruptedException {
    while (!isShutdownRequested()) {
      // An interrupt during the sleep throws out of this method without reaching stop.
      Thread.sleep(SHUTDOWN_CHECK_FREQUENCY);
    }

    logger.info(
        "Service idle for " +
            serviceLifespan +
            " seconds. Shutting down."
    );

    stop();
  }

  /**
   * Is it yet time to shutdown?
   *
   * @return true once the service has been idle longer than its lifespan
   */
  public boolean isShutdownRequested() {
    Duration idle = Duration.between(lastActive(), LocalTime.now());
    if (idle.isNegative()) {
      // LocalTime has no date, so activity just before midnight gives a negative gap: last active
      // 23:59:50 and now 00:00:05 yields minus 23:59:45, and adding one day restores the real 15
      // seconds.
      idle = idle.plus(Duration.ofDays(1));
    }
    // Strictly greater: with a lifespan of 60, an idle time of exactly 60 seconds keeps the server
    // running.
    return idle.compareTo(Duration.of(serviceLifespan, ChronoUnit.SECONDS)) > 0;
  }

  /**
   * Gets the last active time of the server instance.
   *
   * @return A LocalTime
   */
  public LocalTime lastActive() {
    return serviceInstance.lastActive();
  }

  /**
   * Attempt to start the server.
   */
  @SneakyThrows
  public void start() {
    logger.info("Starting server...");
    // Binding can throw IOException, which @SneakyThrows rethrows without a throws clause.
    server.start();
    logger.info(
        "Server started, listening on " + server.getPort()
    );
  }

  // shuts down the server
  public void stop() {
    // The isShutdown check makes a second call a no-op; awaitTermination waits with no timeout,
    // and an interrupt while waiting is swallowed.
    if (server != null && !server.isShutdown()) {
      server.shutdown();
      try {
        server.awaitTermination();
      } catch (InterruptedException ignored) {
      }
    }
  }

  /**
   * Non-static inner class. gRPC threads update its timestamp, and the enclosing server's polling
   * loop reads it through lastActive().
   */
  public class AssertionSuggestionServerInstance extends
      AssertionServiceGrpc.AssertionServiceImplBase {

    private AssertionGenerator suggestions = new AssertionGenerator();
    private final FuzzTestConfigBuilder fuzztestConfigBuilder =
        new FuzzTestConfigBuilder();

    private LocalTime lastActive;

    public AssertionSuggestionServerInstance() {
      // Starting the clock at construction gives the server a full lifespan before the first
      // request arrives.
      lastActive = LocalTime.now();
    }

    private void markActive() {
      lastActive = LocalTime.now();
    }

    public LocalTime lastActive() {
      return lastActive;
    }

    @Override
    public void getAssertionSuggestion(
        AssertionConfigProto request,
        StreamObserver<SuggestionResultsProto> responseObserver) {
      markActive();

      AssertionConfig assertionConfig = ProtobufTransformUtil.fromAssertionConfigProto(
          request
      );

      try {
        SuggestionResult suggestionResult =
            suggestions.suggestAssertions(assertionConfig);
        responseObserver.onNext(
            ProtobufTransformUtil.toSuggestionResultsProto(
                suggestionResult
            )
        );
        responseObserver.onCompleted();
      } catch (Throwable e) {
        // Catching Throwable turns any failure from generation or response conversion into an
        // error reply on this call.
        responseObserver.onError(e);
      } finally {
        // The time is stamped on arrival and again here, so idle time counts from when the last
        // call finished, not when it began.
        markActive();
      }
    }

    @Override
    public void createEssentialTests(
        EssentialTestsCommandPropsProto request,
        StreamObserver<EssentialTestsCommandResultProto> responseObserver
    ) {
      markActive();
      try {
        EssentialTestsCommand essentialTestsCommand =
            ProtobufTransformUtil.fromEssentialTestsCommandPropsProto(request);
        responseObserver.onNext(
            ProtobufTransformUtil.toEssentialTestsCommandResultProto(
                essentialTestsCommand.configure(fuzztestConfigBuilder).execute()
            )
        );
        responseObserver.onCompleted();
      } catch (Throwable e) {
        responseObserver.onError(e);
      } finally {
        markActive();
      }
    }

    /**
     * Return "empty".
     */
    @Override
    public void ping(Empty request, StreamObserver<Empty> responseObserver) {
      // Pings count as activity, so a client that keeps pinging also keeps the server alive.
      markActive();
      responseObserver.onNext(Empty.getDefaultInstance());
      responseObserver.onCompleted();
    }

    @Override
    public void isSignatureValid(
        Empty request,
        StreamObserver<SignatureCheckProto> responseObserver
    ) {
      markActive();
      responseObserver.onNext(
          ProtobufTransformUtil.toSignatureCheckProto(
              ActivationGate.getInstance().isLocationBlocked()
          )
      );
      responseObserver.onCompleted();
    }
  }
}
