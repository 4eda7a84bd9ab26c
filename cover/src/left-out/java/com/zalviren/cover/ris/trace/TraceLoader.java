/*
 * Finds the recorded execution trace in a repository that called a given method and loads the
 * Spring model for that trace. Construction lists the repository's traces, orders them newest
 * first and keeps a window that starts at the selected trace and holds at most the repository's
 * maximum count. resolve walks that window in order, gets each trace's called-method set through
 * traceMethods and a bounded cache, and loads the model of the first trace containing the method.
 * Only the most recently loaded model is kept, and it is reused while the same trace keeps
 * matching. IOExceptions in these steps are rethrown as a BaseException carrying a
 * TraceLoadingMessage.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.TraceLoadingMessage;
import com.zalviren.cover.message.limitation.MethodNotInTraceMessage;
import com.zalviren.cover.ris.runtime.tape.TraceReader;
import com.zalviren.cover.ris.runtime.tape.TraceRepository;
import com.zalviren.cover.ris.printer.TraceIndex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/** Provides access to the RIS trace */
class TraceLoader implements TraceSource {

  private static final Logger logger = LoggerFactory.getLogger(TraceLoader.class);
  private final ClassLoader classLoader;
  private final TraceRepository repository;
  private final List<TraceReader> traces;
  private TraceReader currentTrace;
  private SpringModel currentContext;
  private final Function<TraceReader, Set<MethodSignature>> traceMethods;
  /**
   * Called-method sets per trace, filled lazily by resolve; removeEldestEntry caps the map at 10
   * entries and drops the earliest inserted one when an eleventh is added.
   */
  private final Map<TraceReader, Set<MethodSignature>> methodCache;

  TraceLoader(Path traceSource, ClassLoader classLoader) {
    this(openRepository(traceSource), classLoader, TraceLoader::loadMethodIds);
  }

  private static TraceRepository openRepository(Path traceSource) {
    try {
      return new TraceRepository(traceSource);
    } catch (IOException e) {
      throw new BaseException(new TraceLoadingMessage(traceSource, e));
    }
  }

  /**
   * Takes the method-set lookup as a function so it can be replaced; the path-based constructor
   * passes loadMethodIds.
   */
  @VisibleForTesting
  private TraceLoader(
      TraceRepository repository,
      ClassLoader classLoader,
      Function<TraceReader, Set<MethodSignature>> traceMethods) {
    this.repository = repository;
    this.classLoader = classLoader;
    this.traceMethods = traceMethods;
    try {
      TraceRepository repo = repository;
      List<TraceReader> traces = repo.listTraces();
      if (traces.isEmpty()) {
        // FileNotFoundException is an IOException, so this check and the one below land in the
        // same catch and surface as a BaseException.
        throw new FileNotFoundException(
            String.format("Zero execution traces found in repository '%s'.", repo.getPath()));
      }
      // Trace results are listed oldest to newest
      Collections.reverse(traces);
      TraceReader selectedDir = repo.getSelectedTrace();
      int selected = traces.indexOf(selectedDir);
      if (selected < 0) {
        throw new FileNotFoundException(
            String.format("Could not find the specified trace directory '%s'.", selectedDir));
      }
      // The window end is clamped to the list size. With 5 traces, the selected one at index 1 and
      // a maximum of 3, subList(1, 4) keeps three traces. With a maximum of 10 it keeps indexes 1
      // to 4.
      int maxResults = selected + repo.getMaxTraces();
      if (maxResults > traces.size()) {
        maxResults = traces.size();
      }

      // Filter out old traces
      this.traces = traces.subList(selected, maxResults);
    } catch (IOException e) {
      throw new BaseException(new TraceLoadingMessage(repository.getPath(), e));
    }
    this.methodCache =
        new LinkedHashMap<TraceReader, Set<MethodSignature>>() {
          @Override
          protected final boolean removeEldestEntry(Map.Entry eldest) {
            return this.size() > 10;
          }
        };
  }

  @Override
  public final ClassLoader getClassLoader() {
    return classLoader;
  }

  /** Find a trace where the method is and load its context */
  @Override
  public final SpringModel resolve(MethodSignature method) {
    for (TraceReader trace : traces) {
      // Trace order settles ties, so a method seen in several traces resolves to the newest one in
      // the window.
      Set<MethodSignature> methods = methodCache.computeIfAbsent(trace, traceMethods);
      if (methods.contains(method)) {
        return loadContext(trace);
      }
    }

    repository.getPath();

    // Reached when no trace in the window called the method.
    throw new BaseException(new MethodNotInTraceMessage());
  }

  /**
   * Reloads the model only when the trace differs from the last one; otherwise the cached
   * currentContext is returned unchanged.
   */
  private SpringModel loadContext(TraceReader trace) {
    if (this.currentTrace == null || !this.currentTrace.equals(trace)) {
      try {
        this.currentTrace = trace;
        this.currentContext = SpringModel.load(trace.getPath(), classLoader);
      } catch (IOException e) {
        throw new BaseException(new TraceLoadingMessage(trace.getPath(), e));
      }
    }
    return this.currentContext;
  }

  private static Set<MethodSignature> loadMethodIds(TraceReader trace) {
    try {
      return new TraceIndex(trace).getCalledMethods();
    } catch (IOException e) {
      throw new BaseException(new TraceLoadingMessage(trace.getPath(), e));
    }
  }
}
