package com.zalviren.fuzztest.shared.proxy;

// An interface also implemented by ReverseProxy.
public interface ReverseProxyControl {
  /**
   * Installs the factory that later static calls on ReverseProxy delegate to.
   */
  void setAbstractFactory(ReverseProxyAbstractFactory proxyFactory);

  ReverseProxyAbstractFactory getAbstractFactory();
}
