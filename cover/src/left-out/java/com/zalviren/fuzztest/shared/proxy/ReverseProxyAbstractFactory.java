package com.zalviren.fuzztest.shared.proxy;

/**
 * A factory pattern to abstract the concrete implementation of the proxies used in user code.
 */
public interface ReverseProxyAbstractFactory {
  /**
   * Capture continues until the returned handle is closed, so close it in a finally block or
   * try-with-resources.
   */
  UserCodeIOCaptureHandle captureUserCodeIO();

  LoggerProxy createLogger(Class<?> targetClass);
}
