/*
 * Returns a fixed port number that is set at construction, or 0 when the no-argument constructor
 * is used.
 */
package com.zalviren.cover.service.monitor;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.service.PortProvider;

import org.slf4j.Logger;

/**
 * Provides a holder for a port number.
 */
public class PortHolder implements PortProvider {
  public PortHolder() {
    super();
  }

  @SuppressWarnings("WeakerAccess")
  public PortHolder(int port) {
    this.port = port;
  }

  private int port = 0;
  private static final Logger log = LoggerFactory.getLogger(PortHolder.class);

  @SuppressWarnings("WeakerAccess")
  @Override
  public final int getPort() {
    return port;
  }
}
