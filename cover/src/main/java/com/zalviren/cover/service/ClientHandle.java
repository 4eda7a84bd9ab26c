package com.zalviren.cover.service;

/**
 * A {@link ClientConnection} that makes a new client on each request and is released by closing
 * it.
 */
public interface ClientHandle<Client extends ServiceClient> extends ClientConnection<Client>, AutoCloseable {
  Client newClient();

  @Override
  void close();

  @Override
  default Client getClient() {
    return newClient();
  }

  @Override
  default void release() {
    close();
  }
}
