/*
 * Pairs a call with a version bound to a given receiver type. The factory builds both at once, so
 * callers can read the requested invocation and the resolved one.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;

import javax.annotation.Nullable;

public final class CallSite {

  private ExecutableInvocation call;
  @Nullable private TirMethod receiver;
  private ExecutableInvocation resolvedCall;

  public static CallSite forCall(
      ExecutableInvocation call, @Nullable TirMethod receiver) {
    ExecutableInvocation resolvedCall;
    // With no receiver, or one equal to the call's own receiver type, the resolved call is the
    // same object. Otherwise it is rebuilt with the same executable and type arguments on the
    // given receiver.
    if (receiver == null || call.getReceiverType().equals(receiver)) {
      resolvedCall = call;
    } else {
      resolvedCall = ExecutableInvocation.of(call.getExecutable(), receiver, call.getTypeArguments());
    }
    return new CallSite(call, resolvedCall, receiver);
  }

  private CallSite(
      ExecutableInvocation call, ExecutableInvocation resolvedCall, @Nullable TirMethod receiver) {
    this.call = call;
    this.receiver = receiver;
    this.resolvedCall = resolvedCall;
  }

  public final ExecutableInvocation getCall() {
    return call;
  }

  public final ExecutableInvocation getResolvedCall() {
    return this.resolvedCall;
  }
}
