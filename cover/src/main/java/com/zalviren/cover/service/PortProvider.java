package com.zalviren.cover.service;

/** Gives the port that a service process listens on. */
public interface PortProvider {
  int getPort();
}
