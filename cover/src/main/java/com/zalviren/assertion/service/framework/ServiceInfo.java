package com.zalviren.assertion.service.framework;

import java.time.Duration;
import java.util.List;

/** How a {@link RemoteServiceRetriever} starts a service process and connects to it. */
public interface ServiceInfo {
  String getServiceName();

  /**
   * The command that starts the service process, to which the retriever appends the monitoring
   * port option; a mutable list.
   *
   * @param logbackConfigFile the logging configuration installed for the process
   */
  List<String> getServiceProcessArguments(String logbackConfigFile);

  /** The client side of the started service. */
  ClientRetriever getClientRetriever(ConnectionInfo connectionInfo);

  /** How long the service has to report its port; null for the retriever's default. */
  Duration getStartupTimeout();

  /** Whether the process logs to a local file rather than to the launching process. */
  boolean isLocalLogging();

  /** Whether the process waits for a debugger, which gets a longer startup time. */
  boolean startServiceAndWaitForAttach();

  int getRemoteDebugPort();
}
