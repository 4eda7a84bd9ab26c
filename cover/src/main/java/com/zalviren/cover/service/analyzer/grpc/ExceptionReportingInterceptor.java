/*
 * Wraps each server call so that, when it closes with status UNKNOWN, no description and a cause,
 * the status is rebuilt from the cause's message followed by its full stack trace. Every other
 * status and every response message passes through unchanged. Handlers that call onError with an
 * arbitrary Throwable therefore reach the client with readable text instead of a bare UNKNOWN.
 */
package com.zalviren.cover.service.analyzer.grpc;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Preserves exception messages and stack traces when errors are thrown on the server to be
 * passed as error text to the client.
 */
public final class ExceptionReportingInterceptor implements ServerInterceptor {

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(final ServerCall<ReqT, RespT> call,
            final Metadata headers,
            final ServerCallHandler<ReqT, RespT> next) {
        return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
            @Override
            public void sendMessage(RespT message) {
                super.sendMessage(message);
            }

            @Override
            public void close(Status status, Metadata trailers) {
                if (status.getCode() == Status.Code.UNKNOWN
                        && status.getDescription() == null
                        && status.getCause() != null) {
                    Throwable ex = status.getCause();
                    // withDescription sets the message first, and augmentDescription appends the
                    // stack trace after it on a new line.
                    status = Status.UNKNOWN.withDescription(ex.getMessage())
                            .augmentDescription(stackTraceOf(ex));
                }
                super.close(status, trailers);
            }
        }, headers);
    }

    private static String stackTraceOf(Throwable ex) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the trace, including any causes, into the in-memory writer.
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
