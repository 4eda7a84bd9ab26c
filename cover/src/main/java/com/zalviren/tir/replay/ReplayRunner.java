package com.zalviren.tir.replay;

import com.zalviren.cover.agent.coverage.ClassCoverageRecording;
import com.zalviren.cover.agent.coverage.CoverageRuntime;
import com.zalviren.cover.agent.readwrite.CodeUnderTestClassLoaderMarker;
import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.DiAttribute;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.TestModel;
import com.zalviren.tir.environment.creation.TestFactory;
import com.zalviren.tir.execution.ExecutionResult;
import com.zalviren.tir.injection.DependencyInjectionContext;
import com.zalviren.tir.injection.EmptyInjectionContext;
import com.zalviren.tir.model.subject.types.ConfiguredTestSubject;
import com.zalviren.tir.replay.scenario.TestScenario;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Replays tests: runs their steps with reflection in the class loader of their environment (see
 * {@link TestReplayer}) and hands out what the run gave as the result each caller asks for. The
 * flags of the recording that the engine passes on (safety policy, deferred checks, enforcement)
 * concern the recording agent; a replay runs the steps as they are. A test whose framework is a
 * dependency injection attribute that a framework of the session supports (such as a Spring test
 * configuration) runs in the environment the session's {@link TestFactory} makes of it.
 */
public final class ReplayRunner {

  /** Whether the values of the run are recorded by the recording agent. */
  public enum RecordMode {
    RECORD,
    DONT_RECORD
  }

  /** How far a test is replayed. */
  public enum Mode {
    /** Up to and with the first act step. */
    FOR_ACT,
    /** Every step. */
    FULL
  }

  /** Same as {@link Mode}. */
  public enum Phase {
    FOR_ACT,
    FULL
  }

  /** Makes the environments of the session's tests; null outside a session. */
  @Nullable private static volatile TestFactory testFactory;

  private ReplayRunner() {
  }

  /** Sets the maker of the environments of the session's tests. */
  public static void setTestFactory(@Nullable final TestFactory factory) {
    testFactory = factory;
  }

  /** Replays the test in the environment, as the engine decides whether it is supported. */
  public static TirExecutionResult replay(final TestCase test, final TestEnvironment environment,
      final TestScenario scenario, final RecordMode mode, final boolean safetyPolicy,
      final boolean deferred, final boolean enforcement) {
    final TestReplayer run = replay(test, environment, test.getStatements(), -1, false);
    return new TirExecutionResult(run, scenario.getMockContext().getMockMethodInvocations(),
        arranges(test, run));
  }

  /** Replays the test in the environment, as the refinement loop runs its variations. */
  public static ReplayResult run(final TestCase test, final TestEnvironment environment,
      final TestScenario scenario, final RecordMode mode, final boolean safetyPolicy,
      final boolean deferred, final boolean enforcement) {
    // The edges of the code under test that the variation runs are recorded, for the coverage
    // criteria to read after it (each run in a trace of its own when the agent saves them), and
    // the values it compares with, for the value providers. Only a class of the code under test
    // class loaders reports its values.
    final Class<?> target = test.getTarget().getTargetClass();
    final boolean recordValues = target.getClassLoader() instanceof CodeUnderTestClassLoaderMarker;
    CoverageRuntime.reset();
    if (recordValues) {
      Runtime.startRecordingValues(target);
    }
    try (ClassCoverageRecording recording =
        new ClassCoverageRecording(scenario.getRecordingFilter())) {
      return new ReplayResult(replay(test, environment, test.getStatements(), -1, false),
          scenario.getMockContext().getMockMethodInvocations());
    } finally {
      if (recordValues) {
        scenario.setRecordedValues(Runtime.stopRecordingValues());
      }
    }
  }

  /** Replays the statements of the test, within the timeout in milliseconds. */
  public static EvaluationResult run(final TestCase test, final List<?> statements,
      final TestScenario scenario, final Mode mode, final boolean safetyPolicy,
      final boolean deferred, final boolean enforcement, final long timeout) {
    final TestReplayer run = withTimeout(timeout,
        () -> replay(test, scenario.getEnvironment(), statements, -1, mode == Mode.FOR_ACT));
    return new EvaluationResult(run, scenario.getMockContext().getMockMethodInvocations());
  }

  /** Replays the first steps of the test, at most the limit, within the timeout in milliseconds. */
  public static ExecutionResult run(final TestCase test, final int limit, final TestScenario scenario,
      final Phase phase, final boolean safetyPolicy, final boolean deferred,
      final boolean enforcement, final long timeout) {
    final TestReplayer run = withTimeout(timeout,
        () -> replay(test, scenario.getEnvironment(), test.getStatements(), limit, phase == Phase.FOR_ACT));
    return new ExecutionResult(run, scenario.getMockContext().getMockMethodInvocations());
  }

  /**
   * Replays the steps of the test in the class loader of the environment, in the context of its
   * framework: the context is started before the steps and stopped after them.
   */
  public static TestReplayer replay(final TestCase test, final TestEnvironment environment,
      final List<?> statements, final int limit, final boolean untilAct) {
    final ClassLoader loader = environment.getEnvironment().getClassLoader();
    final Thread thread = Thread.currentThread();
    final ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(loader);
    try {
      final DependencyInjectionContext context = createContext(test);
      context.start();
      try {
        @SuppressWarnings("unchecked")
        final List<Step> steps = (List<Step>) statements;
        return new TestReplayer(loader, test.targetSteps(), context).run(steps, limit, untilAct);
      } finally {
        context.stop();
      }
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  /**
   * The context of the test's objects, from the environment the session makes of the test's
   * dependency injection attributes for the package of the class under test; an empty one for a
   * test without them.
   */
  private static DependencyInjectionContext createContext(final TestCase test) {
    final TestFactory factory = testFactory;
    final List<DiAttribute> attributes = test.frameworks().stream()
        .filter(DiAttribute.class::isInstance).map(DiAttribute.class::cast)
        .collect(Collectors.toList());
    if (factory == null || attributes.isEmpty()) {
      return new EmptyInjectionContext();
    }
    final Class<?> target = test.getTarget().getTargetClass();
    final String testPackage = target.getPackage() == null ? "" : target.getPackage().getName();
    return factory.createEnvironment(new TestModel(), attributes, new ConfiguredTestSubject() {
      @Override
      public String getName() {
        return testPackage;
      }

      @Override
      public String getPackageName() {
        return testPackage;
      }

      @Override
      public Object getConfiguration() {
        return null;
      }
    }, target::equals).createContext();
  }

  /**
   * Runs the replay on a thread of its own and waits at most the timeout for it.
   *
   * @throws TimeoutExceededException if the replay did not end in time
   */
  static TestReplayer withTimeout(final long timeout, final Supplier<TestReplayer> replay) {
    final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
      final Thread thread = new Thread(task, "test replay");
      thread.setDaemon(true);
      return thread;
    });
    final Future<TestReplayer> future = executor.submit(replay::get);
    try {
      return future.get(timeout, TimeUnit.MILLISECONDS);
    } catch (final TimeoutException e) {
      future.cancel(true);
      throw new TimeoutExceededException(e);
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new TimeoutExceededException(e);
    } catch (final ExecutionException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
          : new IllegalStateException(e.getCause());
    } finally {
      executor.shutdownNow();
    }
  }

  /** Whether the step that ended the run makes the object the act is called on. */
  private static boolean arranges(final TestCase test, final TestReplayer run) {
    final InvocationStep act = test.getAct();
    if (act == null || act.getReceiver() == null || run.getFailingStep() == null) {
      return false;
    }
    final Set<Step> parts = new LinkedHashSet<>();
    act.getReceiver().collectParts(parts);
    return parts.contains(run.getFailingStep());
  }

  /** A replay that did not end in time. */
  public static final class TimeoutExceededException extends RuntimeException {

    TimeoutExceededException(final Exception cause) {
      super("The replay did not end in time", cause);
    }
  }
}
