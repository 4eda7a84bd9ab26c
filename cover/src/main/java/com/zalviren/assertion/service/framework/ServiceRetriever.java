package com.zalviren.assertion.service.framework;

import com.zalviren.cover.health.Pinger;

/** Starts a service and hands out its client. Closing it runs shutdown. */
public interface ServiceRetriever extends AutoCloseable {
  ServiceInfo getServiceInfo();

  ClientRetriever getClientRetriever();

  ConnectionInfo getConnectionInfo();

  /** A live client of the service, starting the service if needed; null if it cannot be had. */
  <T extends Pinger> T getClient();

  void shutdown();

  @Override
  default void close() {
    shutdown();
  }
}
