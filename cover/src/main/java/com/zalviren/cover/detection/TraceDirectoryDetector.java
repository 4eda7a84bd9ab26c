/*
 * Settles whether tracing is on and which directory holds the traces, based on the flag and
 * optional directory given to the constructor. Tracing stays off only when neither is given.
 * Otherwise resolveTraceDirectory picks one of three directories: the root of an existing trace,
 * the requested directory itself, or a default root from TraceManager. Each choice is reported as
 * progress. Any failure there surfaces as a BaseException, which detect turns into an error on the
 * directory fact and a false enable flag.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.file.PathsUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.detector.RisDetectorMessage;
import com.zalviren.cover.message.environment.TraceDirectoryMessage;
import com.zalviren.cover.ris.runtime.recording.TraceManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;

public class TraceDirectoryDetector extends DetectorBase {
  private static final Logger logger = LoggerFactory.getLogger(TraceDirectoryDetector.class);

  private final boolean enableTrace;
  private final Optional<Path> traceDirectory;

  public TraceDirectoryDetector(boolean enableTrace, Optional<Path> traceDirectory) {
    super(
        description()
            .consumes(CommonsFacts.SPECIFIED_WORKING_DIRECTORY)
            .produces(CommonsFacts.SPECIFIED_ENABLE_TRACE, CommonsFacts.SPECIFIED_TRACE_DIRECTORY));
    this.enableTrace = enableTrace;
    this.traceDirectory = traceDirectory;
  }

  /**
   * A requested path is first resolved against the working directory. If it already holds a valid
   * trace, that trace's root is used instead of the path itself. The directory must exist in every
   * branch, because ensureDirectoryExists only checks and never creates it.
   */
  private Path resolveTraceDirectory(Facts factContext, ProgressListener listener) {
    if (traceDirectory.isPresent()) {
      Path requested =
          PathsUtils.derelativize(CommonsFacts.SPECIFIED_WORKING_DIRECTORY.getValue(factContext)
                  .get(),
              traceDirectory.get());
      try {
        // The three catch blocks pass different flag pairs to TraceDirectoryMessage, so each
        // failure point can be told apart.
        if (TraceManager.isValidTrace(requested)) {
          // This is an existing trace directory, reuse it

          TraceManager traceManager =
              new TraceManager(requested);
          ensureDirectoryExists(traceManager.getRoot());
          listener.reportProgress(
              CommonsFacts.SPECIFIED_TRACE_DIRECTORY,
              new RisDetectorMessage(false, true, traceManager.getRoot()));
          return traceManager.getRoot();
        }
      } catch (IOException err) {
        throw new BaseException(new TraceDirectoryMessage(true, true, err));
      }
      // This is not a trace directory, use the requested directory itself

      try {
        ensureDirectoryExists(requested);
        listener.reportProgress(
            CommonsFacts.SPECIFIED_TRACE_DIRECTORY,
            new RisDetectorMessage(false, false, requested));
        return requested;
      } catch (IOException err) {
        throw new BaseException(new TraceDirectoryMessage(true, false, err));
      }
    } else {
      // No directory was requested
      try {
        TraceManager traceManager = new TraceManager();
        Path path = traceManager.getRoot();
        ensureDirectoryExists(path);
        listener.reportProgress(
            CommonsFacts.SPECIFIED_TRACE_DIRECTORY,
            new RisDetectorMessage(true, true, path));
        return path;
      } catch (IOException err) {
        throw new BaseException(new TraceDirectoryMessage(false, false, err));
      }
    }
  }

  /**
   * A missing path and a path that is a regular file both raise FileNotFoundException, which the
   * callers wrap in a BaseException.
   */
  private static void ensureDirectoryExists(Path directory) throws FileNotFoundException {
    if (!Files.isDirectory(directory)) {
      throw new FileNotFoundException("directory " + directory + " does not exist");
    }
  }

  @Override
  public final void detect(Facts factContext, Object progressListener) {
    ProgressListener listener = (ProgressListener) progressListener;
    // Giving only a directory is enough to turn tracing on, even when enableTrace is false.
    if (!enableTrace && !traceDirectory.isPresent()) {
      // If enableTrace and traceDirectory are both false then the user hasn't asked for trace to
      // be enabled so we don't create a trace directory.
      CommonsFacts.SPECIFIED_TRACE_DIRECTORY.markNotUserSupplied(factContext);
      CommonsFacts.SPECIFIED_ENABLE_TRACE.setValue(factContext, false);
      return;
    }
    try {
      // Now trace is on (enableTrace is true or traceDirectory is set)
      CommonsFacts.SPECIFIED_TRACE_DIRECTORY.setValue(factContext,
          resolveTraceDirectory(factContext, listener));
      CommonsFacts.SPECIFIED_ENABLE_TRACE.setValue(factContext, true);
    } catch (BaseException e) {
      // A directory that cannot be resolved turns tracing off, even though tracing was requested.
      CommonsFacts.SPECIFIED_TRACE_DIRECTORY.setError(factContext, e);
      CommonsFacts.SPECIFIED_ENABLE_TRACE.setValue(factContext, false);
    }
  }
}
