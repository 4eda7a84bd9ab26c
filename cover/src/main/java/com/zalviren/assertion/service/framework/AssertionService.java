/*
 * Defines the client-side contract for the assertion service. Each operation has an async form
 * that returns a ListenableFuture, plus a default blocking form that waits on that future and
 * turns a failure into a fallback value. Callers can block without handling futures themselves.
 */
package com.zalviren.assertion.service.framework;

import com.zalviren.assertion.AnalysisException;
import com.zalviren.assertion.AssertionConfig;
import com.zalviren.assertion.AssertionSuggestionException;
import com.zalviren.assertion.SuggestionResult;
import com.zalviren.assertion.utils.ExceptionUtil;
import com.zalviren.cover.health.Pinger;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.runner.EssentialTestsCommand;
import com.zalviren.fuzztest.errors.ExecutionOptions;
import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.StatusRuntimeException;

import java.util.concurrent.ExecutionException;


public interface AssertionService extends Pinger {
    /**
     * Gets assertion suggestions for the given configuration asynchronously.
     */
    ListenableFuture<SuggestionResult> getAssertionSuggestionsAsync(AssertionConfig cfg);

    default SuggestionResult getAssertionSuggestions(
        AssertionConfig assertionConfig
    ) throws AnalysisException, AssertionSuggestionException {
        try {
            // This blocks until the async call completes. Interruption, a failed future or a gRPC
            // status error is passed to ExceptionUtil.rehydrate. If that returns normally, an
            // empty SuggestionResult is returned instead.
            return getAssertionSuggestionsAsync(assertionConfig).get();
        } catch (InterruptedException | ExecutionException | StatusRuntimeException exception) {
            ExceptionUtil.rehydrate(exception);
            return new SuggestionResult();
        }
    }

    ListenableFuture<ExecutionOptions> createEssentialTestsAsync(EssentialTestsCommand cmd);

    default ExecutionOptions createEssentialTests(EssentialTestsCommand cmd) {
        try {
            return createEssentialTestsAsync(cmd).get();
        } catch (InterruptedException | ExecutionException | StatusRuntimeException exception) {
            // The failure is logged rather than thrown, and the method falls through to a default
            // ExecutionOptions.
            LoggerFactory.getLogger(AssertionService.class)
                .error("Failed to call createEssentialTestsAsync", exception);
        }
        return ExecutionOptions.create();
    }

    ListenableFuture<Boolean> isSignatureValidAsync();

    default Boolean isSignatureValid() {
        try {
            // An interrupt or a failed future is reported as false rather than thrown.
            return isSignatureValidAsync().get();
        } catch (InterruptedException | ExecutionException exception) {
            return false;
        }
    }
}
