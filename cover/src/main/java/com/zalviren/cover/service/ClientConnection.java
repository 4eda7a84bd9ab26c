package com.zalviren.cover.service;

/**
 * The connection to a service process that a {@link ServiceClientFactory} makes: it gives the
 * clients of the service and is released when the service is shut down.
 */
public interface ClientConnection<Client extends ServiceClient> {
  Client getClient();

  void release();
}
