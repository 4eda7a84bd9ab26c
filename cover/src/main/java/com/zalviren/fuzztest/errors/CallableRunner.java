package com.zalviren.fuzztest.errors;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public class CallableRunner {
  private static final Logger logger =
      LoggerFactory.getLogger(CallableRunner.class);

  // Returns the supplier's result, or the default value when it fails with an exception.
  public static <ReturnType> ReturnType callOrDefault(
      Callable<ReturnType> supplier, ReturnType defaultValue) {
    try {
      return supplier.call();
    } catch (ExecutionException ex) {
      // An ExecutionException with no cause is treated as its own cause.
      Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
      if (cause instanceof Error) {
        throw (Error) cause; // Rethrow serious error
      }
      return defaultValue;
    } catch (Exception ex) {
      return defaultValue;
    }
  }
}
