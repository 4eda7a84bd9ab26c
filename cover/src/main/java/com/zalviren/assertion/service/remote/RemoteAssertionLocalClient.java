/*
 * Provides the same assertion service in-process. Every call runs synchronously on the caller's
 * thread and returns an already-completed future, with no network involved.
 */
package com.zalviren.assertion.service.remote;

import com.zalviren.assertion.AssertionConfig;
import com.zalviren.assertion.AssertionGenerator;
import com.zalviren.assertion.SuggestionResult;
import com.zalviren.assertion.service.framework.AssertionService;
import com.zalviren.cover.activation.ActivationGate;
import com.zalviren.cover.runner.EssentialTestsCommand;
import com.zalviren.fuzztest.config.FuzzTestConfigBuilder;
import com.zalviren.fuzztest.errors.ExecutionOptions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;

/**
 * A mock client to mimic the behavior of the server, but without the network connection.
 */
public class RemoteAssertionLocalClient implements AssertionService {

  /**
   * One generator and one config builder live as long as the client and are reused by every
   * request.
   */
  private AssertionGenerator suggestions = new AssertionGenerator();

  private final FuzzTestConfigBuilder fuzztestConfigBuilder =
      new FuzzTestConfigBuilder();

  public void waitForConnection(Duration waitDuration) {
    // nothing to wait for when you already are the server
  }

  @Override
  public boolean ping() {
    // Always true, since there is no connection that could be lost.
    return true;
  }

  @Override
  public ListenableFuture<SuggestionResult> getAssertionSuggestionsAsync(
      AssertionConfig assertionConfig
  ) {
    return Futures.immediateFuture(
        suggestions.suggestAssertions(assertionConfig)
    );
  }

  @Override
  public ListenableFuture<ExecutionOptions> createEssentialTestsAsync(
      EssentialTestsCommand command
  ) {
    // The argument is evaluated before the future exists, so an exception from configure or
    // execute is thrown straight to the caller, not carried in the future.
    return Futures.immediateFuture(command.configure(fuzztestConfigBuilder).execute());
  }

  @Override
  public ListenableFuture<Boolean> isSignatureValidAsync() {
    return Futures.immediateFuture(
        ActivationGate.getInstance().isLocationBlocked()
    );
  }
}
