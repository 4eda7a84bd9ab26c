/*
 * Combines several call providers behind one CallProvider. provide gathers every provider's
 * results in the order the providers were added. provideFirst does the same but carries on past
 * providers that throw, remembering a failure as a limitation message and throwing it only when no
 * provider yielded anything. Both return an empty list at once when the context's maximum
 * construction depth is negative.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.DebugLoggingFlags;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.ArrangeThrowsMessage;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ProviderContext;




import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class CompositeProvider implements CallProvider {

  private static final Logger logger = LoggerFactory.getLogger(CompositeProvider.class);
  private final List<CallProvider> providers = new ArrayList<>();

  public final void addProvider(final CallProvider provider) {
    providers.add(provider);
  }

  @Override
  public List<CallResult> provide(final ExecutableInvocation methodInvocation,
      final ProviderContext mutation) {

    if (mutation.getMaxConstructionDepth() < 0) {
      return Collections.emptyList();
    }
    final List<CallResult> result = new ArrayList<>();
    // Unlike in provideFirst, an exception from any provider here propagates and discards the
    // results already gathered.
    providers.stream().map(p -> p.provide(methodInvocation, mutation)).forEachOrdered(result::addAll);
    if (DebugLoggingFlags.logProviderDetail) {
      logger.trace("ASSUME for {}/{}: {}", methodInvocation, mutation, result);
    }
    return result;
  }

  @Override
  public final List<DirectCallResult> provideFirst(
      final ExecutableInvocation methodInvocation,
      final ProviderContext mutation) {

    if (mutation.getMaxConstructionDepth() < 0) {
      return Collections.emptyList();
    }
    final List<DirectCallResult> result = new ArrayList<>();
    // Only the last failure is kept: when several providers fail, each new message overwrites the
    // earlier one.
    BaseMessage limitation = null;
    for (final CallProvider provider : providers) {
      try {
        result.addAll(provider.provideFirst(methodInvocation, mutation));
      } catch (final Exception ex) {
        // A BaseException that already carries a LimitationMessage is passed through as is; any
        // other exception, including a BaseException with another kind of message, is wrapped in
        // an ArrangeThrowsMessage naming the method.
        if (ex instanceof BaseException
            && ((BaseException) ex).getBaseMessage() instanceof LimitationMessage) {
          limitation = ((BaseException) ex).getBaseMessage();
        } else {
          final MethodIdentifier method = methodInvocation.getMethodId();
          limitation = new ArrangeThrowsMessage(method, ex);
        }
      }
    }
    // A failure is reported only when nothing was produced. For example, one provider throwing and
    // another returning two results yields those two results, and the failure is dropped.
    if (result.isEmpty()) {
      if (limitation != null) {
      if (DebugLoggingFlags.logProviderDetail) {
        logger.trace("ARRANGE for {}/{}: limitation: {}", methodInvocation, mutation, limitation);
      }
        throw new BaseException(limitation);
      }
      if (DebugLoggingFlags.logProviderDetail) {
        logger.trace("ARRANGE for {}/{}: {}", methodInvocation, mutation, result);
      }
      return Collections.emptyList();
    }
    if (DebugLoggingFlags.logProviderDetail) {
      logger.trace("ARRANGE for {}/{}: {}", methodInvocation, mutation, result);
    }
    return result;
  }
}
