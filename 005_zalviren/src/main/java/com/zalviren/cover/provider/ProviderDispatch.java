package com.zalviren.cover.provider;

import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.term.core.Term;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Asks value providers for the value an executable's call gives.
 */
public final class ProviderDispatch {
  private ProviderDispatch() {}

  /**
   * Runs a request to one provider of a chain.
   *
   * @param request asks the provider
   * @param provider the provider asked
   * @param generationContext the generation context of the chain
   * @param executable the executable whose value is asked for
   * @param context the context of the call
   * @return the term the provider offers, if any
   */
  public static Optional<Term> dispatch(
      final Supplier<Optional<Term>> request,
      final ResultMatcherSettings provider,
      final Object generationContext,
      final ExecutableInvocation executable,
      final ProviderContext context) {
    return request.get();
  }

  /** The best term the provider offers, directly, for the value of the executable's call. */
  public static Optional<Term> dispatchDirect(
      final ResultMatcherSettings provider,
      final Object generationContext,
      final ExecutableInvocation executable,
      final ProviderContext context) {
    return provider.provideObject(executable.resultType(), context).map(ObjectProviderResult::term);
  }
}
