/*
 * Defines the client and server plumbing for a gRPC service with four unary calls: a suggestion
 * request, a test-creation command, a ping, and a signature check. The last two take an Empty
 * request. Each call's MethodDescriptor, and the ServiceDescriptor built from all four, is created
 * lazily and cached in a static volatile field, guarded by double-checked locking on the class
 * object. On the client side, each of the three stub flavours opens a call on its Channel with the
 * cached descriptor. On the server side, bindService pairs each descriptor with a MethodHandlers
 * holding an integer id, and that id's switch routes each incoming request to the matching
 * overridable method of the implementation.
 */
package com.zalviren.assertion.protobuf;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * <pre>
 * The assertion service
 * </pre>
 */
public final class AssertionServiceGrpc {

  /**
   * The private constructor prevents instances, so everything is reached through the static
   * members.
   */
  private AssertionServiceGrpc() {}

  /**
   * Every full method name and the ServiceDescriptor name are prefixed with this value, so
   * changing it changes the wire names of all four calls. Peers built with the old value would
   * then no longer match.
   */
  public static final java.lang.String SERVICE_NAME = "com.zalviren.assertion.protobuf.AssertionService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<AssertionConfigProto,
      SuggestionResultsProto> getGetAssertionSuggestionMethod;

  /**
   * The annotation repeats the full name, types and call kind for tooling. Its fullMethodName must
   * stay equal to the string generateFullMethodName builds below.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetAssertionSuggestion",
      requestType = AssertionConfigProto.class,
      responseType = SuggestionResultsProto.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<AssertionConfigProto,
      SuggestionResultsProto> getGetAssertionSuggestionMethod() {
    // A local copy means the volatile field is read only once on the fast path, and the value
    // returned is the same one that was checked.
    io.grpc.MethodDescriptor<AssertionConfigProto, SuggestionResultsProto> getGetAssertionSuggestionMethod;
    // First, unlocked check. Once the descriptor exists, every later call returns it without
    // taking the lock.
    if ((getGetAssertionSuggestionMethod = AssertionServiceGrpc.getGetAssertionSuggestionMethod) == null) {
      // Locks the class object. The other three getters and getServiceDescriptor use the same
      // lock, and Java's reentrant monitors let getServiceDescriptor call these getters while it
      // already holds it.
      synchronized (AssertionServiceGrpc.class) {
        // Second check inside the lock, so two threads that both saw null build only one
        // descriptor. Writing to a volatile field makes the fully built object visible to every
        // thread that reads it later.
        if ((getGetAssertionSuggestionMethod = AssertionServiceGrpc.getGetAssertionSuggestionMethod) == null) {
          // The full name is the service name, a slash, then the method name, e.g.
          // "com.zalviren.assertion.protobuf.AssertionService/GetAssertionSuggestion". Client and
          // server must agree on this exact, case-sensitive string, or the call fails as
          // unimplemented.
          AssertionServiceGrpc.getGetAssertionSuggestionMethod = getGetAssertionSuggestionMethod =
              io.grpc.MethodDescriptor.<AssertionConfigProto, SuggestionResultsProto>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetAssertionSuggestion"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AssertionConfigProto.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SuggestionResultsProto.getDefaultInstance()))
              .setSchemaDescriptor(new AssertionServiceMethodDescriptorSupplier("GetAssertionSuggestion"))
              .build();
        }
      }
    }
    // Returns the cached descriptor, so every caller, including stubs, bindService and
    // getServiceDescriptor, shares one instance per call.
    return getGetAssertionSuggestionMethod;
  }

  /**
   * Cache for the test-creation descriptor, filled once by the getter below.
   */
  private static volatile io.grpc.MethodDescriptor<EssentialTestsCommandPropsProto,
      EssentialTestsCommandResultProto> getCreateEssentialTestsMethod;

  /**
   * The method part of this name starts with a capital letter, as in the proto. Names are compared
   * exactly.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CreateEssentialTests",
      requestType = EssentialTestsCommandPropsProto.class,
      responseType = EssentialTestsCommandResultProto.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<EssentialTestsCommandPropsProto,
      EssentialTestsCommandResultProto> getCreateEssentialTestsMethod() {
    io.grpc.MethodDescriptor<EssentialTestsCommandPropsProto, EssentialTestsCommandResultProto> getCreateEssentialTestsMethod;
    if ((getCreateEssentialTestsMethod = AssertionServiceGrpc.getCreateEssentialTestsMethod) == null) {
      synchronized (AssertionServiceGrpc.class) {
        if ((getCreateEssentialTestsMethod = AssertionServiceGrpc.getCreateEssentialTestsMethod) == null) {
          // Same two-step check as the suggestion getter. The marshallers use the default
          // instances only to obtain the message parsers that decode bytes from the wire.
          AssertionServiceGrpc.getCreateEssentialTestsMethod = getCreateEssentialTestsMethod =
              io.grpc.MethodDescriptor.<EssentialTestsCommandPropsProto, EssentialTestsCommandResultProto>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CreateEssentialTests"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  EssentialTestsCommandPropsProto.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  EssentialTestsCommandResultProto.getDefaultInstance()))
              .setSchemaDescriptor(new AssertionServiceMethodDescriptorSupplier("CreateEssentialTests"))
              .build();
        }
      }
    }
    // Returns the single shared test-creation descriptor.
    return getCreateEssentialTestsMethod;
  }

  /**
   * Cache for the ping descriptor. Both its request and response are Empty messages.
   */
  private static volatile io.grpc.MethodDescriptor<Empty,
      Empty> getPingMethod;

  /**
   * Unlike the first two calls, this method name is lowercase ("ping"). The string must match the
   * proto exactly, or calls are rejected as unimplemented.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ping",
      requestType = Empty.class,
      responseType = Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Empty,
      Empty> getPingMethod() {
    io.grpc.MethodDescriptor<Empty, Empty> getPingMethod;
    if ((getPingMethod = AssertionServiceGrpc.getPingMethod) == null) {
      synchronized (AssertionServiceGrpc.class) {
        if ((getPingMethod = AssertionServiceGrpc.getPingMethod) == null) {
          // Built once under the class lock. Both marshallers use the Empty default instance,
          // since no data travels either way.
          AssertionServiceGrpc.getPingMethod = getPingMethod =
              io.grpc.MethodDescriptor.<Empty, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ping"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setSchemaDescriptor(new AssertionServiceMethodDescriptorSupplier("ping"))
              .build();
        }
      }
    }
    // Returns the single shared ping descriptor.
    return getPingMethod;
  }

  /**
   * Cache for the signature-check descriptor. It takes no request data and answers with a
   * SignatureCheckProto.
   */
  private static volatile io.grpc.MethodDescriptor<Empty,
      SignatureCheckProto> getIsSignatureValidMethod;

  /**
   * The method name is "isSignatureValid" in camel case with a lowercase first letter, and must
   * match the proto exactly.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "isSignatureValid",
      requestType = Empty.class,
      responseType = SignatureCheckProto.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Empty,
      SignatureCheckProto> getIsSignatureValidMethod() {
    io.grpc.MethodDescriptor<Empty, SignatureCheckProto> getIsSignatureValidMethod;
    if ((getIsSignatureValidMethod = AssertionServiceGrpc.getIsSignatureValidMethod) == null) {
      synchronized (AssertionServiceGrpc.class) {
        if ((getIsSignatureValidMethod = AssertionServiceGrpc.getIsSignatureValidMethod) == null) {
          // Same double-checked construction as the other three getters.
          AssertionServiceGrpc.getIsSignatureValidMethod = getIsSignatureValidMethod =
              io.grpc.MethodDescriptor.<Empty, SignatureCheckProto>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "isSignatureValid"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SignatureCheckProto.getDefaultInstance()))
              .setSchemaDescriptor(new AssertionServiceMethodDescriptorSupplier("isSignatureValid"))
              .build();
        }
      }
    }
    // Returns the single shared signature-check descriptor.
    return getIsSignatureValidMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static AssertionServiceStub newStub(io.grpc.Channel channel) {
    // The async stub returns at once from each call and delivers the outcome later to the
    // StreamObserver passed in.
    return new AssertionServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static AssertionServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The blocking stub holds the calling thread until the reply arrives. In gRPC, a failed call
    // surfaces as a StatusRuntimeException.
    return new AssertionServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static AssertionServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The future stub returns a ListenableFuture that completes with the reply or fails with the
    // call's status.
    return new AssertionServiceFutureStub(channel);
  }

  /**
   * <pre>
   * The assertion service
   * </pre>
   */
  public static abstract class AssertionServiceImplBase implements io.grpc.BindableService {

    /**
     * Unless a subclass overrides this method, it answers the client with an UNIMPLEMENTED status.
     * A server must override each call it actually serves.
     */
    public void getAssertionSuggestion(AssertionConfigProto request,
        io.grpc.stub.StreamObserver<SuggestionResultsProto> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetAssertionSuggestionMethod(), responseObserver);
    }

    public void createEssentialTests(EssentialTestsCommandPropsProto request,
        io.grpc.stub.StreamObserver<EssentialTestsCommandResultProto> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateEssentialTestsMethod(), responseObserver);
    }

    /**
     ** Ping the service
     */
    public void ping(Empty request,
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getPingMethod(), responseObserver);
    }

    /**
     ** Check whether the signature is valid
     */
    public void isSignatureValid(Empty request,
        io.grpc.stub.StreamObserver<SignatureCheckProto> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getIsSignatureValidMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the routing. Each addMethod ties a descriptor to a
     * handler that carries this instance and the matching id. The method set must match the one in
     * getServiceDescriptor, or gRPC's build() rejects the definition.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetAssertionSuggestionMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                AssertionConfigProto,
                SuggestionResultsProto>(
                  this, METHODID_GET_ASSERTION_SUGGESTION)))
          .addMethod(
            getCreateEssentialTestsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                EssentialTestsCommandPropsProto,
                EssentialTestsCommandResultProto>(
                  this, METHODID_CREATE_ESSENTIAL_TESTS)))
          .addMethod(
            getPingMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Empty,
                Empty>(
                  this, METHODID_PING)))
          .addMethod(
            getIsSignatureValidMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Empty,
                SignatureCheckProto>(
                  this, METHODID_IS_SIGNATURE_VALID)))
          .build();
    }
  }

  /**
   * <pre>
   * The assertion service
   * </pre>
   */
  public static final class AssertionServiceStub extends io.grpc.stub.AbstractStub<AssertionServiceStub> {
    /**
     * Only newStub and build create stubs, so every instance starts from a Channel, either with
     * default options or with copied ones.
     */
    private AssertionServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private AssertionServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub's with-style methods, such as deadlines or call credentials, call build to
     * produce a new stub with altered CallOptions. The original stub is left unchanged.
     */
    @java.lang.Override
    protected final AssertionServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new AssertionServiceStub(channel, callOptions);
    }

    public final void getAssertionSuggestion(AssertionConfigProto request,
        io.grpc.stub.StreamObserver<SuggestionResultsProto> responseObserver) {
      // Each call opens a fresh ClientCall with this stub's options. asyncUnaryCall sends the
      // single request and then reports onNext and onCompleted, or onError, to the observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetAssertionSuggestionMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same async pattern for the test-creation call.
     */
    public final void createEssentialTests(EssentialTestsCommandPropsProto request,
        io.grpc.stub.StreamObserver<EssentialTestsCommandResultProto> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateEssentialTestsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     ** Ping the service
     */
    public final void ping(Empty request,
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      // Async ping: an Empty goes out, and an Empty comes back to the observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getPingMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     ** Check whether the signature is valid
     */
    public final void isSignatureValid(Empty request,
        io.grpc.stub.StreamObserver<SignatureCheckProto> responseObserver) {
      // Async signature check: the reply comes back to the observer as a SignatureCheckProto.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getIsSignatureValidMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * <pre>
   * The assertion service
   * </pre>
   */
  public static final class AssertionServiceBlockingStub extends io.grpc.stub.AbstractStub<AssertionServiceBlockingStub> {
    /**
     * Built only by newBlockingStub or by build, like the async stub.
     */
    private AssertionServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private AssertionServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets the with-style methods return a copy of the blocking stub that carries new CallOptions.
     */
    @java.lang.Override
    protected final AssertionServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new AssertionServiceBlockingStub(channel, callOptions);
    }

    /**
     * blockingUnaryCall starts the call on the channel and waits for the single reply before
     * returning it.
     */
    public final SuggestionResultsProto getAssertionSuggestion(AssertionConfigProto request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetAssertionSuggestionMethod(), getCallOptions(), request);
    }

    public final EssentialTestsCommandResultProto createEssentialTests(EssentialTestsCommandPropsProto request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateEssentialTestsMethod(), getCallOptions(), request);
    }

    /**
     ** Ping the service
     */
    public final Empty ping(Empty request) {
      // Blocking ping. A normal return with an Empty reply shows that the call completed.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getPingMethod(), getCallOptions(), request);
    }

    /**
     ** Check whether the signature is valid
     */
    public final SignatureCheckProto isSignatureValid(Empty request) {
      // Blocking signature check, returning the server's SignatureCheckProto.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getIsSignatureValidMethod(), getCallOptions(), request);
    }
  }

  /**
   * <pre>
   * The assertion service
   * </pre>
   */
  public static final class AssertionServiceFutureStub extends io.grpc.stub.AbstractStub<AssertionServiceFutureStub> {
    /**
     * Built only by newFutureStub or by build, like the other stubs.
     */
    private AssertionServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private AssertionServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets the with-style methods return a copy of the future stub that carries new CallOptions.
     */
    @java.lang.Override
    protected final AssertionServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new AssertionServiceFutureStub(channel, callOptions);
    }

    public final com.google.common.util.concurrent.ListenableFuture<SuggestionResultsProto> getAssertionSuggestion(
        AssertionConfigProto request) {
      // futureUnaryCall sends the request and returns at once. The future completes when the
      // server's single reply arrives.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetAssertionSuggestionMethod(), getCallOptions()), request);
    }

    public final com.google.common.util.concurrent.ListenableFuture<EssentialTestsCommandResultProto> createEssentialTests(
        EssentialTestsCommandPropsProto request) {
      // Future-based test-creation call, following the same pattern.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateEssentialTestsMethod(), getCallOptions()), request);
    }

    /**
     ** Ping the service
     */
    public final com.google.common.util.concurrent.ListenableFuture<Empty> ping(
        Empty request) {
      // Future-based ping. The future resolves to Empty when the call succeeds.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getPingMethod(), getCallOptions()), request);
    }

    /**
     ** Check whether the signature is valid
     */
    public final com.google.common.util.concurrent.ListenableFuture<SignatureCheckProto> isSignatureValid(
        Empty request) {
      // Future-based signature check. The future resolves to the server's SignatureCheckProto.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getIsSignatureValidMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids are only local routing keys and are never sent on the wire. They need to be distinct
   * and match the cases in MethodHandlers.invoke, for example ping is paired with 2 in bindService
   * and in the switch.
   */
  private static final int METHODID_GET_ASSERTION_SUGGESTION = 0;
  private static final int METHODID_CREATE_ESSENTIAL_TESTS = 1;
  private static final int METHODID_PING = 2;
  private static final int METHODID_IS_SIGNATURE_VALID = 3;

  /**
   * Implements all four handler interfaces so one class fits any call kind. bindService wraps
   * every instance in asyncUnaryCall, so only the unary invoke is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation whose overridden methods receive the dispatched requests.
     */
    private final AssertionServiceImplBase serviceImpl;
    /**
     * Chooses the switch branch. It is set once per bound method and never changed.
     */
    private final int methodId;

    MethodHandlers(AssertionServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * The casts hold because bindService gives each id a descriptor with exactly these request and
     * response types. Pairing an id with the wrong descriptor would cause a ClassCastException
     * here.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public final void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_ASSERTION_SUGGESTION:
          serviceImpl.getAssertionSuggestion((AssertionConfigProto) request,
              (io.grpc.stub.StreamObserver<SuggestionResultsProto>) responseObserver);
          break;
        case METHODID_CREATE_ESSENTIAL_TESTS:
          serviceImpl.createEssentialTests((EssentialTestsCommandPropsProto) request,
              (io.grpc.stub.StreamObserver<EssentialTestsCommandResultProto>) responseObserver);
          break;
        case METHODID_PING:
          serviceImpl.ping((Empty) request,
              (io.grpc.stub.StreamObserver<Empty>) responseObserver);
          break;
        case METHODID_IS_SIGNATURE_VALID:
          serviceImpl.isSignatureValid((Empty) request,
              (io.grpc.stub.StreamObserver<SignatureCheckProto>) responseObserver);
          break;
        default:
          // Reached only if an id outside 0 to 3 is passed when a handler is constructed.
          throw new AssertionError();
      }
    }

    /**
     * The streaming-style entry point has no cases, because the service declares no streaming
     * calls. Any call to it throws AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public final io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies the protobuf descriptors behind this service, so gRPC reflection and similar tools
   * can see the proto schema.
   */
  private static abstract class AssertionServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    AssertionServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor comes from AssertionServiceOuterClass, which holds the compiled proto
      // schema.
      return AssertionServiceOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks up the service by its short name within the file. Protobuf's findServiceByName
      // returns null if the name is absent.
      return getFileDescriptor().findServiceByName("AssertionService");
    }
  }

  /**
   * Adds nothing to its parent. It is attached as the schema of the whole ServiceDescriptor in
   * getServiceDescriptor.
   */
  private static final class AssertionServiceFileDescriptorSupplier
      extends AssertionServiceBaseDescriptorSupplier {
    AssertionServiceFileDescriptorSupplier() {}
  }

  /**
   * One instance is attached to each MethodDescriptor and keeps that method's proto name.
   */
  private static final class AssertionServiceMethodDescriptorSupplier
      extends AssertionServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * The proto name given in each getter, for example "ping" or "GetAssertionSuggestion".
     */
    private final String methodName;

    AssertionServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public final com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Finds the method within the service descriptor, so the stored name must match the proto
      // spelling exactly. Otherwise, protobuf returns null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the combined ServiceDescriptor, filled once by getServiceDescriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked locking as the method getters, reading the volatile field into a
   * local both before and inside the lock.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (AssertionServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Calls all four method getters while holding the class lock, which works because Java
          // monitors are reentrant. These are the same descriptors bindService registers, so both
          // sides agree on the method set.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new AssertionServiceFileDescriptorSupplier())
              .addMethod(getGetAssertionSuggestionMethod())
              .addMethod(getCreateEssentialTestsMethod())
              .addMethod(getPingMethod())
              .addMethod(getIsSignatureValidMethod())
              .build();
        }
      }
    }
    // Returns the one cached ServiceDescriptor that bindService starts its builder from.
    return result;
  }
}
