package com.zalviren.assertion.utils;

import com.zalviren.assertion.AnalysisException;
import com.zalviren.assertion.AssertionSuggestionException;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.ExecutionException;

/**
 * This class helps with transforming grpc internal exceptions back to source exceptions.
 */
public class ExceptionUtil {

  /**
   * One ExecutionException layer is unwrapped. Anything that is not a StatusRuntimeException is
   * rethrown inside a RuntimeException. INTERNAL maps to AnalysisException and UNKNOWN to
   * AssertionSuggestionException. Any other status code returns normally without throwing.
   */
  public static void rehydrate(Throwable executionException)
      throws AnalysisException, AssertionSuggestionException {

    Throwable possibleThrowable = executionException;

    if (possibleThrowable instanceof ExecutionException) {
      possibleThrowable = executionException.getCause();
    }

    if (!(possibleThrowable instanceof StatusRuntimeException)) {
      throw new RuntimeException(possibleThrowable);
    }

    StatusRuntimeException statusRuntimeException =
        ((StatusRuntimeException) possibleThrowable);

    Status status = statusRuntimeException.getStatus();

    Status.Code errorType = status.getCode();

    if (errorType == Status.Code.INTERNAL) {
      // this means some exception was thrown in the service execution on the
      // server itself (unless the status comes from grpc itself in which case
      // there is little we can do anyway)
      throw new AnalysisException(
          statusRuntimeException.getMessage(), statusRuntimeException
      );
    } else if (errorType == Status.Code.UNKNOWN) {
      // this means some unchecked exception was thrown in the service execution
      // on the server itself
      throw new AssertionSuggestionException(
          statusRuntimeException.getMessage(), statusRuntimeException
      );
    }
  }

}
