package com.zalviren.fuzztest.shared.proxy;

/**
 * This interface provides methods to set and get the factory used by
 * the ReverseProxy.
 *
 * @see ReverseProxy
 */
public interface ReverseProxyControl {
  /**
   * Affects every static ReverseProxy call, not just this instance.
   */
  void setAbstractFactory(ReverseProxyAbstractFactory instance);

  ReverseProxyAbstractFactory getAbstractFactory();
}
