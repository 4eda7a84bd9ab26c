package com.zalviren.assertion.generator.core;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.code.mocks.TypedValue;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.code.mocks.parts.ValueMatcher;
import com.zalviren.tir.execution.backend.BackendProvider;
import com.zalviren.tir.mock.model.MockType;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.replay.ReplayRunner;
import com.zalviren.tir.replay.TestReplayer;
import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.step.mock.VerifyMockStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Writes the assertions of a test: replays it, then asserts the value that the method under test
 * returned and, where asked, what the observers of the object it was called on return after the
 * call. Values that a test can write as a literal (primitives, strings, enum constants) are
 * asserted equal; an object is asserted through its observers instead. Null values and observers
 * that throw are left unasserted.
 */
public final class AssertionGenerator {

  private final MethodIndex index;
  private final AssertionContext context;
  /** The environment each test is replayed in: its own, unless a backend provides one. */
  private Function<TestCase, TestEnvironment> environment = TestCase::getEnvironment;

  public AssertionGenerator(final MethodIndex index, final AssertionContext context) {
    this.index = index;
    this.context = context;
  }

  /**
   * Adds the assertions to the end of the test and returns it. A test that does not reach the
   * method under test within the timeout, or whose call throws, is returned as it is.
   *
   * @param test the test to complete; its steps are added to
   * @param excluded names of observers that are not called
   * @param observeReceiver whether the object the method was called on is asserted too
   * @param types the type instantiation of the class under test
   * @param timeoutMillis how long the replay may take; no limit when 0 or less
   * @param options the options of the run
   * @param className the class under test
   * @param recorder keeps the values asserted
   */
  public TestCase generate(final TestCase test, final Set<?> excluded,
      final boolean observeReceiver, final InstantiateTypeParameters types,
      final long timeoutMillis, final AssertionOptions options, final String className,
      final AssertionRecorder recorder) {
    return assertReplay(test, Collections.emptySet(), excluded, observeReceiver, timeoutMillis,
        options, recorder);
  }

  private TestCase assertReplay(final TestCase test, final Set<? extends Expression> calls,
      final Set<?> excluded, final boolean observeReceiver, final long timeoutMillis,
      final AssertionOptions options, final AssertionRecorder recorder) {
    final InvocationStep act = test.getAct();
    final TestEnvironment replayed = environment.apply(test);
    final TestReplayer run = act == null ? null : replay(test, replayed, timeoutMillis);
    if (run == null || !run.isMethodCalled() || run.getActException() != null) {
      return test;
    }
    final TestCaseWriter writer = TestCaseWriter.forTest(test);
    if (act.type().getJavaClass() != void.class) {
      assertValue(writer, act, run.getActResult(), excluded, options, recorder);
    }
    if (observeReceiver && act.getReceiver() != null) {
      final Object receiver = run.values().get(act.getReceiver());
      if (receiver != null) {
        assertObservers(writer, act.getReceiver(), receiver, excluded, options, recorder);
      }
    }
    for (final Expression call : calls) {
      assertValue(writer, (Step) call, run.values().get((Step) call), excluded, options, recorder);
    }
    for (final Step step : test.getStatements()) {
      if (step instanceof CreateMockStep && run.values().get(step) != null) {
        verifyCalls(writer, step, run.values().get(step),
            replayed.getEnvironment().getClassLoader());
      }
    }
    return test;
  }

  /**
   * Verifies the calls that the mock had in the replay, as the user's Mockito recorded them: one
   * verification for each method and arguments, a literal argument matched by its value. Calls of
   * the methods of Object are not verified (Mockito does not verify them).
   */
  private static void verifyCalls(final TestCaseWriter writer, final Step mock, final Object value,
      final ClassLoader loader) {
    final Map<List<Object>, Integer> calls = new LinkedHashMap<>();
    try {
      final Object details = loader.loadClass("org.mockito.Mockito")
          .getMethod("mockingDetails", Object.class).invoke(null, value);
      final Class<?> invocation = loader.loadClass("org.mockito.invocation.Invocation");
      for (final Object call : (Collection<?>) loader.loadClass("org.mockito.MockingDetails")
          .getMethod("getInvocations").invoke(details)) {
        final List<Object> key = new ArrayList<>();
        key.add(invocation.getMethod("getMethod").invoke(call));
        if (((Method) key.get(0)).getDeclaringClass() == Object.class) {
          continue;
        }
        key.addAll(Arrays.asList((Object[]) invocation.getMethod("getArguments").invoke(call)));
        calls.merge(key, 1, Integer::sum);
      }
    } catch (ReflectiveOperationException | LinkageError e) {
      return;
    }
    calls.forEach((call, count) -> {
      final ExecutableTerm method = ExecutableInvocation.of((Method) call.get(0));
      final List<ArgumentMatcher> matchers = new ArrayList<>();
      // Mockito expands varargs; the writer matches the whole varargs array by the last matcher.
      for (int i = 1; i < call.size() && i <= method.getParameterCount(); i++) {
        matchers.add(
            new ValueMatcher(new TypedValue(method.getParameterTypes()[i - 1], call.get(i))));
      }
      writer.addStatement(new VerifyMockStep(method, mock, count, matchers));
    });
  }

  /**
   * Adds the assertions with the default options, leaving no observer out, and returns the test.
   *
   * @param test the test to complete; its steps are added to
   * @param observeReceiver whether the object the method was called on is asserted too
   * @param types the type instantiation of the class under test
   * @param timeoutMillis how long the replay may take; no limit when 0 or less
   */
  public TestCase generate(final TestCase test, final boolean observeReceiver,
      final InstantiateTypeParameters types, final long timeoutMillis) {
    return generate(test, Collections.emptySet(), observeReceiver, types, timeoutMillis,
        AssertionOptions.defaults(), test.getMethodUnderTest().getDeclaringType().getName(),
        new AssertionRecorder(AssertionOptions.defaults()));
  }

  /**
   * Adds the assertions of the returned value and of the receiver's observers to a copy of the
   * test, within the timeout, and returns the copy.
   */
  public static TestCase addAssertions(final TestCase test, final MethodIndex index,
      final ResultMatcherSettings matchers, final InstantiateTypeParameters types,
      final long timeoutMillis) {
    final TestCase copy = test.copy();
    return new AssertionGenerator(index, AssertionContext.create(copy, index)).generate(copy,
        Collections.emptySet(), true, types, timeoutMillis, AssertionOptions.defaults(),
        copy.getMethodUnderTest().getDeclaringType().getName(),
        new AssertionRecorder(AssertionOptions.defaults()));
  }

  private void assertValue(final TestCaseWriter writer, final Step actual, final Object value,
      final Set<?> excluded, final AssertionOptions options, final AssertionRecorder recorder) {
    if (value == null) {
      return;
    }
    if (isLiteral(value)) {
      final Class<?> type = actual.type().getJavaClass();
      final Step expected = value instanceof Enum
          ? (Step) writer.enumConstant(((Enum<?>) value).getDeclaringClass(), value)
          : (Step) writer.literal(
              type.isPrimitive() ? actual.type() : (TypeModel) com.zalviren.tir.types.TypeInfo.of(value.getClass()),
              value);
      writer.assertEquals(expected, actual, null);
      recorder.record(value);
    } else {
      assertObservers(writer, actual, value, excluded, options, recorder);
    }
  }

  /** Calls each observer that the index names for the object's class and asserts literal results. */
  private void assertObservers(final TestCaseWriter writer, final Step subject, final Object object,
      final Set<?> excluded, final AssertionOptions options, final AssertionRecorder recorder) {
    final Map<NameAndDescriptor, String> observers = index.getMethodNames(object.getClass().getName());
    final Method[] methods = object.getClass().getMethods();
    java.util.Arrays.sort(methods, Comparator.comparing(Method::getName));
    for (final Method observer : methods) {
      if (!observers.containsKey(NameAndDescriptor.fromExecutable(observer))
          || excluded.contains(observer.getName()) || options.excludes(observer)) {
        continue;
      }
      final Object value;
      try {
        value = observer.invoke(object);
      } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
        continue;
      }
      if (value != null && isLiteral(value) && recorder.accepts(observer, value)) {
        final Step call = writer.invoke(ExecutableInvocation.of(observer), (Expression) subject);
        assertValue(writer, call, value, excluded, options, recorder);
      }
    }
  }

  private static boolean isLiteral(final Object value) {
    return value instanceof String || value instanceof Number || value instanceof Boolean
        || value instanceof Character || value instanceof Enum;
  }

  /** Replays the test on a worker thread, as the engine's replays run; null if it fails or times out. */
  private static TestReplayer replay(final TestCase test, final TestEnvironment environment,
      final long timeoutMillis) {
    try {
      return SafeTimedExecutor.run(timeoutMillis > 0 ? timeoutMillis : Long.MAX_VALUE,
          () -> ReplayRunner.replay(test, environment, test.getStatements(), -1, false),
          (thrown, fallback) -> fallback, null);
    } catch (BaseException timeout) {
      return null;
    }
  }

  private final List<MockType> mocks = new ArrayList<>();

  /** Registers a mock that the test sets up (the Kafka producer mock of a controller test). */
  public void registerMock(final MockType mock) {
    mocks.add(mock);
  }

  /** Replays the tests in the environments that the backend provides; returns this generator. */
  public AssertionGenerator withBackend(final BackendProvider backend) {
    environment = backend::environmentFor;
    return this;
  }

  /**
   * Adds the assertions of a repository test to it and returns it: those of {@link #generate}, then
   * those of the values that the given calls, appended to the test after the method under test,
   * returned.
   */
  public TestCase generateForRepository(final TestCase test,
      final Set<? extends Expression> calls, final boolean observeReceiver,
      final InstantiateTypeParameters types, final long timeoutMillis,
      final AssertionOptions options, final String className, final AssertionRecorder recorder) {
    return assertReplay(test, calls, Collections.emptySet(), observeReceiver, timeoutMillis,
        options, recorder);
  }
}
