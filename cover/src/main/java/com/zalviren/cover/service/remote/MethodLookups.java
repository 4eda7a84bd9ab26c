package com.zalviren.cover.service.remote;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.monitoring.protobuf.ClassRequest;
import com.zalviren.cover.service.monitoring.protobuf.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.monitoring.protobuf.ClientCallbackServiceGrpc.ClientCallbackServiceFutureStub;
import com.zalviren.cover.service.monitoring.protobuf.FactoriesResponse;
import com.zalviren.cover.service.monitoring.protobuf.MessageResponse;
import com.zalviren.cover.service.monitoring.protobuf.MethodRef;
import com.zalviren.cover.service.analyzer.ClassAnalyzer;

import io.grpc.stub.ClientCalls;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Server and client side lookups of factory methods and testability messages over RPC.
 */
public final class MethodLookups {

    /**
     * Static helpers that turn analyzer results into protobuf responses for the server side.
     */
    public interface ServerAdapters{

        /**
         * Each MethodIdentifier is copied field for field into a MethodRef; lookupMethods rebuilds
         * signatures from the same three fields.
         */
        static FactoriesResponse findMethods(ClassAnalyzer analyzer, ClassRequest request) {
            final Set<MethodIdentifier> methods = analyzer.findFactories(request.getClassName());
            // The Iterable lambda creates a new stream each time it is iterated, so the builder
            // may iterate it more than once safely. An empty factory set yields an empty method
            // list.
            return FactoriesResponse.newBuilder()
                    .addAllMethods(() -> methods.stream()
                            .map(m -> MethodRef.newBuilder()
                                    .setClassName(m.getClassName())
                                    .setMethodName(m.getMethodName())
                                    .setMethodDescriptor(m.getDescriptor())
                                    .build())
                            .iterator())
                    .build();
        }

        /**
         * An absent message and an unserialisable one both produce the default response, so the
         * caller cannot tell them apart.
         */
        static MessageResponse findMessage(ClassAnalyzer analyzer, MethodRef request) {
            final Optional<TestabilityMessage> message =
                    analyzer.findTestabilityMessage(MethodIdentifier.of(request.getClassName(), request.getMethodName(), request.getMethodDescriptor()));

            // a message that cannot be serialised is reported as the default (empty) response
            return message
                    .map(m -> {
                        try {
                            return MessageResponse.newBuilder()
                                    .setResultJson(m.jsonOf())
                                    .build();
                        } catch (IOException e) {
                            return MessageResponse.getDefaultInstance();
                        }
                    })
                    .orElse(MessageResponse.getDefaultInstance());

        }

    }


    /**
     * Static helpers that issue the matching requests from the client side.
     */
    public interface ClientStubs {

        /**
         * Finds all methods that are possible factories
         *
         * @param methodsClientAsync async RPC stub to query for methods
         * @param type               a type to check for possible factories
         * @return possibly empty set of factories
         * @throws InterruptedException if interrupted while waiting for the response
         * @throws ExecutionException   if the remote call failed
         */
        static Set<MethodIdentifier> lookupMethods(
                          ClientCallbackServiceFutureStub methodsClientAsync,
                          String type
        ) throws InterruptedException, ExecutionException {

            final ClassRequest classRequest = ClassRequest
                    .newBuilder()
                    .setClassName(type)
                    .build();
            // Builds the call directly on the stub's channel with the stub's call options, so
            // deadlines or credentials set on the stub still apply. get() blocks until the reply
            // arrives; a remote failure surfaces as ExecutionException.
            return ClientCalls
                    .futureUnaryCall(
                            methodsClientAsync
                                    .getChannel()
                                    .newCall(ClientCallbackServiceGrpc.getGetFactoriesMethod(), methodsClientAsync.getCallOptions())
                            , classRequest)
                    .get()
                    .getMethodsList()
                    .stream()
                    .map(m -> MethodIdentifier.of(
                            m.getClassName(),
                            m.getMethodName(),
                            m.getMethodDescriptor()
                    ))
                    .collect(StreamCollectors.toSet());
        }

    }



}
