/*
 * Holds one controller call's invocation, endpoint spec, controller method parameters, built
 * CallContext and parameter names, each set once in the constructor.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.List;

public final class ControllerCallInfo {
  public final ExecutableInvocation expression;
  public final EndpointSpec bindings;
  private List<ControllerMethodParam> methodParams;
  public final CallContext results;
  public final String[] parameterNames;

  public ControllerCallInfo(ExecutableInvocation expression, EndpointSpec bindings,
      List<ControllerMethodParam> methodParams, CallContext results, String[] parameterNames) {
    this.expression = expression;
    this.bindings = bindings;
    this.methodParams = methodParams;
    this.results = results;
    // The array reference is stored as passed, so later changes by the caller show through
    // parameterNames.
    this.parameterNames = parameterNames;
  }
}
