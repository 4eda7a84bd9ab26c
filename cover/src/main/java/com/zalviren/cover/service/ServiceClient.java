package com.zalviren.cover.service;

/**
 * A client of a service process, as the {@link RemoteServiceLauncher} hands it out: it polls the
 * client until the service answers, and disconnects it when the service is shut down.
 */
public interface ServiceClient {
  /** @return whether the service answers */
  boolean isReady();

  /** Ends the client's use of the service. Does nothing unless the client has something to end. */
  default void disconnect() {}
}
