/*
 * Holds a fixed port for ConnectionInfo. The no-argument constructor leaves it at 0, and
 * RemoteServiceRetriever passes -1 when it has no monitoring server.
 */
package com.zalviren.assertion.service.framework;

import com.zalviren.cover.logging.LoggerFactory;

import org.slf4j.Logger;

public class DefaultConnectionInfo implements ConnectionInfo {
    protected static final Logger logger = LoggerFactory.getLogger(DefaultConnectionInfo.class);

    public DefaultConnectionInfo() { }
    public DefaultConnectionInfo(int port) {
        this.port = port;
    }

    private int port = 0;

    @Override
    public int getPort() {
        return this.port;
    }
}
