package com.zalviren.fuzztest.shared.proxy;

/**
 * Implementation behind the static methods of {@link ReverseProxy}, which match the
 * methods of this interface.
 */
public interface ReverseProxyAbstractFactory {
  /**
   * The capture lasts until the returned handle is closed.
   */
  UserCodeIOCaptureHandle captureUserCodeIO();
  LoggerProxy createLogger(Class<?> clazz);
}
