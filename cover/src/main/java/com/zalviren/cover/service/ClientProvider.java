package com.zalviren.cover.service;

import com.zalviren.cover.service.analyzer.ClassAnalyzer;

/** Gives a client of a service, starting the service if needed. */
public interface ClientProvider<Client extends ServiceClient> {
  /**
   * @param analyzer answers the service's questions about the classes of the project
   * @return a client of the running service
   */
  Client connect(ClassAnalyzer analyzer);
}
