/*
 * Turns cached test cases into provided values for a requested invocation. findCalls looks the
 * invocation's executable up in the ResultCache and keeps only the cached test cases whose
 * recorded invocation equals the request. provideObjects then cuts each one's statements down to
 * its recorded call. provideInstances instead wraps each one in an ArgumentBinder, which later
 * swaps the call's receiver for a variable the caller supplies. Every result carries this
 * provider's index and the provider itself.
 */
package com.zalviren.fuzztest.tirprovider;

import com.zalviren.cover.commons.reflect.ExecutableReference;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.LoggingFlags;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.ProvidedInstance;
import com.zalviren.cover.provider.ProvidedObject;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.ris.cache.ResultCache;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.tir.StatementSequence;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirValue;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.statements.values.Variable;
import com.zalviren.tir.utils.Substitutions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Provides objects and instances from cached test cases whose invocation
 * matches the requested invocation.
 */
@CallsUserCodeUnprotected
public class TirObjectProvider implements CallProvider {

  private static final Logger logger = LoggerFactory.getLogger(TirObjectProvider.class);
  private final ResultCache resultCache;
  /**
   * Stamped unchanged on every ProvidedObject and ProvidedInstance this provider returns.
   */
  private final int index;

  /** Provides from the test cases the cache holds, with the given index on each result. */
  public TirObjectProvider(ResultCache resultCache, int index) {
    this.resultCache = resultCache;
    this.index = index;
  }

  @Override
  @CallsUserCodeUnprotected
  public List<ProvidedObject> provideObjects(
      ExecutableInvocation invocation,
      ProviderContext context) {
    // One selector per matching cached test case, in cache order; when nothing matches, the list
    // is empty.
    List<TirValue> method_invocations = findCalls(invocation)
        .stream()
        .map(TirObjectProvider::toSelector)
        .collect(Collectors.toList());
    List<ProvidedObject> rCode = method_invocations.stream().map(h -> new ProvidedObject(h,
        index, this)).collect(Collectors.toList());

    if (LoggingFlags.DEBUG_ENABLED) {
      Object[] debugArguments = {invocation, context, rCode};
    }
    return rCode;
  }

  @Override
  @CallsUserCodeUnprotected
  public final List<ProvidedInstance> provideInstances(
      final ExecutableInvocation invocation,
      final ProviderContext providerContext) {
    // A static call has no receiver for an ArgumentBinder to replace, so no instances are offered.
    if (invocation.isStatic()) {
      return Collections.emptyList();
    }
    // Unlike provideObjects, the binder keeps the whole recorded sequence rather than cutting it
    // at the call.
    final List<ProvidedInstance> instances = findCalls(invocation)
        .stream()
        .map(c -> new ProvidedInstance(
            new ArgumentBinder(c),
            this.index,
            this,
            false))
        .collect(Collectors.toList());
    if (LoggingFlags.DEBUG_ENABLED) {
      Object[] debugArguments = {invocation, providerContext, instances};
    }
    return instances;
  }

  @CallsUserCodeUnprotected
  private static TirValue toSelector(TestCase value) {
    // Keeps statements up to and including the recorded call: with callIndex 2, subList(0, 3)
    // holds statements 0, 1 and 2, and anything recorded after the call is dropped.
    final List endNodes = value.sequence().statements()
        .subList(0, value.callIndex() + 1);
    return new TirValue(
        endNodes,
        value.call());
  }

  @CallsUserCodeUnprotected
  private List<TestCase> findCalls(ExecutableInvocation invocation) {
    final List<TestCase> rCode = new ArrayList<>();
    final ExecutableReference method = invocation.getExecutable();
    // The lookup is by executable only, so the result may hold test cases for other invocations of
    // the same method; the equals check below keeps just the requested one.
    final ResultCache.Result fromCache = this.resultCache.lookup(method);
    // When the cache reports an error, the returned list stays empty.
    if (!fromCache.hasError()) {
      for (TestCase j : (List<TestCase>) (List) fromCache.values) {
        if (j.invocation().equals(invocation)) {
          rCode.add(j);
        }
      }
    } else {
      method.signature();
      BaseException cause = fromCache.error;
    }
    return rCode;
  }

  /** Replaces the receiver of the recorded call with the given variable. */
  private static final class ArgumentBinder implements Function<Variable, TirValue> {

    private final TestCase executionPath;

    public ArgumentBinder(TestCase executionPath) {
      super();
      this.executionPath = executionPath;
    }

    @Override
    public final TirValue apply(Variable t) {
      // The value is built from the sequence read again after Substitutions.replace, so whatever
      // the replace changes in it is part of the result.
      final StatementSequence path = this.executionPath.sequence();
      final Variable receiver = this.executionPath.call().receiver();
      Substitutions.replace(path, receiver, t);
      return new TirValue(
          this.executionPath.sequence().statements(),
          this.executionPath.call());
    }
  }

}
