package com.zalviren.tir.replay;

import com.zalviren.cover.replay.ReplayException;
import com.zalviren.tir.Dependency;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirException;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.injection.DependencyInjectionContext;
import com.zalviren.tir.injection.EmptyInjectionContext;
import com.zalviren.tir.step.CastStep;
import com.zalviren.tir.step.DeclaredFieldStep;
import com.zalviren.tir.step.ImmediateStep;
import com.zalviren.tir.steps.ValueStep;
import com.zalviren.tir.step.InstanceInvocationStep;
import com.zalviren.tir.step.StaticInvocationStep;
import com.zalviren.tir.step.array.ArrayLengthStep;
import com.zalviren.tir.step.array.ArrayLoadStep;
import com.zalviren.tir.step.array.ArrayStoreStep;
import com.zalviren.tir.step.assertion.ArrayEqualsAssertionStep;
import com.zalviren.tir.step.assertion.AssertionInvocationStep;
import com.zalviren.tir.step.assertion.EqualsAssertionStep;
import com.zalviren.tir.step.assertion.InstanceOfAssertionStep;
import com.zalviren.tir.step.assertion.SameAssertionStep;
import com.zalviren.tir.step.field.FieldReadStep;
import com.zalviren.tir.step.field.FieldWriteStep;
import com.zalviren.tir.step.field.StaticFieldReadStep;
import com.zalviren.tir.step.field.StaticFieldWriteStep;
import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.step.reflection.ReflectiveFieldReadStep;
import com.zalviren.tir.step.reflection.ReflectiveFieldWriteStep;
import com.zalviren.tir.steps.ConstructorStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.array.ArrayLiteralStep;
import com.zalviren.tir.steps.array.NewArrayStep;
import com.zalviren.tir.steps.assertion.AssertException;
import com.zalviren.tir.steps.base.ExpectationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.replay.values.ValueProvider;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.annotation.Nullable;

/**
 * Runs the steps of a test with reflection, in order, and keeps the value of each step: the
 * replay of a test without writing its source. A step that throws ends the run, unless the test
 * asserts that it throws; a failed assertion is kept and the run goes on.
 */
public final class TestReplayer extends StepVisitor {

  private final ClassLoader classLoader;
  private final DependencyInjectionContext context;
  private final Map<Step, Object> values = new IdentityHashMap<>();
  private final Set<Step> act;
  private final Map<Step, Class<?>> expectedExceptions = new IdentityHashMap<>();

  @Nullable Step actStep;
  @Nullable Object actResult;
  @Nullable Throwable actException;
  @Nullable Throwable exception;
  @Nullable Step failingStep;
  @Nullable Throwable fatalError;
  @Nullable AssertionError assertionFailure;
  boolean methodCalled;
  boolean complete;

  /**
   * @param classLoader the class loader of the code under test
   * @param act the steps that call the method under test
   */
  public TestReplayer(final ClassLoader classLoader, final Collection<? extends Step> act) {
    this(classLoader, act, new EmptyInjectionContext());
  }

  /**
   * @param context the objects of the test's dependency injection framework, which the fields of
   *     the test class hold
   */
  public TestReplayer(final ClassLoader classLoader, final Collection<? extends Step> act,
      final DependencyInjectionContext context) {
    this.classLoader = classLoader;
    this.context = context;
    this.act = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    this.act.addAll(act);
  }

  /** The values of the steps that ran. */
  public Map<Step, Object> values() {
    return values;
  }

  /** What the code under test threw, which ended the run; null if nothing did. */
  @Nullable
  public Throwable getException() {
    return exception;
  }

  /** Why the run could not go on, such as a step that cannot run; null if it could. */
  @Nullable
  public Throwable getFatalError() {
    return fatalError;
  }

  /** The first assertion of the test that failed; null if every one held. */
  @Nullable
  public AssertionError getAssertionFailure() {
    return assertionFailure;
  }

  /** The step that ended the run, or whose assertion failed first; null if none. */
  @Nullable
  public Step getFailingStep() {
    return failingStep;
  }

  /** The first act step that ran; null if none did. */
  @Nullable
  public Step getActStep() {
    return actStep;
  }

  /** What the method under test returned; null if it threw or was not called. */
  @Nullable
  public Object getActResult() {
    return actResult;
  }

  /** What the method under test threw; null if it returned or was not called. */
  @Nullable
  public Throwable getActException() {
    return actException;
  }

  public boolean isMethodCalled() {
    return methodCalled;
  }

  /** Whether every step that was to run ran. */
  public boolean isComplete() {
    return complete;
  }

  /**
   * Runs the first steps, at most the limit (negative for all), and up to the first act step
   * only if asked.
   */
  public TestReplayer run(final List<? extends Step> steps, final int limit, final boolean untilAct) {
    for (final Step step : steps) {
      if (step instanceof AssertException) {
        expectedExceptions.put(((AssertException) step).getTarget(), step.type().getJavaClass());
      }
    }
    int count = 0;
    for (final Step step : steps) {
      if (limit >= 0 && count++ >= limit) {
        break;
      }
      if (!execute(step)) {
        return this;
      }
      if (untilAct && act.contains(step)) {
        break;
      }
    }
    complete = true;
    return this;
  }

  /** Runs the step; false if the run ends with it. */
  private boolean execute(final Step step) {
    try {
      value(step);
      if (act.contains(step) && actStep == null) {
        methodCalled = true;
        actStep = step;
        actResult = values.get(step);
      }
      return true;
    } catch (final TirException | ReflectiveOperationException | IllegalArgumentException fatal) {
      fatalError = fatal;
      failingStep = step;
      return false;
    } catch (final Thrown thrown) {
      final Class<?> expected = expectedExceptions.get(step);
      if (act.contains(step) && actStep == null) {
        methodCalled = true;
        actStep = step;
        actException = thrown.getCause();
      }
      if (expected != null && expected.isInstance(thrown.getCause())) {
        values.put(step, thrown.getCause());
        return true;
      }
      exception = thrown.getCause();
      failingStep = step;
      return false;
    } catch (final AssertionError failure) {
      if (assertionFailure == null) {
        assertionFailure = failure;
        failingStep = step;
      }
      return true;
    }
  }

  /** The value of the step, computed first if it has not run yet. */
  private Object value(final Step step) throws ReflectiveOperationException {
    if (step == null) {
      return null;
    }
    if (!values.containsKey(step)) {
      try {
        values.put(step, step.accept(this));
      } catch (final Unchecked wrapped) {
        throw wrapped.getCause();
      }
    }
    return values.get(step);
  }

  private Object valueOf(final Step step) {
    try {
      return value(step);
    } catch (final ReflectiveOperationException e) {
      throw new Unchecked(e);
    }
  }

  private Object[] arguments(final ExecutableTerm method, final List<Step> steps) {
    final Class<?>[] parameters = method.getExecutable().getParameterTypes();
    final Object[] values = steps.stream().map(this::valueOf).toArray();
    if (!method.isVarArgs() || (values.length == parameters.length
        && (values[values.length - 1] == null
            || parameters[parameters.length - 1].isInstance(values[values.length - 1])))) {
      return values;
    }
    final int fixed = parameters.length - 1;
    final Object rest = Array.newInstance(parameters[fixed].getComponentType(), values.length - fixed);
    for (int i = fixed; i < values.length; i++) {
      Array.set(rest, i - fixed, values[i]);
    }
    final Object[] packed = Arrays.copyOf(values, parameters.length);
    packed[fixed] = rest;
    return packed;
  }

  private Object call(final InvocationStep step, @Nullable final Step receiver) {
    final ExecutableTerm method = step.method();
    try {
      if (method.isConstructor()) {
        final Constructor<?> constructor = (Constructor<?>) method.getExecutable();
        constructor.setAccessible(true);
        return constructor.newInstance(arguments(method, step.getArguments()));
      }
      final Method reflected = (Method) method.getExecutable();
      reflected.setAccessible(true);
      final Object target = method.isStatic() ? null : valueOf(receiver);
      if (!method.isStatic() && target == null) {
        throw new Thrown(new NullPointerException("Cannot invoke " + reflected + " on null"));
      }
      return reflected.invoke(target, arguments(method, step.getArguments()));
    } catch (final InvocationTargetException thrown) {
      throw new Thrown(thrown.getCause());
    } catch (final ReflectiveOperationException e) {
      throw new Unchecked(e);
    }
  }

  private Field field(final Term owner, final String name) {
    for (Class<?> cls = owner.getJavaClass(); cls != null; cls = cls.getSuperclass()) {
      try {
        final Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (final NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new TirException("No field " + name + " in " + owner);
  }

  private Object read(final Term owner, final String name, @Nullable final Object target) {
    try {
      return field(owner, name).get(target);
    } catch (final IllegalAccessException e) {
      throw new Unchecked(e);
    } catch (final NullPointerException thrown) {
      throw new Thrown(thrown);
    }
  }

  private Object write(final Term owner, final String name, @Nullable final Object target,
      final Object value) {
    try {
      field(owner, name).set(target, value);
      return null;
    } catch (final IllegalAccessException e) {
      throw new Unchecked(e);
    } catch (final NullPointerException thrown) {
      throw new Thrown(thrown);
    }
  }

  @Override
  protected Object visit(final Step step) {
    throw new TirException("Cannot replay " + step);
  }

  @Override
  public Object visitImmediate(final ValueStep step) {
    return step.rawValue();
  }

  @Override
  public Object visitConstructor(final ConstructorStep step) {
    return call(step, null);
  }

  @Override
  public Object visitMethodCall(final MethodCall step) {
    return call(step, step.getReceiver());
  }

  @Override
  public Object visitInstanceInvocation(final InstanceInvocationStep step) {
    return call(step, step.getReceiver());
  }

  @Override
  public Object visitStaticInvocation(final StaticInvocationStep step) {
    return call(step, null);
  }

  @Override
  public Object visitAssertionInvocation(final AssertionInvocationStep step) {
    return call(step, step.getReceiver());
  }

  @Override
  public Object visitCast(final CastStep step) {
    final Object value = valueOf(step.operand());
    final Class<?> target = step.type().boxed().getJavaClass();
    if (value != null && !target.isInstance(value)) {
      throw new Thrown(new ClassCastException(value.getClass().getName() + " cannot be cast to " + target.getName()));
    }
    return value;
  }

  /**
   * The field of the test class holds the object of the context for its type and name; a field
   * the context has no object for cannot be replayed.
   */
  @Override
  public Object visitDeclaredField(final DeclaredFieldStep step) {
    final Object bean = context.resolveBean(new Dependency((JavaType) step.type(), step.fieldName()));
    if (bean == null) {
      return visit(step);
    }
    return bean;
  }

  @Override
  public Object visitFieldRead(final FieldReadStep step) {
    return read(step.getOwnerType(), step.fieldName(), valueOf(step.instance()));
  }

  @Override
  public Object visitFieldWrite(final FieldWriteStep step) {
    return write(step.getOwnerType(), step.fieldName(), valueOf(step.instance()), valueOf(step.value()));
  }

  @Override
  public Object visitStaticFieldRead(final StaticFieldReadStep step) {
    return read(step.getOwnerType(), step.fieldName(), null);
  }

  @Override
  public Object visitStaticFieldWrite(final StaticFieldWriteStep step) {
    return write(step.getOwnerType(), step.fieldName(), null, valueOf(step.value()));
  }

  @Override
  public Object visitReflectiveFieldRead(final ReflectiveFieldReadStep step) {
    return read(step.declaringType(), step.fieldName(), valueOf(step.instance()));
  }

  @Override
  public Object visitReflectiveFieldWrite(final ReflectiveFieldWriteStep step) {
    return write(step.declaringType(), step.fieldName(), valueOf(step.instance()), valueOf(step.value()));
  }

  @Override
  public Object visitNewArray(final NewArrayStep step) {
    return Array.newInstance(step.type().getComponentType().getJavaClass(),
        ((Number) valueOf(step.length())).intValue());
  }

  @Override
  public Object visitArrayLiteral(final ArrayLiteralStep step) {
    final List<Step> elements = step.elements();
    final Object array = Array.newInstance(step.type().getComponentType().getJavaClass(), elements.size());
    for (int i = 0; i < elements.size(); i++) {
      Array.set(array, i, valueOf(elements.get(i)));
    }
    return array;
  }

  @Override
  public Object visitArrayLoad(final ArrayLoadStep step) {
    try {
      return Array.get(valueOf(step.array()), ((Number) valueOf(step.index())).intValue());
    } catch (final NullPointerException | ArrayIndexOutOfBoundsException thrown) {
      throw new Thrown(thrown);
    }
  }

  @Override
  public Object visitArrayStore(final ArrayStoreStep step) {
    try {
      Array.set(valueOf(step.array()), ((Number) valueOf(step.index())).intValue(), valueOf(step.value()));
    } catch (final NullPointerException | ArrayIndexOutOfBoundsException thrown) {
      throw new Thrown(thrown);
    }
    return null;
  }

  @Override
  public Object visitArrayLength(final ArrayLengthStep step) {
    try {
      return Array.getLength(valueOf(step.lengthOf()));
    } catch (final NullPointerException thrown) {
      throw new Thrown(thrown);
    }
  }

  @Override
  public Object visitMock(final CreateMockStep step) {
    try {
      return classLoader.loadClass("org.mockito.Mockito").getMethod("mock", Class.class)
          .invoke(null, step.type().getJavaClass());
    } catch (final InvocationTargetException thrown) {
      throw new Thrown(thrown.getCause());
    } catch (final ReflectiveOperationException e) {
      throw new Unchecked(e);
    }
  }

  @Override
  public Object visitAssertEquals(final EqualsAssertionStep step) {
    return check(step, Objects.deepEquals(valueOf(step.expected()), valueOf(step.actual())));
  }

  @Override
  public Object visitAssertArrayEquals(final ArrayEqualsAssertionStep step) {
    return check(step, Objects.deepEquals(valueOf(step.expected()), valueOf(step.actual())));
  }

  @Override
  public Object visitAssertSame(final SameAssertionStep step) {
    return check(step, valueOf(step.expected()) == valueOf(step.actual()));
  }

  @Override
  public Object visitAssertInstanceOf(final InstanceOfAssertionStep step) {
    return check(step, step.type().boxed().getJavaClass().isInstance(valueOf(step.operand())));
  }

  @Override
  public Object visit(final AssertException step) {
    if (!(values.get(step.getTarget()) instanceof Throwable)) {
      throw new AssertionError("Expected " + step.type() + " to be thrown by " + step.getTarget());
    }
    return null;
  }

  private Object check(final ExpectationStep step, final boolean holds) {
    if (holds == step.isNegated()) {
      throw new AssertionError(step.message() != null ? step.message() : step + " failed");
    }
    return null;
  }

  /** An exception the code under test threw. */
  private static final class Thrown extends RuntimeException {

    Thrown(final Throwable cause) {
      super(cause);
    }
  }

  /** A failure of reflection, taken out of a visit method. */
  private static final class Unchecked extends RuntimeException {

    Unchecked(final ReflectiveOperationException cause) {
      super(cause);
    }

    @Override
    public synchronized ReflectiveOperationException getCause() {
      return (ReflectiveOperationException) super.getCause();
    }
  }

  /** How long a replay of a whole test may run; set by the constructor for whole tests. */
  private Duration timeout;

  /**
   * A replayer of whole tests: each runs in the class loader of its environment, where its steps
   * make the values the provider stands for, within the timeout.
   */
  public TestReplayer(final ValueProvider provider, final Duration timeout) {
    this((ClassLoader) null, java.util.Collections.emptyList());
    this.timeout = timeout;
  }

  /**
   * Replays every step of the test.
   *
   * @throws ReplayException if a step could not run or the run did not end within the timeout
   */
  public void replay(final TestCase test) throws ReplayException {
    final TestReplayer run;
    try {
      run = ReplayRunner.withTimeout(timeout.toMillis(),
          () -> ReplayRunner.replay(test, test.getEnvironment(), test.getStatements(), -1, false));
    } catch (ReplayRunner.TimeoutExceededException e) {
      throw new ReplayException("Replay did not end in " + timeout, String.valueOf(test));
    }
    if (run.getFatalError() != null) {
      throw new ReplayException("Failed to replay the test (at step " + run.getFailingStep() + ")",
          String.valueOf(run.getFatalError()));
    }
  }
}
