package com.zalviren.assertion.service.framework;

/** Where a started service listens. */
public interface ConnectionInfo {
  /** The loopback port of the service's server. */
  int getPort();
}
