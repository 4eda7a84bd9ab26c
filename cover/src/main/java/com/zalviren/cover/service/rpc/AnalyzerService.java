/*
 * Receives gRPC callbacks from a client. It records the port number the client reports, replays
 * serialized log and telemetry events into the local logger and telemetry sink, answers pings, and
 * passes method lookups on to MethodLookups.ServerAdapters with the shared ClassAnalyzer. The port
 * is the only mutable state. Each handler sends one default or computed response and then
 * completes the stream.
 */
package com.zalviren.cover.service.rpc;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.zalviren.cover.analytics.entity.TelemetryEvent;
import com.zalviren.cover.analytics.api.Telemetry;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.service.analyzer.ClassAnalyzer;
import com.zalviren.cover.service.remote.MethodLookups;
import com.zalviren.cover.service.monitoring.protobuf.CallbackResponse;
import com.zalviren.cover.service.monitoring.protobuf.ClassRequest;
import com.zalviren.cover.service.monitoring.protobuf.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.monitoring.protobuf.FactoriesResponse;
import com.zalviren.cover.service.monitoring.protobuf.LogEventRequest;
import com.zalviren.cover.service.monitoring.protobuf.MessageResponse;
import com.zalviren.cover.service.monitoring.protobuf.MethodRef;
import com.zalviren.cover.service.monitoring.protobuf.PortRequest;
import com.zalviren.cover.service.monitoring.protobuf.TelemetryEventRequest;

import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

import org.slf4j.Logger;

/**
 * Listens for incoming tasks from clients to: a) store the port of a remote server, b) log a
 * remote messages locally c) queries method information.
 */
class AnalyzerService extends ClientCallbackServiceGrpc.ClientCallbackServiceImplBase
    implements MethodLookups.ServerAdapters {

  private static final Logger logger = LoggerFactory.getLogger(AnalyzerService.class);

  /**
   * Allow-list for log events: only logback, slf4j, java.util and top-level java.lang classes may
   * be deserialized, and the trailing "!*" rejects everything else, which makes readObject throw
   * an InvalidClassException that the IOException catch absorbs.
   */
  private static final ObjectInputFilter LOG_EVENT_FILTER =
      ObjectInputFilter.Config.createFilter(
          "ch.qos.logback.**;org.slf4j.**;java.lang.*;java.util.**;!*");

  /**
   * Same allow-list scheme for telemetry events, admitting this project's own packages plus
   * java.time in place of the logging packages.
   */
  private static final ObjectInputFilter TELEMETRY_EVENT_FILTER =
      ObjectInputFilter.Config.createFilter(
          "com.zalviren.cover.**;java.lang.*;java.util.**;java.time.*;!*");

  private final ClassAnalyzer analyzer;
  /**
   * Starts at 0 and keeps whatever value sendPort last received.
   */
  private int port = 0;

  AnalyzerService(ClassAnalyzer analyzer) {
    this.analyzer = analyzer;
  }

  public final int getPort() {
    return port;
  }

  @Override
  public final void sendPort(PortRequest request, StreamObserver<CallbackResponse> callback) {
    // Each call overwrites the stored port, so the latest report wins.
    port = request.getPort();
    callback.onNext(CallbackResponse.getDefaultInstance());
    callback.onCompleted();
  }

  @Override
  public final void log(
      LogEventRequest request, StreamObserver<CallbackResponse> responseObserver) {

    // Checked only when assertions are enabled; without them a non-logback logger fails at the
    // cast below with ClassCastException.
    assert logger instanceof ch.qos.logback.classic.Logger
        : "Logger instance needs to be logback.classic.Logger";
    ch.qos.logback.classic.Logger backingLogger = (ch.qos.logback.classic.Logger) logger;

    ILoggingEvent event;
    try (ObjectInputStream ois = new ObjectInputStream(request.getSerializedEvent().newInput())) {
      // The filter must be installed before readObject, because the stream refuses a filter change
      // once reading has begun.
      ois.setObjectInputFilter(LOG_EVENT_FILTER);
      event = (ILoggingEvent) ois.readObject();
      // Hands the already-built event to the appenders, so the client's original event data is
      // written out rather than a newly created event.
      backingLogger.callAppenders(event);
    } catch (IOException | ClassNotFoundException ex) {
      // We are not telling the client anything about this exception.
    } finally {
      // Runs whether or not decoding succeeded, so the client always receives an empty
      // acknowledgement and never learns about a failure.
      responseObserver.onNext(CallbackResponse.getDefaultInstance());
      responseObserver.onCompleted();
    }
  }

  @Override
  public final void submitTelemetryEvent(
      TelemetryEventRequest request, StreamObserver<CallbackResponse> responseObserver) {
    try (ObjectInputStream ois = new ObjectInputStream(request.getSerializedEvent().newInput())) {
      ois.setObjectInputFilter(TELEMETRY_EVENT_FILTER);
      TelemetryEvent event = (TelemetryEvent) ois.readObject();
      Telemetry.getDefault()
          .submit(event);

    } catch (IOException | ClassNotFoundException ex) {
      // We are not telling the client anything about this exception.
    } finally {
      responseObserver.onNext(CallbackResponse.getDefaultInstance());
      responseObserver.onCompleted();
    }
  }

  @Override
  public final void ping(StreamObserver<CallbackResponse> responseObserver) {
    responseObserver.onNext(CallbackResponse.getDefaultInstance());
    responseObserver.onCompleted();
  }

  @Override
  public final void getTestability(
      MethodRef request, StreamObserver<MessageResponse> responseObserver) {
    // The whole response message comes from the adapter, which resolves the method reference
    // against the analyzer.
    responseObserver.onNext(MethodLookups.ServerAdapters.findMessage(analyzer, request));
    responseObserver.onCompleted();
  }

  @Override
  public final void getFactories(
      ClassRequest request, StreamObserver<FactoriesResponse> responseObserver) {
    responseObserver.onNext(MethodLookups.ServerAdapters.findMethods(analyzer, request));
    responseObserver.onCompleted();
  }
}
