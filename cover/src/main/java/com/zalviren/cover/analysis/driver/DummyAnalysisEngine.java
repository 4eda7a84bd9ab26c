package com.zalviren.cover.analysis.driver;

import static java.time.Duration.ofHours;
import static java.time.Duration.ofSeconds;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.AnalysisStatistics;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.engine.FullAnalysisEngine;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.ServiceConnectionSSLMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.TestUnit;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.UnitInfo;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.types.TypeUtils;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;

/**
 * A dummy {@link AnalysisEngine} implementation returning pre-configured results or errors.
 *
 * <p>It is selected when the builder is given a scenario name, one of the {@link Scenario} enum
 * values, for example {@link Scenario#SUCCESS_ONE_RESULT}.
 */
public class DummyAnalysisEngine implements AnalysisEngine {
  private static final Logger logger = LoggerFactory.getLogger(DummyAnalysisEngine.class);

  /**
   * The {@link Scenario} values let you select one of the pre-configured results or errors returned
   * from the dummy analysis driver.
   */
  public enum Scenario {
    /**
     * Returns a new analysis request that completes with one {@link AnalysisResult.Success}, whose
     * test case calls the {@code toLowerCase} method on a string literal.
     */
    SUCCESS_ONE_RESULT,

    /** Initialization error during the configuration of the analysis driver. */
    ERROR_CONFIGURE,

    /** Initialization error during the creation of a new analysis request. */
    ERROR_NEW_ANALYSIS,

    /** Error during the analysis request driving. */
    ERROR_NEXT_RESULT,

    /** Error while trying to grow collections beyond heap memory. */
    ERROR_OUT_OF_MEMORY,

    /** Error while trying to start new threads beyond system limit. */
    ERROR_OUT_OF_THREADS,

    /** Provoking a deadlock with a reentrant lock. */
    DEADLOCK,

    /** Error during the analysis request closing. */
    ERROR_CLOSE_REQUEST,

    /** Error during the analysis driver closing. */
    ERROR_CLOSE,

    /**
     * Returns a new analysis request that completes with a success only if the JVM arguments
     * contain all of {@link #sampleJvmArgs} and none of {@link #filteredJvmArgs}.
     */
    CHECK_JVM_ARGS,

    /** Returns a new analysis request that completes quickly with a success. */
    NEW_ANALYSIS_SHORT,

    /** Returns a new analysis request that completes slowly with a success. */
    NEW_ANALYSIS_LONG,

    /**
     * Returns a new analysis request that completes slowly with a success after having performed
     * additional time consuming task(s) within the analysis lifecycle
     */
    LONG_TASK_DURING_ANALYSIS,

    /** Initialization error during the configuration of the analysis driver, with BaseException */
    BASE_EXCEPTION_CONFIGURE,

    /** Initialization error during the creation of a new analysis request, with BaseException */
    BASE_EXCEPTION_NEW_ANALYSIS,

    /** Error during the analysis request driving, with BaseException */
    BASE_EXCEPTION_NEXT_RESULT,

    /** Error during the analysis driver closing, with BaseException */
    BASE_EXCEPTION_CLOSE
  }

  /** JVM arguments expected to be present. */
  public static final ImmutableList<String> sampleJvmArgs =
      ImmutableList.of("-Xmx5432M", "-Xms123M", "-Xss567M", "-Dproperty=foobar");

  /** JVM arguments to be filtered out. */
  public static final ImmutableList<String> filteredJvmArgs =
      ImmutableList.of(
          "abort",
          "vfprintf",
          "-javaagent:aJavaAgentArgToBeFiltered",
          "-agentlib:anAgentLibArgToBeFiltered",
          "exit",
          "-Dcom.diffblue.aPathToBeFiltered=value",
          "-Dcover.jar.path=aJarPathToBeFiltered",
          "-Didea.anIdeaSpecificProperty=toBeFiltered");

  private final Scenario scenario;
  final Configuration configuration;

  /**
   * Constructor for the dummy driver.
   *
   * @param scenario the kind of scenario to run
   * @param configuration the analysis engine configuration
   */
  public DummyAnalysisEngine(Scenario scenario, Configuration configuration) {
    this.scenario = scenario;
    this.configuration = configuration;
    // Both configure scenarios throw from the constructor, so build() never returns an engine for
    // them.
    if (scenario == Scenario.ERROR_CONFIGURE) {
      logger.trace("Failed to create analysis driver: configuration error!");
      throw new RuntimeException("Initialization failed");
    }
    if (scenario == Scenario.BASE_EXCEPTION_CONFIGURE) {
      logger.trace("Failed to create analysis driver: injected base exception!");
      throw new BaseException(new UnexpectedMessage("injected", new IOException("cause")));
    }

    // toString gives only the simple class name, not the scenario.
    logger.trace("Analysis driver {} created with test scenario {}", this.toString(), scenario.name());
  }

  @Override
  public final AnalysisResultSpliterator analyze(MethodsUnderTest methodsUnderTest) {
    List<String> methodsName =
        methodsUnderTest.methods.stream().map(Object::toString).collect(Collectors.toList());
    logger.trace("New analysis requested for {}", methodsName);
    // Only the two exception scenarios fail here. Every other scenario gets a request, and the
    // scenario decides what tryAdvance does with it.
    if (scenario == Scenario.NEW_ANALYSIS_SHORT) {
      return new ResultSpliterator(methodsUnderTest);
    } else if (scenario == Scenario.NEW_ANALYSIS_LONG) {
      try {
        // This blocks the calling thread for 10 s (10,000 ms) before the request exists.
        Thread.sleep(ofSeconds(10).toMillis());
      } catch (InterruptedException e) {
        throw new RuntimeException("Sleep during test failed");
      }
      return new ResultSpliterator(methodsUnderTest);
    } else if (scenario == Scenario.ERROR_NEW_ANALYSIS) {
      throw new BaseException(new ServiceConnectionSSLMessage("injected", new SSLException("cause")));
    } else if (scenario == Scenario.BASE_EXCEPTION_NEW_ANALYSIS) {
      throw new BaseException(new UnexpectedMessage("injected", new IOException("cause")));
    } else {
      return new ResultSpliterator(methodsUnderTest);
    }
  }

  @Override
  public void close() {
    UserCodeSecurityManager.uninstall();
    if (scenario == Scenario.ERROR_CLOSE) {
      throw new RuntimeException("Some error during close");
    } else if (scenario == Scenario.BASE_EXCEPTION_CLOSE) {
      throw new BaseException(new UnexpectedMessage("injected", new IOException("cause")));
    }
    // This is logged only when neither close scenario threw.
    logger.trace("Analysis driver {} closed", this.toString());
  }

  @Override
  public final Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  private final class ResultSpliterator extends AnalysisResultSpliterator {
    private final MethodsUnderTest methodsUnderTest;
    /**
     * This counts tryAdvance calls, not published results. It is read by SUCCESS_ONE_RESULT and
     * CHECK_JVM_ARGS.
     */
    private int requestCount = 0;

    /**
     * Creates a new analysis request for the given methods under test.
     *
     * @param methodsUnderTest set of methods under test to be analyzed as part of this request
     */
    public ResultSpliterator(MethodsUnderTest methodsUnderTest) {
      this.methodsUnderTest = methodsUnderTest;
    }

    @Override
    public final boolean tryAdvance(final Consumer<? super AnalysisResult> action) {
      // The count is raised before the switch, so the first call sees 1.
      requestCount++;
      switch (scenario) {
        case SUCCESS_ONE_RESULT:
          switch (requestCount) {
            // Only the first call publishes. Call 2 and later return false, so a stream over this
            // request yields exactly one result.
            case 1:
              return publishResult(action);
            case 2:
              logger.trace("No further analysis result");
              return false;
            default:
              break;
          }
          return false;
        case CHECK_JVM_ARGS:
          // The arguments are read again on every call. containsAll needs exact string matches,
          // and any argument equal to a filtered entry makes the check fail.
          List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
          boolean valid =
              jvmArgs.containsAll(sampleJvmArgs) && jvmArgs.stream().noneMatch(filteredJvmArgs::contains);
          if (valid && requestCount == 1) {
            action.accept(buildSuccess());
            return true;
          } else {
            return false;
          }
        case ERROR_NEXT_RESULT:
          throw new RuntimeException("Some error on tryAdvance");
        case ERROR_OUT_OF_MEMORY:
          ArrayList<int[]> blocks = new ArrayList<>();
          // one 4Kb block allocated with each loop cycle
          while (true) {
            // Each block holds 1000 ints × 4 bytes = 4,000 bytes of data. The list keeps every
            // block reachable, so the loop ends only with OutOfMemoryError.
            blocks.add(new int[1000]);
          }
        case ERROR_OUT_OF_THREADS:
          // keep starting long sleeping threads until no more can be created
          while (true) {
            // No reference is kept to the thread. Each one stays alive for an hour, so the loop
            // ends only when thread creation throws.
            new Thread(
                    () -> {
                      try {
                        Thread.sleep(ofHours(1l).toMillis());
                      } catch (InterruptedException e) {
                      }
                    })
                .start();
          }
        case DEADLOCK:
          final ReentrantLock lock = new ReentrantLock();
          // The current thread holds the lock and never releases it. The lock call on the new
          // thread therefore waits for good, and join waits with it.
          lock.lock();
          // we use a new thread because the ReentrantLock.lock is reentrant
          final Thread thread = new Thread(lock::lock);
          thread.start();
          try {
            // the new thread blocks because it will not be able to acquire the lock
            thread.join();
          } catch (InterruptedException e) {
          }
          // This is reached only if join is interrupted.
          throw new RuntimeException("Test for DEADLOCK failed to fail the service");
        case LONG_TASK_DURING_ANALYSIS:
          // run a time consuming task bounded by the Spring startup timeout, then publish the result
          return Watchdog.run(
              configuration.getPerMethodTimeouts().getSpringStartupTimeout(),
              () -> {
                // task is time consuming during analysis
                try {
                  // This always sleeps 10 s, whatever the configured timeout. publishResult runs
                  // only after the sleep ends.
                  Thread.sleep(ofSeconds(10).toMillis());
                } catch (InterruptedException e) {
                  throw new RuntimeException("Sleep during tryAdvance failed");
                }
                return publishResult(action);
              });
        case BASE_EXCEPTION_NEXT_RESULT:
          throw new BaseException(new UnexpectedMessage("injected", new IOException("cause")));
      }
      // Scenarios with no case above end here and produce no result on any call. These are
      // NEW_ANALYSIS_SHORT, NEW_ANALYSIS_LONG and the close scenarios.
      logger.trace("No further analysis result");
      return false;
    }

    @Override
    public Spliterator createSpliterator(
        final Map disabledSanitizersMap, final Path testDestinationRoot, final ExecutionContext context) {
      return FullAnalysisEngine.sessionResults(this, configuration, testDestinationRoot);
    }

    @Override
    public final void close() {
      // This throws before the trace line, so a failed close is never logged as closed.
      if (scenario == Scenario.ERROR_CLOSE_REQUEST) {
        throw new RuntimeException("Close request failed");
      }
      logger.trace("Analysis request closed");
    }

    private boolean publishResult(Consumer<? super AnalysisResult> action) {
      // A new result is built on every call, so repeated publishes never share test bodies.
      final AnalysisResult.Success success = buildSuccess();
      action.accept(success);
      logger.trace("Analysis result returned: {}", success);
      return true;
    }

    /**
     * Returns a simple result for the methods under test whose single test case calls the {@code
     * toLowerCase} method on a string literal.
     *
     * @return a simple and pre-configured analysis result
     */
    private AnalysisResult.Success buildSuccess() {
      final AnalysisStatistics statistics = new AnalysisStatistics();

      final ClassLoaderTypes types = new ClassLoaderTypes(DummyAnalysisEngine.class.getClassLoader());
      final TestWriter writer = TestWriter.create(types);
      final CookieHandle toLowerCase = writer.stringLiteral("Hello World!");
      // The call is the test's act step, in a test of the first method under test (whose class
      // names the test class).
      final InvocationStep macro =
          writer.invokeMethod(
              TypeUtils.STRING, "toLowerCase", "()Ljava/lang/String;", toLowerCase);
      final TestCase result =
          new TestCase(
              new TestEnvironment(types, false),
              new TestUnit(ExecutableInvocation.of(
                  methodsUnderTest.methods.get(0).toExecutable(types.getClassLoader())), new UnitInfo(null)),
              new TestClassRef(methodsUnderTest.methods.get(0).getClassNameAsClassName(), null),
              writer.statements(),
              Collections.singletonList(macro));
      return new AnalysisResult.Success(
          new MethodGroup(methodsUnderTest.methods),
          statistics,
          Collections.singletonList(result),
          Collections.emptyList());
    }
  }
}
