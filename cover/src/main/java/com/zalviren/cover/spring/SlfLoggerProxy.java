package com.zalviren.cover.spring;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.shared.proxy.LoggerProxy;

import org.slf4j.Logger;

/** A LoggerProxy that delegates to slf4j */
public final class SlfLoggerProxy implements LoggerProxy {

    private Logger logger;

    private SlfLoggerProxy(Class<?> owner) {
        // Messages go to the slf4j logger named after the owner class.
        this.logger = LoggerFactory.getLogger(owner);
    }

    /**
     * Create a new logger proxy delegating to slf4j.
     *
     * @param owner the class for which the logger is being created.
     * @return a log proxy.
     */
    public static LoggerProxy create(Class<?> owner) {
        return new SlfLoggerProxy(owner);
    }

    @Override
    public void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    @Override
    public void debug(String msg, Object... arguments) {
        // The arguments fill slf4j "{}" placeholders. A trailing Throwable is logged as the
        // exception.
        logger.debug(msg, arguments);
    }

    @Override
    public void debug(String msg) {
        logger.debug(msg);
    }

    /**
     * Trace output is dropped whatever the slf4j level is. The other two trace overloads behave
     * the same way.
     */
    @Override
    public void trace(String msg, Throwable t) {
        // trace messages are discarded
    }

    @Override
    public void trace(String msg, Object... arguments) {
        // trace messages are discarded
    }

    @Override
    public void trace(String msg) {
        // trace messages are discarded
    }

    @Override
    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    @Override
    public void info(String msg, Object... arguments) {
        logger.info(msg, arguments);
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    @Override
    public void warn(String msg, Object... arguments) {
        logger.warn(msg, arguments);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    @Override
    public void error(String msg, Object... arguments) {
        logger.error(msg, arguments);
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }
}
