/*
 * Defines the gRPC plumbing for a service of six unary methods whose name is SERVICE_NAME. It
 * provides lazily built method descriptors, a server base class, a future-based client stub that
 * exposes only ping, and a dispatcher that routes calls by integer id. On the server side,
 * bindService registers each descriptor with a MethodHandlers instance that holds a method id. At
 * call time gRPC calls MethodHandlers.invoke, which switches on that id and casts the request and
 * observer to the concrete types before calling the implementation's method. The shared state is a
 * set of static volatile descriptor fields, each built once under the class lock, so bindService,
 * getServiceDescriptor and the stub all reuse the same instances.
 */
package com.zalviren.cover.service.monitoring.protobuf;

/**
 * Holder for static gRPC definitions and nested types; it is never instantiated.
 */
public final class ClientCallbackServiceGrpc {

  /**
   * Private so that no instance can be made; every member is static or a nested class.
   */
  private ClientCallbackServiceGrpc() {}

  /**
   * gRPC routes each call by the full method name, which is this string plus '/' plus the method
   * name, as in ".../ClientCallbackService/sendPort", so client and server must agree on it
   * exactly.
   */
  public static final String SERVICE_NAME = "com.zalviren.cover.service.internal.monitoring.protobuf.ClientCallbackService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<PortRequest,
      CallbackResponse> getSendPortMethod;

  /**
   * Returns the sendPort descriptor, building it once with double-checked locking on the class
   * monitor. The volatile field makes a fully built descriptor visible to other threads. The local
   * copy means the fast path reads the volatile field only once.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "sendPort",
      requestType = PortRequest.class,
      responseType = CallbackResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<PortRequest,
      CallbackResponse> getSendPortMethod() {
    // A local copy, so the value that is tested is the same value that is returned.
    io.grpc.MethodDescriptor<PortRequest, CallbackResponse> getSendPortMethod;
    // Fast path: once the descriptor is set, no lock is taken.
    if ((getSendPortMethod = ClientCallbackServiceGrpc.getSendPortMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        // Checked again under the lock, because another thread may have built the descriptor while
        // this one waited; without this check two distinct descriptors could be created.
        if ((getSendPortMethod = ClientCallbackServiceGrpc.getSendPortMethod) == null) {
          // Chained assignment stores the new descriptor in both the static field and the local.
          // The marshallers come from the protobuf default instances, and the schema supplier
          // resolves the proto method by the literal name "sendPort".
          ClientCallbackServiceGrpc.getSendPortMethod = getSendPortMethod =
              io.grpc.MethodDescriptor.<PortRequest, CallbackResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "sendPort"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  PortRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CallbackResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("sendPort"))
              .build();
        }
      }
    }
    // Either the cached descriptor or the one just built by this thread.
    return getSendPortMethod;
  }

  /**
   * Cached descriptor for log; it stays null until getLogMethod first runs.
   */
  private static volatile io.grpc.MethodDescriptor<LogEventRequest,
      CallbackResponse> getLogMethod;

  /**
   * Same lazy pattern as getSendPortMethod, for log: LogEventRequest in, CallbackResponse out.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "log",
      requestType = LogEventRequest.class,
      responseType = CallbackResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<LogEventRequest,
      CallbackResponse> getLogMethod() {
    io.grpc.MethodDescriptor<LogEventRequest, CallbackResponse> getLogMethod;
    if ((getLogMethod = ClientCallbackServiceGrpc.getLogMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getLogMethod = ClientCallbackServiceGrpc.getLogMethod) == null) {
          ClientCallbackServiceGrpc.getLogMethod = getLogMethod =
              io.grpc.MethodDescriptor.<LogEventRequest, CallbackResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "log"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  LogEventRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CallbackResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("log"))
              .build();
        }
      }
    }
    return getLogMethod;
  }

  /**
   * Cached descriptor for submitTelemetryEvent; it stays null until first requested.
   */
  private static volatile io.grpc.MethodDescriptor<TelemetryEventRequest,
      CallbackResponse> getSubmitTelemetryEventMethod;

  /**
   * Same lazy pattern, for submitTelemetryEvent: TelemetryEventRequest in, CallbackResponse out.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "submitTelemetryEvent",
      requestType = TelemetryEventRequest.class,
      responseType = CallbackResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<TelemetryEventRequest,
      CallbackResponse> getSubmitTelemetryEventMethod() {
    io.grpc.MethodDescriptor<TelemetryEventRequest, CallbackResponse> getSubmitTelemetryEventMethod;
    if ((getSubmitTelemetryEventMethod = ClientCallbackServiceGrpc.getSubmitTelemetryEventMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getSubmitTelemetryEventMethod = ClientCallbackServiceGrpc.getSubmitTelemetryEventMethod) == null) {
          ClientCallbackServiceGrpc.getSubmitTelemetryEventMethod = getSubmitTelemetryEventMethod =
              io.grpc.MethodDescriptor.<TelemetryEventRequest, CallbackResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "submitTelemetryEvent"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  TelemetryEventRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CallbackResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("submitTelemetryEvent"))
              .build();
        }
      }
    }
    return getSubmitTelemetryEventMethod;
  }

  /**
   * Cached descriptor for ping, whose request and response are both CallbackResponse.
   */
  private static volatile io.grpc.MethodDescriptor<CallbackResponse,
      CallbackResponse> getPingMethod;

  /**
   * Same lazy pattern, for ping. Both marshallers parse CallbackResponse, so the client stub sends
   * a CallbackResponse as the ping request.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ping",
      requestType = CallbackResponse.class,
      responseType = CallbackResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<CallbackResponse,
      CallbackResponse> getPingMethod() {
    io.grpc.MethodDescriptor<CallbackResponse, CallbackResponse> getPingMethod;
    if ((getPingMethod = ClientCallbackServiceGrpc.getPingMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getPingMethod = ClientCallbackServiceGrpc.getPingMethod) == null) {
          ClientCallbackServiceGrpc.getPingMethod = getPingMethod =
              io.grpc.MethodDescriptor.<CallbackResponse, CallbackResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ping"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CallbackResponse.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  CallbackResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("ping"))
              .build();
        }
      }
    }
    return getPingMethod;
  }

  /**
   * Cached descriptor for getTestability.
   */
  private static volatile io.grpc.MethodDescriptor<MethodRef,
      MessageResponse> getGetTestabilityMethod;

  /**
   * Same lazy pattern, for getTestability: MethodRef in, MessageResponse out.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getTestability",
      requestType = MethodRef.class,
      responseType = MessageResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<MethodRef,
      MessageResponse> getGetTestabilityMethod() {
    io.grpc.MethodDescriptor<MethodRef, MessageResponse> getGetTestabilityMethod;
    if ((getGetTestabilityMethod = ClientCallbackServiceGrpc.getGetTestabilityMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getGetTestabilityMethod = ClientCallbackServiceGrpc.getGetTestabilityMethod) == null) {
          ClientCallbackServiceGrpc.getGetTestabilityMethod = getGetTestabilityMethod =
              io.grpc.MethodDescriptor.<MethodRef, MessageResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "getTestability"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  MethodRef.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  MessageResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("getTestability"))
              .build();
        }
      }
    }
    return getGetTestabilityMethod;
  }

  /**
   * Cached descriptor for getFactories.
   */
  private static volatile io.grpc.MethodDescriptor<ClassRequest,
      FactoriesResponse> getGetFactoriesMethod;

  /**
   * Same lazy pattern, for getFactories: ClassRequest in, FactoriesResponse out.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getFactories",
      requestType = ClassRequest.class,
      responseType = FactoriesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ClassRequest,
      FactoriesResponse> getGetFactoriesMethod() {
    io.grpc.MethodDescriptor<ClassRequest, FactoriesResponse> getGetFactoriesMethod;
    if ((getGetFactoriesMethod = ClientCallbackServiceGrpc.getGetFactoriesMethod) == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        if ((getGetFactoriesMethod = ClientCallbackServiceGrpc.getGetFactoriesMethod) == null) {
          ClientCallbackServiceGrpc.getGetFactoriesMethod = getGetFactoriesMethod =
              io.grpc.MethodDescriptor.<ClassRequest, FactoriesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "getFactories"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ClassRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  FactoriesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ClientCallbackServiceMethodDescriptorSupplier("getFactories"))
              .build();
        }
      }
    }
    return getGetFactoriesMethod;
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ClientCallbackServiceFutureStub newFutureStub(
      io.grpc.ManagedChannel channel) {
    // AbstractStub.newStub creates stubs through a StubFactory. The stub's constructor is private,
    // so this anonymous factory, being inside the outer class, is the way to reach it.
    io.grpc.stub.AbstractStub.StubFactory<ClientCallbackServiceFutureStub> factory =
        new io.grpc.stub.AbstractStub.StubFactory<ClientCallbackServiceFutureStub>() {
          @java.lang.Override
          public ClientCallbackServiceFutureStub newStub(io.grpc.Channel channel,
              io.grpc.CallOptions callOptions) {
            return new ClientCallbackServiceFutureStub(channel, callOptions);
          }
        };
    // The returned stub is bound to the given channel with the default call options.
    return ClientCallbackServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server base class: a subclass overrides the methods it serves. Any method left as is answers
   * the client with an UNIMPLEMENTED status through asyncUnimplementedUnaryCall.
   */
  public static abstract class ClientCallbackServiceImplBase implements io.grpc.BindableService {

    public void sendPort(PortRequest request,
        io.grpc.stub.StreamObserver<CallbackResponse> responseObserver) {
      // The descriptor is passed so the error status can name the method that was called.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSendPortMethod(), responseObserver);
    }

    public void log(LogEventRequest request,
        io.grpc.stub.StreamObserver<CallbackResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getLogMethod(), responseObserver);
    }

    public void submitTelemetryEvent(TelemetryEventRequest request,
        io.grpc.stub.StreamObserver<CallbackResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSubmitTelemetryEventMethod(), responseObserver);
    }

    /**
     * Takes no request parameter; MethodHandlers drops the received CallbackResponse before
     * calling this method.
     */
    public void ping(io.grpc.stub.StreamObserver<CallbackResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getPingMethod(), responseObserver);
    }

    public void getTestability(MethodRef request,
        io.grpc.stub.StreamObserver<MessageResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetTestabilityMethod(), responseObserver);
    }

    public void getFactories(ClassRequest request,
        io.grpc.stub.StreamObserver<FactoriesResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetFactoriesMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the wiring. Each addMethod pairs a descriptor with a
     * MethodHandlers holding the matching METHODID constant. A mismatched pair would route a call
     * to the wrong method, or fail a cast in invoke. Handlers are built from this instance, so the
     * overridden methods are the ones that get called.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getSendPortMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                PortRequest,
                CallbackResponse>(
                  this, METHODID_SEND_PORT)))
          .addMethod(
            getLogMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                LogEventRequest,
                CallbackResponse>(
                  this, METHODID_LOG)))
          .addMethod(
            getSubmitTelemetryEventMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                TelemetryEventRequest,
                CallbackResponse>(
                  this, METHODID_SUBMIT_TELEMETRY_EVENT)))
          .addMethod(
            getPingMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                CallbackResponse,
                CallbackResponse>(
                  this, METHODID_PING)))
          .addMethod(
            getGetTestabilityMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                MethodRef,
                MessageResponse>(
                  this, METHODID_GET_TESTABILITY)))
          .addMethod(
            getGetFactoriesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ClassRequest,
                FactoriesResponse>(
                  this, METHODID_GET_FACTORIES)))
          .build();
    }
  }

  /**
   * Client stub whose calls return a ListenableFuture without blocking. Of the six methods, only
   * ping is exposed here.
   */
  public static final class ClientCallbackServiceFutureStub extends io.grpc.stub.AbstractFutureStub<ClientCallbackServiceFutureStub> {
    private ClientCallbackServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when it derives a copy with changed options, such as a deadline, so
     * that each copy keeps this stub type.
     */
    @java.lang.Override
    protected ClientCallbackServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ClientCallbackServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<CallbackResponse> ping(
        CallbackResponse request) {
      // Each call opens a new ClientCall with the stub's current options. futureUnaryCall sends
      // the single request, then completes the future with the single response or fails it with
      // the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getPingMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch keys used by bindService and the switches in MethodHandlers; they must be distinct,
   * and each one must match the descriptor it is paired with.
   */
  private static final int METHODID_SEND_PORT = 0;
  private static final int METHODID_LOG = 1;
  private static final int METHODID_SUBMIT_TELEMETRY_EVENT = 2;
  private static final int METHODID_PING = 3;
  private static final int METHODID_GET_TESTABILITY = 4;
  private static final int METHODID_GET_FACTORIES = 5;

  /**
   * Implements all four server call shapes so one class can serve any method kind. Every method
   * here is unary, so only the two-argument invoke does real work.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation that receives the calls; it is shared by every handler that bindService
     * creates for it.
     */
    private final ClientCallbackServiceImplBase serviceImpl;
    /**
     * Selects the branch in invoke. It is fixed at construction and is one of the METHODID
     * constants.
     */
    private final int methodId;

    MethodHandlers(ClientCallbackServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Unary dispatch. The unchecked casts hold because bindService pairs each id with a descriptor
     * whose marshallers produce exactly these request and response types. For example, id 5 yields
     * a ClassRequest and expects FactoriesResponse replies.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_SEND_PORT:
          serviceImpl.sendPort((PortRequest) request,
              (io.grpc.stub.StreamObserver<CallbackResponse>) responseObserver);
          break;
        case METHODID_LOG:
          serviceImpl.log((LogEventRequest) request,
              (io.grpc.stub.StreamObserver<CallbackResponse>) responseObserver);
          break;
        case METHODID_SUBMIT_TELEMETRY_EVENT:
          serviceImpl.submitTelemetryEvent((TelemetryEventRequest) request,
              (io.grpc.stub.StreamObserver<CallbackResponse>) responseObserver);
          break;
        case METHODID_PING:
          // the ping request carries no data, only the observer is passed on
          serviceImpl.ping((io.grpc.stub.StreamObserver<CallbackResponse>) responseObserver);
          break;
        case METHODID_GET_TESTABILITY:
          serviceImpl.getTestability((MethodRef) request,
              (io.grpc.stub.StreamObserver<MessageResponse>) responseObserver);
          break;
        case METHODID_GET_FACTORIES:
          serviceImpl.getFactories((ClassRequest) request,
              (io.grpc.stub.StreamObserver<FactoriesResponse>) responseObserver);
          break;
        // Reached only if a handler was constructed with an id outside 0 to 5.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point. No method in this service is streaming, so the switch has only a
     * default branch, which throws if gRPC ever calls it.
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
   * Shared base for the schema suppliers. It resolves the protobuf file descriptor from
   * ClientCallbackProto and finds the service by its short name, "ClientCallbackService".
   */
  private static abstract class ClientCallbackServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ClientCallbackServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return ClientCallbackProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null when the file has no service of that name, and the method
      // lookup below would then fail.
      return getFileDescriptor().findServiceByName("ClientCallbackService");
    }
  }

  /**
   * Attached to the service descriptor as its schema. It adds nothing to the base lookups.
   */
  private static final class ClientCallbackServiceFileDescriptorSupplier
      extends ClientCallbackServiceBaseDescriptorSupplier {
    ClientCallbackServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor. It keeps the proto method name and looks it up when asked.
   */
  private static final class ClientCallbackServiceMethodDescriptorSupplier
      extends ClientCallbackServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Must equal the method name declared in the proto, such as "getFactories", or the lookup
     * finds nothing.
     */
    private final String methodName;

    ClientCallbackServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolved on every call rather than cached, so each call repeats the two name lookups.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Built once by getServiceDescriptor and shared afterward.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Lazily builds the service descriptor with the same double-checked locking. While holding the
   * class lock it calls each method getter, and those getters lock the same monitor; Java monitors
   * are reentrant, so the nested locking cannot deadlock.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ClientCallbackServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Registers all six method descriptors under SERVICE_NAME. These are the same cached
          // instances that bindService passes to addMethod, so the server definition and this
          // descriptor refer to identical objects.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ClientCallbackServiceFileDescriptorSupplier())
              .addMethod(getSendPortMethod())
              .addMethod(getLogMethod())
              .addMethod(getSubmitTelemetryEventMethod())
              .addMethod(getPingMethod())
              .addMethod(getGetTestabilityMethod())
              .addMethod(getGetFactoriesMethod())
              .build();
        }
      }
    }
    // Either the cached descriptor or the one just built by this thread.
    return result;
  }
}
