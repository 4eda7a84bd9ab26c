package com.zalviren.assertion.service.framework;

import com.zalviren.assertion.AnalysisException;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

/**
 * Gives a call that failed on the server the status that the client turns back into the failure
 * (see ExceptionUtil.rehydrate): INTERNAL for an AnalysisException, UNKNOWN with the exception's
 * text for anything else.
 */
public class InternalExceptionInterceptor implements ServerInterceptor {
  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
    return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
      @Override
      public void close(Status status, Metadata trailers) {
        Throwable cause = status.getCause();
        if (cause instanceof AnalysisException) {
          status = Status.INTERNAL.withDescription(cause.getMessage()).withCause(cause);
        } else if (cause != null && status.getCode() == Status.Code.UNKNOWN) {
          status = status.withDescription(cause.toString());
        }
        super.close(status, trailers);
      }
    }, headers);
  }
}
