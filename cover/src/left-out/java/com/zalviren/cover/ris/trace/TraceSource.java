package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.config.RisConfig;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.TraceLoadingMessage;
import com.zalviren.cover.ris.runtime.io.TraceFiles;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * A common interface representing a trace source.
 */
public interface TraceSource {
    /**
     * Interface fields are implicitly public static final, so implementations share this logger.
     */
    Logger logger = LoggerFactory.getLogger(TraceSource.class);
    /**
     * Gets the model for a given method.
     * @param methodSig the method to resolve
     * @return the model for the method
     */
    SpringModel resolve(MethodSignature methodSig);

    /**
     * Gets a class loader of the loaded classes.
     */
    ClassLoader getClassLoader();

    /**
     * Opens a file containing trace data captured during a test execution and provides loader for it.
     *
     * @param traceFile  the file containing the trace
     * @param config config of R.I.S.
     * @return trace source for given trace file
     */
    static TraceSource openTrace(Path traceFile, RisConfig config) {
        try {
            // Recognised trace files get the full loader; any other path goes to the fallback
            // source.
            if (TraceFiles.isTraceFile(traceFile)) {
                return new TraceLoader(traceFile, config);
            } else {
                return new FallbackTraceSource(traceFile, config);
            }
        } catch (BaseException e) {
            // A BaseException is rethrown unchanged, so its message is kept; the stack trace is
            // logged at debug level only.
            logger.debug("", e);
            throw e;
        } catch (IOException e) {
            logger.debug("Failed loading trace", e);
            // I/O failures are wrapped so that callers only have to handle BaseException, which
            // carries the trace path.
            throw new BaseException(new TraceLoadingMessage(traceFile, e));
        }
    }
}
