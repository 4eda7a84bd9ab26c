/*
 * Static entry point that forwards capture and logger requests to one process-wide factory. The
 * factory sits in a static field that starts as a proxy throwing IllegalStateException until
 * setAbstractFactory replaces it.
 */
package com.zalviren.fuzztest.shared.proxy;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Utility class to access the abstract factory. */
public class ReverseProxy implements ReverseProxyControl {
  public static UserCodeIOCaptureHandle captureUserCodeIO() {
    return INSTANCE.captureUserCodeIO();
  }

  public static LoggerProxy createLogger(final Class<?> targetClass) {
    return INSTANCE.createLogger(targetClass);
  }

  @Override
  public void setAbstractFactory(final ReverseProxyAbstractFactory newFactory) {
    // Writes the static field, so every later static call uses the new factory.
    INSTANCE = newFactory;
  }

  @Override
  public ReverseProxyAbstractFactory getAbstractFactory() {
    return INSTANCE;
  }

  // Placeholder that fails on every call until a real factory is set
  private static ReverseProxyAbstractFactory INSTANCE =
      (ReverseProxyAbstractFactory)
          Proxy.newProxyInstance(
              ReverseProxy.class.getClassLoader(),
              new Class[] {ReverseProxyAbstractFactory.class},
              (Object proxy, Method method, Object[] args) -> {
                // Every method, including toString, throws until a real factory is installed.
                throw new IllegalStateException("ProxyFactory has not been initialized!");
              });
}
