/*
 * Describes an eight-call gRPC service named AnalyzerService over protobuf messages, and provides
 * a server base class, a client stub type and the dispatch glue between them. Each call has a
 * MethodDescriptor that is built lazily, stored in a volatile static field and created at most
 * once under the class lock. getServiceDescriptor gathers all eight into one ServiceDescriptor. A
 * server subclasses AnalyzerServiceImplBase and overrides the calls it serves; bindService pairs
 * each descriptor with a MethodHandlers object whose integer id routes an incoming unary request
 * back to the matching method. The descriptor suppliers tie each descriptor to the protobuf schema
 * in AnalyzerServiceOuterClass so reflection can find it.
 */
package com.zalviren.cover.service.analyzer.messages;

public final class AnalyzerServiceGrpc {

  /**
   * Every member is static or a nested type, so the private constructor keeps the holder class
   * from ever being instantiated.
   */
  private AnalyzerServiceGrpc() {}

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<EmptyMessage,
      EmptyMessage> getPingMethod;

  /**
   * The annotation repeats the full name, types and kind that the builder below sets, so tools
   * reading annotations and the runtime descriptor agree; both use the same service name and
   * "ping", joined by generateFullMethodName with a slash.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService/ping",
      requestType = EmptyMessage.class,
      responseType = EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<EmptyMessage,
      EmptyMessage> getPingMethod() {
    // Reading the volatile field once into a local means the fast path costs a single volatile
    // read, and the value returned is the one that was tested.
    io.grpc.MethodDescriptor<EmptyMessage, EmptyMessage> getPingMethod;
    // First, unlocked check: once the descriptor exists, every later call returns here without
    // taking the class lock.
    if ((getPingMethod = AnalyzerServiceGrpc.getPingMethod) == null) {
      // The lock is the class object, the same monitor getServiceDescriptor holds; Java monitors
      // are reentrant, so calling this getter from inside that method cannot deadlock.
      synchronized (AnalyzerServiceGrpc.class) {
        // Second check inside the lock: another thread may have built the descriptor between the
        // first check and acquiring the lock, and rebuilding would publish a second, distinct
        // instance.
        if ((getPingMethod = AnalyzerServiceGrpc.getPingMethod) == null) {
          // The chained assignment fills the local for the return and publishes to the volatile
          // field, whose write makes the fully built descriptor visible to threads taking the
          // unlocked path.
          AnalyzerServiceGrpc.getPingMethod = getPingMethod =
              io.grpc.MethodDescriptor.<EmptyMessage, EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService", "ping"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  EmptyMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzerServiceMethodDescriptorSupplier("ping"))
              .build();
        }
      }
    }
    // Returns the same instance on every call after the first, so callers may compare descriptors
    // by identity.
    return getPingMethod;
  }

  /**
   * Holds the isSignatureValid descriptor once built; it stays null until the getter below first
   * runs.
   */
  private static volatile io.grpc.MethodDescriptor<EmptyMessage,
      StateMessage> getIsSignatureValidMethod;

  /**
   * Unary call that takes an EmptyMessage and answers with a StateMessage; it is built with the
   * same double-checked pattern as getPingMethod.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService/isSignatureValid",
      requestType = EmptyMessage.class,
      responseType = StateMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<EmptyMessage,
      StateMessage> getIsSignatureValidMethod() {
    io.grpc.MethodDescriptor<EmptyMessage, StateMessage> getIsSignatureValidMethod;
    if ((getIsSignatureValidMethod = AnalyzerServiceGrpc.getIsSignatureValidMethod) == null) {
      synchronized (AnalyzerServiceGrpc.class) {
        if ((getIsSignatureValidMethod = AnalyzerServiceGrpc.getIsSignatureValidMethod) == null) {
          AnalyzerServiceGrpc.getIsSignatureValidMethod = getIsSignatureValidMethod =
              io.grpc.MethodDescriptor.<EmptyMessage, StateMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService", "isSignatureValid"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  EmptyMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  StateMessage.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzerServiceMethodDescriptorSupplier("isSignatureValid"))
              .build();
        }
      }
    }
    return getIsSignatureValidMethod;
  }

  /**
   * Cached descriptor for configureAnalysisDriver, which is written only under the class lock.
   */
  private static volatile io.grpc.MethodDescriptor<AnalyzerConfigMessage,
      AnalysisStatus> getConfigureAnalysisDriverMethod;

  /**
   * Unary call that sends an AnalyzerConfigMessage and receives an AnalysisStatus; the marshallers
   * come from each message type's default instance, which ProtoUtils uses as the parsing
   * prototype.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService/configureAnalysisDriver",
      requestType = AnalyzerConfigMessage.class,
      responseType = AnalysisStatus.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<AnalyzerConfigMessage,
      AnalysisStatus> getConfigureAnalysisDriverMethod() {
    io.grpc.MethodDescriptor<AnalyzerConfigMessage, AnalysisStatus> getConfigureAnalysisDriverMethod;
    if ((getConfigureAnalysisDriverMethod = AnalyzerServiceGrpc.getConfigureAnalysisDriverMethod) == null) {
      synchronized (AnalyzerServiceGrpc.class) {
        if ((getConfigureAnalysisDriverMethod = AnalyzerServiceGrpc.getConfigureAnalysisDriverMethod) == null) {
          AnalyzerServiceGrpc.getConfigureAnalysisDriverMethod = getConfigureAnalysisDriverMethod =
              io.grpc.MethodDescriptor.<AnalyzerConfigMessage, AnalysisStatus>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService", "configureAnalysisDriver"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalyzerConfigMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalysisStatus.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzerServiceMethodDescriptorSupplier("configureAnalysisDriver"))
              .build();
        }
      }
    }
    return getConfigureAnalysisDriverMethod;
  }

  /**
   * Cached descriptor for newAnalysisRequest, which is null until first requested.
   */
  private static volatile io.grpc.MethodDescriptor<MethodListMessage,
      AnalysisRequestHandle> getNewAnalysisRequestMethod;

  /**
   * Unary call that turns a MethodListMessage into an AnalysisRequestHandle; that handle type is
   * the request type of nextAnalysisResult and closeAnalysisRequest below.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService/newAnalysisRequest",
      requestType = MethodListMessage.class,
      responseType = AnalysisRequestHandle.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<MethodListMessage,
      AnalysisRequestHandle> getNewAnalysisRequestMethod() {
    io.grpc.MethodDescriptor<MethodListMessage, AnalysisRequestHandle> getNewAnalysisRequestMethod;
    if ((getNewAnalysisRequestMethod = AnalyzerServiceGrpc.getNewAnalysisRequestMethod) == null) {
      synchronized (AnalyzerServiceGrpc.class) {
        if ((getNewAnalysisRequestMethod = AnalyzerServiceGrpc.getNewAnalysisRequestMethod) == null) {
          AnalyzerServiceGrpc.getNewAnalysisRequestMethod = getNewAnalysisRequestMethod =
              io.grpc.MethodDescriptor.<MethodListMessage, AnalysisRequestHandle>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService", "newAnalysisRequest"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  MethodListMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalysisRequestHandle.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzerServiceMethodDescriptorSupplier("newAnalysisRequest"))
              .build();
        }
      }
    }
    return getNewAnalysisRequestMethod;
  }

  /**
   * Cached descriptor for nextAnalysisResult.
   */
  private static volatile io.grpc.MethodDescriptor<AnalysisRequestHandle,
      AnalysisResult> getNextAnalysisResultMethod;

  /**
   * Unary call that takes an AnalysisRequestHandle and returns one AnalysisResult per call, so a
   * client wanting several results issues the call repeatedly with the same handle type.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService/nextAnalysisResult",
      requestType = AnalysisRequestHandle.class,
      responseType = AnalysisResult.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<AnalysisRequestHandle,
      AnalysisResult> getNextAnalysisResultMethod() {
    io.grpc.MethodDescriptor<AnalysisRequestHandle, AnalysisResult> getNextAnalysisResultMethod;
    if ((getNextAnalysisResultMethod = AnalyzerServiceGrpc.getNextAnalysisResultMethod) == null) {
      synchronized (AnalyzerServiceGrpc.class) {
        if ((getNextAnalysisResultMethod = AnalyzerServiceGrpc.getNextAnalysisResultMethod) == null) {
          AnalyzerServiceGrpc.getNextAnalysisResultMethod = getNextAnalysisResultMethod =
              io.grpc.MethodDescriptor.<AnalysisRequestHandle, AnalysisResult>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService", "nextAnalysisResult"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalysisRequestHandle.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalysisResult.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzerServiceMethodDescriptorSupplier("nextAnalysisResult"))
              .build();
        }
      }
    }
    return getNextAnalysisResultMethod;
  }

  /**
   * Cached descriptor for nextAnalysisResultAsPatch.
   */
  private static volatile io.grpc.MethodDescriptor<AnalysisResultPatchRequest,
      AnalysisResultMessage> getNextAnalysisResultAsPatchMethod;

  /**
   * Unary call whose request is an AnalysisResultPatchRequest rather than a bare handle, and whose
   * response is an AnalysisResultMessage.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService/nextAnalysisResultAsPatch",
      requestType = AnalysisResultPatchRequest.class,
      responseType = AnalysisResultMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<AnalysisResultPatchRequest,
      AnalysisResultMessage> getNextAnalysisResultAsPatchMethod() {
    io.grpc.MethodDescriptor<AnalysisResultPatchRequest, AnalysisResultMessage> getNextAnalysisResultAsPatchMethod;
    if ((getNextAnalysisResultAsPatchMethod = AnalyzerServiceGrpc.getNextAnalysisResultAsPatchMethod) == null) {
      synchronized (AnalyzerServiceGrpc.class) {
        if ((getNextAnalysisResultAsPatchMethod = AnalyzerServiceGrpc.getNextAnalysisResultAsPatchMethod) == null) {
          AnalyzerServiceGrpc.getNextAnalysisResultAsPatchMethod = getNextAnalysisResultAsPatchMethod =
              io.grpc.MethodDescriptor.<AnalysisResultPatchRequest, AnalysisResultMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService", "nextAnalysisResultAsPatch"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalysisResultPatchRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalysisResultMessage.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzerServiceMethodDescriptorSupplier("nextAnalysisResultAsPatch"))
              .build();
        }
      }
    }
    return getNextAnalysisResultAsPatchMethod;
  }

  /**
   * Cached descriptor for closeAnalysisRequest.
   */
  private static volatile io.grpc.MethodDescriptor<AnalysisRequestHandle,
      AnalysisStatus> getCloseAnalysisRequestMethod;

  /**
   * Unary call that takes an AnalysisRequestHandle and reports an AnalysisStatus.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService/closeAnalysisRequest",
      requestType = AnalysisRequestHandle.class,
      responseType = AnalysisStatus.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<AnalysisRequestHandle,
      AnalysisStatus> getCloseAnalysisRequestMethod() {
    io.grpc.MethodDescriptor<AnalysisRequestHandle, AnalysisStatus> getCloseAnalysisRequestMethod;
    if ((getCloseAnalysisRequestMethod = AnalyzerServiceGrpc.getCloseAnalysisRequestMethod) == null) {
      synchronized (AnalyzerServiceGrpc.class) {
        if ((getCloseAnalysisRequestMethod = AnalyzerServiceGrpc.getCloseAnalysisRequestMethod) == null) {
          AnalyzerServiceGrpc.getCloseAnalysisRequestMethod = getCloseAnalysisRequestMethod =
              io.grpc.MethodDescriptor.<AnalysisRequestHandle, AnalysisStatus>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService", "closeAnalysisRequest"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalysisRequestHandle.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalysisStatus.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzerServiceMethodDescriptorSupplier("closeAnalysisRequest"))
              .build();
        }
      }
    }
    return getCloseAnalysisRequestMethod;
  }

  /**
   * Cached descriptor for closeService.
   */
  private static volatile io.grpc.MethodDescriptor<EmptyMessage,
      AnalysisStatus> getCloseServiceMethod;

  /**
   * Unary call with an EmptyMessage request and an AnalysisStatus response;
   * setSampledToLocalTracing(true), as on the other seven, marks the call for local trace
   * sampling.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService/closeService",
      requestType = EmptyMessage.class,
      responseType = AnalysisStatus.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<EmptyMessage,
      AnalysisStatus> getCloseServiceMethod() {
    io.grpc.MethodDescriptor<EmptyMessage, AnalysisStatus> getCloseServiceMethod;
    if ((getCloseServiceMethod = AnalyzerServiceGrpc.getCloseServiceMethod) == null) {
      synchronized (AnalyzerServiceGrpc.class) {
        if ((getCloseServiceMethod = AnalyzerServiceGrpc.getCloseServiceMethod) == null) {
          AnalyzerServiceGrpc.getCloseServiceMethod = getCloseServiceMethod =
              io.grpc.MethodDescriptor.<EmptyMessage, AnalysisStatus>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService", "closeService"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  EmptyMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AnalysisStatus.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzerServiceMethodDescriptorSupplier("closeService"))
              .build();
        }
      }
    }
    return getCloseServiceMethod;
  }

  /**
   * Creates a new stub bound to the given channel
   */
  public static AnalyzerServiceStub newStub(io.grpc.ManagedChannel channel) {
    // Wraps the channel in a stub with default CallOptions; the stub's with-style methods derive
    // copies through build below.
    return new AnalyzerServiceStub(channel);
  }

  /**
   * Base class for the server implementation of the service AnalyzerService
   */
  public static abstract class AnalyzerServiceImplBase implements io.grpc.BindableService {

    /**
     * Default that answers with an UNIMPLEMENTED status; like the other defaults it is meant to be
     * overridden. The handler receives no request argument, so the EmptyMessage sent by the client
     * is dropped in MethodHandlers.invoke.
     */
    public void ping(io.grpc.stub.StreamObserver<EmptyMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getPingMethod(), responseObserver);
    }

    /**
     * Default returning UNIMPLEMENTED; an override must complete the observer, normally with
     * onNext and then onCompleted, for the client to get a StateMessage.
     */
    public void isSignatureValid(io.grpc.stub.StreamObserver<StateMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getIsSignatureValidMethod(), responseObserver);
    }

    /**
     * Default that ignores the configuration request and replies UNIMPLEMENTED.
     */
    public void configureAnalysisDriver(AnalyzerConfigMessage request,
        io.grpc.stub.StreamObserver<AnalysisStatus> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getConfigureAnalysisDriverMethod(), responseObserver);
    }

    /**
     * Default that replies UNIMPLEMENTED instead of returning a handle.
     */
    public void newAnalysisRequest(MethodListMessage request,
        io.grpc.stub.StreamObserver<AnalysisRequestHandle> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getNewAnalysisRequestMethod(), responseObserver);
    }

    /**
     * Default that replies UNIMPLEMENTED for the given handle.
     */
    public void nextAnalysisResult(AnalysisRequestHandle request,
        io.grpc.stub.StreamObserver<AnalysisResult> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getNextAnalysisResultMethod(), responseObserver);
    }

    /**
     * Default that replies UNIMPLEMENTED for the patch request.
     */
    public void nextAnalysisResultAsPatch(AnalysisResultPatchRequest request,
        io.grpc.stub.StreamObserver<AnalysisResultMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getNextAnalysisResultAsPatchMethod(), responseObserver);
    }

    /**
     * Default that replies UNIMPLEMENTED for the close request.
     */
    public void closeAnalysisRequest(AnalysisRequestHandle request,
        io.grpc.stub.StreamObserver<AnalysisStatus> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCloseAnalysisRequestMethod(), responseObserver);
    }

    /**
     * Default that replies UNIMPLEMENTED; as with ping, no request argument reaches the handler.
     */
    public void closeService(io.grpc.stub.StreamObserver<AnalysisStatus> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCloseServiceMethod(), responseObserver);
    }

    /**
     * Final so subclasses cannot change the routing; each descriptor is registered with a unary
     * handler carrying the METHODID constant that invoke switches on, so a descriptor paired with
     * the wrong id would run the wrong method with mis-cast arguments.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getPingMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                EmptyMessage,
                EmptyMessage>(
                  this, METHODID_PING)))
          .addMethod(
            getIsSignatureValidMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                EmptyMessage,
                StateMessage>(
                  this, METHODID_IS_SIGNATURE_VALID)))
          .addMethod(
            getConfigureAnalysisDriverMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                AnalyzerConfigMessage,
                AnalysisStatus>(
                  this, METHODID_CONFIGURE_ANALYSIS_DRIVER)))
          .addMethod(
            getNewAnalysisRequestMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                MethodListMessage,
                AnalysisRequestHandle>(
                  this, METHODID_NEW_ANALYSIS_REQUEST)))
          .addMethod(
            getNextAnalysisResultMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                AnalysisRequestHandle,
                AnalysisResult>(
                  this, METHODID_NEXT_ANALYSIS_RESULT)))
          .addMethod(
            getNextAnalysisResultAsPatchMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                AnalysisResultPatchRequest,
                AnalysisResultMessage>(
                  this, METHODID_NEXT_ANALYSIS_RESULT_AS_PATCH)))
          .addMethod(
            getCloseAnalysisRequestMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                AnalysisRequestHandle,
                AnalysisStatus>(
                  this, METHODID_CLOSE_ANALYSIS_REQUEST)))
          .addMethod(
            getCloseServiceMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                EmptyMessage,
                AnalysisStatus>(
                  this, METHODID_CLOSE_SERVICE)))
          .build();
    }
  }

  /**
   * Client stub for the service AnalyzerService
   */
  public static final class AnalyzerServiceStub extends io.grpc.stub.AbstractStub<AnalyzerServiceStub> {
    /**
     * Used by newStub; the single-argument super constructor applies default call options.
     */
    private AnalyzerServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private AnalyzerServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Used only through build, when AbstractStub creates a copy carrying changed options.
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this to create each reconfigured copy, so options changed on a copy never
     * alter the original stub.
     */
    @java.lang.Override
    protected AnalyzerServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // A new instance is returned each time; stubs are not mutated in place.
      return new AnalyzerServiceStub(channel, callOptions);
    }
  }

  /**
   * The ids only need to be distinct and to match the cases in invoke and the pairings in
   * bindService; their values carry no other meaning.
   */
  private static final int METHODID_PING = 0;
  private static final int METHODID_IS_SIGNATURE_VALID = 1;
  private static final int METHODID_CONFIGURE_ANALYSIS_DRIVER = 2;
  private static final int METHODID_NEW_ANALYSIS_REQUEST = 3;
  private static final int METHODID_NEXT_ANALYSIS_RESULT = 4;
  private static final int METHODID_NEXT_ANALYSIS_RESULT_AS_PATCH = 5;
  private static final int METHODID_CLOSE_ANALYSIS_REQUEST = 6;
  private static final int METHODID_CLOSE_SERVICE = 7;

  /**
   * One instance is created per registered call, holding the server object and the id that picks
   * the target method; it implements all four handler shapes, but bindService uses it only as a
   * unary handler.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The server instance whose methods are called; it is the object bindService was invoked on.
     */
    private final AnalyzerServiceImplBase serviceImpl;
    /**
     * Fixed at construction and chosen by bindService from the METHODID constants.
     */
    private final int methodId;

    MethodHandlers(AnalyzerServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Unary entry point: the switch narrows the generic request and observer to the concrete types
     * of the chosen call, which is sound only because bindService pairs each id with the
     * descriptor of the same types.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_PING:
          // The EmptyMessage request is not passed on, since ping takes only the response
          // observer.
          serviceImpl.ping((io.grpc.stub.StreamObserver<EmptyMessage>) responseObserver);
          break;
        case METHODID_IS_SIGNATURE_VALID:
          // As with ping, the request argument is discarded for this call.
          serviceImpl.isSignatureValid((io.grpc.stub.StreamObserver<StateMessage>) responseObserver);
          break;
        case METHODID_CONFIGURE_ANALYSIS_DRIVER:
          // Example: an incoming configureAnalysisDriver call carries id 2, so the request is cast
          // to AnalyzerConfigMessage and handed to the override.
          serviceImpl.configureAnalysisDriver((AnalyzerConfigMessage) request,
              (io.grpc.stub.StreamObserver<AnalysisStatus>) responseObserver);
          break;
        case METHODID_NEW_ANALYSIS_REQUEST:
          serviceImpl.newAnalysisRequest((MethodListMessage) request,
              (io.grpc.stub.StreamObserver<AnalysisRequestHandle>) responseObserver);
          break;
        case METHODID_NEXT_ANALYSIS_RESULT:
          serviceImpl.nextAnalysisResult((AnalysisRequestHandle) request,
              (io.grpc.stub.StreamObserver<AnalysisResult>) responseObserver);
          break;
        case METHODID_NEXT_ANALYSIS_RESULT_AS_PATCH:
          serviceImpl.nextAnalysisResultAsPatch((AnalysisResultPatchRequest) request,
              (io.grpc.stub.StreamObserver<AnalysisResultMessage>) responseObserver);
          break;
        case METHODID_CLOSE_ANALYSIS_REQUEST:
          serviceImpl.closeAnalysisRequest((AnalysisRequestHandle) request,
              (io.grpc.stub.StreamObserver<AnalysisStatus>) responseObserver);
          break;
        case METHODID_CLOSE_SERVICE:
          // closeService, too, receives only the observer.
          serviceImpl.closeService((io.grpc.stub.StreamObserver<AnalysisStatus>) responseObserver);
          break;
        default:
          // Reached only for an id outside zero to seven, which none of the pairings in
          // bindService produce.
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point: it has no cases at all, so any call throws; bindService wraps every
     * handler with asyncUnaryCall, so this overload is not used by that path.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Shared schema lookup: the file descriptor comes from AnalyzerServiceOuterClass, and the
   * service is found in it by its simple name, for which the protobuf lookup yields null when no
   * such service is defined.
   */
  private static abstract class AnalyzerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    AnalyzerServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor is supplied by AnalyzerServiceOuterClass's static getDescriptor.
      return AnalyzerServiceOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looked up again on each call rather than cached here.
      return getFileDescriptor().findServiceByName("AnalyzerService");
    }
  }

  /**
   * Attached to the ServiceDescriptor as its schema; it adds nothing to the base lookups.
   */
  private static final class AnalyzerServiceFileDescriptorSupplier
      extends AnalyzerServiceBaseDescriptorSupplier {
    AnalyzerServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to each MethodDescriptor so reflection can map the runtime call to its protobuf
   * method definition by name.
   */
  private static final class AnalyzerServiceMethodDescriptorSupplier
      extends AnalyzerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Must equal the method name given to generateFullMethodName in the matching getter, or
     * findMethodByName will not locate it.
     */
    private final java.lang.String methodName;

    AnalyzerServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the service, then the method within it, on every call.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Built once by getServiceDescriptor and shared by every server binding.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked locking on the class monitor as the method getters; while holding
   * that lock it calls all eight getters, which re-enter the monitor and create any missing
   * descriptors, so the first call here also initializes every method descriptor.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (AnalyzerServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // The ServiceDescriptor builder checks that each added method belongs to the named
          // service; a getter whose full name used a different service name would fail here.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(
                  "com.zalviren.cover.service.analyzer.internal.protobuf.AnalyzerService")
              .setSchemaDescriptor(new AnalyzerServiceFileDescriptorSupplier())
              .addMethod(getPingMethod())
              .addMethod(getIsSignatureValidMethod())
              .addMethod(getConfigureAnalysisDriverMethod())
              .addMethod(getNewAnalysisRequestMethod())
              .addMethod(getNextAnalysisResultMethod())
              .addMethod(getNextAnalysisResultAsPatchMethod())
              .addMethod(getCloseAnalysisRequestMethod())
              .addMethod(getCloseServiceMethod())
              .build();
        }
      }
    }
    // Returns the single shared instance after the first successful build.
    return result;
  }
}
