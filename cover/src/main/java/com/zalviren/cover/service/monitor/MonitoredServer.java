package com.zalviren.cover.service.monitor;

import com.zalviren.cover.service.rpc.CallbackClient;

/**
 * Defines the interface required for a server to be monitored as part
 * of a {@link ServiceCommand}
 */
public interface MonitoredServer {
  int getPort();

  /**
   * ServiceCommand calls start(), attachMonitor() and run() in that order.
   */
  void start();

  void run();

  void attachMonitor(CallbackClient client);
}
