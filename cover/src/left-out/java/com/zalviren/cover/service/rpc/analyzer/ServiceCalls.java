/*
 * Static helpers for the analyzer service. RemoteCalls makes blocking unary calls through a future
 * stub and turns replies into a MethodIdentifier set or an optional TestabilityMessage.
 * RequestConverters turns domain objects into the proto messages that are sent or returned. Each
 * remote call starts with futureUnaryCall and then blocks on get().
 */
package com.zalviren.cover.service.rpc.analyzer;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.rpc.client.proto.AnalyzerGrpc;
import com.zalviren.cover.service.rpc.client.proto.AnalyzerGrpc.AnalyzerFutureStub;
import com.zalviren.cover.service.rpc.client.proto.ListMethodsRequest;
import com.zalviren.cover.service.rpc.client.proto.MethodReference;
import com.zalviren.cover.service.rpc.client.proto.MethodsResponse;
import com.zalviren.cover.service.rpc.client.proto.TestabilityResponse;

import io.grpc.stub.ClientCalls;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public final class ServiceCalls {

  public interface RemoteCalls {
    @SneakyThrows
    static Set<MethodIdentifier> listMethods(AnalyzerFutureStub client, String className) {
      final ListMethodsRequest request = ListMethodsRequest.newBuilder().setClassName(className).build();
      final MethodsResponse resp = ClientCalls.futureUnaryCall(
          client.getChannel().newCall(AnalyzerGrpc.getListMethodsMethod(), client.getCallOptions()), request).get();
      // Every method reference in the reply becomes a MethodIdentifier built from its class name,
      // method name and descriptor.
      return resp.getMethodsList().stream()
          .map(mr -> MethodIdentifier.of(mr.getClassName(), mr.getMethodName(), mr.getMethodDescriptor()))
          .collect(StreamCollectors.toSet());
    }

    /**
     * The result is empty when the reply's JSON is blank, including the empty proto default.
     * Otherwise the JSON is parsed as a BaseMessage and cast, so a message of another type throws
     * ClassCastException.
     */
    @SneakyThrows
    static Optional<TestabilityMessage> getTestabilityResult(AnalyzerFutureStub client, MethodIdentifier method) {
      // The method is identified by binary class name, method name and descriptor, the same three
      // fields toMethodRequests uses.
      final MethodReference request = MethodReference.newBuilder()
          .setBinaryClassName(method.getBinaryClassName())
          .setMethodName(method.getMethodName())
          .setDescriptor(method.getDescriptor())
          .build();
      //NB: ClientCalls.futureUnaryCall eagerly starts the call
      final TestabilityResponse resp = ClientCalls.futureUnaryCall(
          client.getChannel().newCall(AnalyzerGrpc.getTestabilityMethod(), client.getCallOptions()), request).get();
      final String resultJson = resp.getResultJson();
      if (!StringUtils.isBlank(resultJson)) {
        return Optional.of((TestabilityMessage) BaseMessage.ofJson(resultJson));
      } else {
        return Optional.empty();
      }
    }
  }


  public interface RequestConverters {
    /**
     * Private static interface methods can be called only from inside this interface. The raw
     * iterator yields one MethodReference per method, in the set's iteration order.
     */
    private static Iterator toMethodRequests(Set<MethodIdentifier> methodsToTest) {
      return methodsToTest.stream()
          .map(m -> MethodReference.newBuilder()
              .setBinaryClassName(m.getBinaryClassName())
              .setMethodName(m.getMethodName())
              .setDescriptor(m.getDescriptor())
              .build())
          .iterator();
    }

    @SuppressWarnings({"squid:S1162", "Unreachable"})
    private static TestabilityResponse toProto(TestabilityMessage testabilityMessage) {
      try {

        // If toJson throws IOException, the default instance is returned; its resultJson is empty,
        // which getTestabilityResult reads as no result.
        return TestabilityResponse.newBuilder().setResultJson(testabilityMessage.toJson()).build();
      } catch (IOException e) {
        return TestabilityResponse.getDefaultInstance();

      }
    }
  }
}
