/*
 * The static methods forward to one factory held in a static field. Any ReverseProxy object, used
 * through ReverseProxyControl, replaces that factory for every caller. setAbstractFactory must
 * therefore run before captureUserCodeIO or createLogger can succeed.
 */
package com.zalviren.fuzztest.shared.proxy;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Static access to a {@link ReverseProxyAbstractFactory}. Until one is set, every call throws
 * {@link IllegalStateException}.
 */
public class ReverseProxy implements ReverseProxyControl {

  public static UserCodeIOCaptureHandle captureUserCodeIO() {
    return INSTANCE.captureUserCodeIO();
  }

  public static LoggerProxy createLogger(Class<?> clazz) {
    return INSTANCE.createLogger(clazz);
  }

  @Override
  public void setAbstractFactory(ReverseProxyAbstractFactory instance) {
    ReverseProxy.INSTANCE = instance;
  }

  @Override
  public ReverseProxyAbstractFactory getAbstractFactory() {
    return ReverseProxy.INSTANCE;
  }

  /**
   * The placeholder is a dynamic proxy whose handler throws on every call. This includes toString,
   * equals and hashCode, since Proxy routes those methods through the handler as well.
   */
  private static ReverseProxyAbstractFactory INSTANCE =
      (ReverseProxyAbstractFactory)
          Proxy.newProxyInstance(
              ReverseProxy.class.getClassLoader(),
              new Class<?>[] {ReverseProxyAbstractFactory.class},
              (Object proxy, Method method, Object[] args) -> {
                throw new IllegalStateException("ProxyFactory has not been initialized!");
              });
}
