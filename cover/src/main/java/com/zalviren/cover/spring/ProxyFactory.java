/*
 * Supplies the reverse-proxy hooks: capturing user code IO through a handle that writes to debug
 * output when closed, and building loggers for a given class that delegate to slf4j through
 * SlfLoggerProxy.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.io.UserCodeIOCapture;
import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxyAbstractFactory;
import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;

/** Factory producing user code IO capture handles and LoggerProxy instances. */
public final class ProxyFactory implements ReverseProxyAbstractFactory {

    @Override
    public UserCodeIOCaptureHandle captureUserCodeIO() {
        return UserCodeIOCapture.writeToDebugOnClose();
    }

    @Override
    public LoggerProxy createLogger(Class<?> owner) {
        return SlfLoggerProxy.create(owner);
    }
}
