/*
 * Executes the steps of a TIR spec in order against an ExecutionEngine, and keeps the value each
 * step produces in a shared ExecutionState so later steps can look up their operands by step. A
 * StatementVisitor dispatches on the step type and writes results back into that state. Setup
 * steps stop the run when they fail and record what they threw. The one act step records its
 * return value or thrown exception and lets the run continue, so later assertion steps can inspect
 * it. Assertion failures either stop the run or, when deferred tracking is on, are collected and
 * skipped. The state is finally turned into an ExecutionResult whose flags tell a clean finish, an
 * act failure and an aborted setup apart.
 */
package com.zalviren.fuzztest.tir;

import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.runtime.exceptions.wrapping.WrappedExceptions;
import com.zalviren.cover.sandboxing.ForbiddenByPolicyException;
import com.zalviren.cover.sandboxing.SafeTimedExecutor;
import com.zalviren.fuzztest.core.FuzzTestException;
import com.zalviren.fuzztest.core.runtime.ConcreteEngine;
import com.zalviren.fuzztest.core.runtime.ExecutionEngine;
import com.zalviren.fuzztest.core.runtime.TracingEngine;
import com.zalviren.fuzztest.reflect.visitor.ArgumentMatcher;
import com.zalviren.fuzztest.reflect.visitor.CallRealMethodAction;
import com.zalviren.fuzztest.core.runtime.mocking.DoNothingAction;
import com.zalviren.fuzztest.reflect.visitor.MockAction;
import com.zalviren.fuzztest.reflect.visitor.ReferenceMatcher;
import com.zalviren.fuzztest.reflect.visitor.ReturnAction;
import com.zalviren.fuzztest.reflect.visitor.ThrowAction;
import com.zalviren.fuzztest.reflect.visitor.ValueMatcher;
import com.zalviren.fuzztest.errors.CallableRunner;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.TirSpec;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.steps.Cast;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.steps.InstanceMethodCall;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.StaticMethodCall;
import com.zalviren.tir.steps.ThisReference;
import com.zalviren.tir.steps.array.ArrayConstructor;
import com.zalviren.tir.steps.array.ArrayLength;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.steps.array.ArrayLoad;
import com.zalviren.tir.steps.array.ArrayStore;
import com.zalviren.tir.steps.assertion.AssertArrayEquals;
import com.zalviren.tir.steps.assertion.AssertEquals;
import com.zalviren.tir.steps.assertion.AssertException;
import com.zalviren.tir.steps.assertion.AssertInstanceOf;
import com.zalviren.tir.steps.assertion.AssertInvoke;
import com.zalviren.tir.steps.assertion.AssertSame;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.base.mocking.ActionSpec;
import com.zalviren.tir.steps.base.mocking.CallRealMethodSpec;
import com.zalviren.tir.steps.base.mocking.DoNothingSpec;
import com.zalviren.tir.steps.base.mocking.MatcherSpec;
import com.zalviren.tir.steps.base.mocking.ReferenceMatcherSpec;
import com.zalviren.tir.steps.base.mocking.ReturnActionSpec;
import com.zalviren.tir.steps.base.mocking.ThrowActionSpec;
import com.zalviren.tir.steps.base.mocking.ValueMatcherSpec;
import com.zalviren.tir.steps.field.FieldGet;
import com.zalviren.tir.steps.field.FieldPut;
import com.zalviren.tir.steps.field.StaticFieldGet;
import com.zalviren.tir.steps.field.StaticFieldPut;
import com.zalviren.tir.steps.mock.MockClass;
import com.zalviren.tir.steps.mock.MockDeferToSystemLoader;
import com.zalviren.tir.steps.mock.MockInstance;
import com.zalviren.tir.steps.mock.MockInstanceMethod;
import com.zalviren.tir.steps.mock.MockStaticMethod;
import com.zalviren.tir.steps.mock.SpyInstance;
import com.zalviren.tir.steps.reflection.ReflectiveConstructor;
import com.zalviren.tir.steps.reflection.ReflectiveFieldGet;
import com.zalviren.tir.steps.reflection.ReflectiveFieldPut;
import com.zalviren.tir.steps.reflection.ReflectiveMock;
import com.zalviren.util.NameConverter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Runs the steps of a TIR spec on an execution engine.
 */
public final class TirExecutor {
    private static final Logger logger = LoggerFactory.getLogger(TirExecutor.class);

    /**
     * Runs the spec through SafeTimedExecutor with the given timeout, with
     * CallableRunner::callOrDefault and a null default. It passes false for coverage enforcement,
     * and the safety policy is applied only while the act step runs.
     */
    public static <T> ExecutionResult<T> executeWithTimeout(TirSpec spec, int max_steps,
        ExecutionEngine<T> execution, boolean use_safety_policy, boolean track_deferred,
        boolean disable_enforcement_temporarily, long timeout)
    {
        // The state is created outside the timed callable, so it can still be read after the
        // callable ends, whatever it returned.
        final ExecutionState<T> state = new ExecutionState<>(spec.getAct(), execution, track_deferred);
        final Object result = SafeTimedExecutor.run(timeout,
            () -> executeStatements(state, spec, max_steps, use_safety_policy, false),
            CallableRunner::callOrDefault, null);
        // Clearing running here makes the returned result report isFinished() as false. Values
        // recorded by steps that already ran are kept.
        if (result == null) {
            // the run produced no result
            state.running = false;
        }
        // The result is rebuilt from the shared state rather than taken from the callable's return
        // value, so the null case and the normal case are reported the same way.
        return state.toResult();
    }

    public static <T> ExecutionResult<T> execute(TirSpec spec, int max_steps,
        ExecutionEngine<T> execution, boolean use_safety_policy, boolean per_test_coverage,
        boolean disable_enforcement_temporarily)
    {
        // This entry has no timeout and always tracks deferred assertions. It installs the safety
        // policy around the act when asked and does not enforce coverage.
        final ExecutionState<T> state = new ExecutionState<>(spec.getAct(), execution, true);
        // enforce_coverage is false on this path too, so the only coverage reset is the
        // unconditional one before the first step.
        return executeStatements(state, spec, max_steps, use_safety_policy, false);
    }

    /**
     * Shared loop for both entry points. The state's engine must be a ConcreteEngine or a
     * TracingEngine, the spec must pass validate(), and max_steps must not exceed the number of
     * steps; a negative value means every step. The loop ends at the last step, at the step limit,
     * or as soon as a step clears state.running, and the result is then built from the state in
     * each case.
     */
    private static <T> ExecutionResult<T> executeStatements(final ExecutionState<T> state,
        final TirSpec spec, int max_steps, boolean use_safety_policy, boolean enforce_coverage)
    {
        assert state.invoker
            instanceof ConcreteEngine || state.invoker instanceof TracingEngine;
        // validate() runs before coverage is reset or a class loader is created, so anything it
        // throws leaves both untouched.
        spec.validate();
        assert max_steps <= spec.getSteps().size();
        // Coverage counters are cleared before any step runs, so blocks counted afterwards come
        // from this run's steps.
        BlockCoverageRuntime.reset();
        // create classloader before steps start executing
        state.classLoader = spec.getTypeLookup().createClassLoader();
        // run each statement until all run or execution stops
        final StatementVisitor<T> visitor = new StatementVisitor<>(state);
        // A negative limit becomes the full step count; for example, -1 on a five-step spec runs
        // all five.
        if (max_steps < 0) {
            max_steps = spec.getSteps().size();
        }
        for (Step step : spec.getSteps()) {
            // Each pass begins with running still true, because the loop breaks as soon as a step
            // clears it.
            assert state.running;
            // The check reads max_steps before decrementing it, so exactly the value given runs. A
            // value of 2 runs two steps and breaks on the third, and 0 runs no step.
            if (max_steps-- <= 0) {
                // terminate run when we hit max steps argument
                break;
            }
            // This is a reference comparison: only the exact step object returned by getAct() gets
            // the act treatment. The visitor methods use the same reference test against
            // state.program.
            if (step == spec.getAct()) {
                // With enforcement on, the counters are cleared again just before the act, so only
                // blocks reached from the act onward remain.
                if (enforce_coverage) {
                    BlockCoverageRuntime.reset();
                }
                // The safety policy covers only the act; setup steps and assertions run without
                // it. Passing null installs no policy.
                ExecutionEngine.install(use_safety_policy ? DefaultSafetyPolicy.INSTANCE : null);
                // targetReached is set before the act is visited, so it is true even if the act
                // step throws out of the visitor.
                state.targetReached = true;
                try {
                    step.accept(visitor);
                } finally {
                    // The finally block removes the policy even when a ForbiddenByPolicyException
                    // propagates out of the act, so nothing after it runs under the policy.
                    ExecutionEngine.install((SafetyPolicy) null);
                }
            } else {
                step.accept(visitor);
            }
            // A step that stops the run ends the loop at once, and later steps, assertions
            // included, are never visited.
            if (!state.running) {
                break;
            }
        }
        // With enforcement on, a run that never reached the act has its coverage cleared, so a
        // setup-only run reports no blocks.
        if (enforce_coverage && !state.targetReached) {
            BlockCoverageRuntime.reset();
        }
        return state.toResult();
    }

    /**
     * Reads an int from an engine value, unwrapping a traced value first.
     */
    private static int intValue(Object value) {
        // The engine may hand back either a plain boxed number or a TracingEngine.TracedValue
        // wrapping one. For example, a TracedValue holding Integer 4 yields 4, and a Long is
        // narrowed by Number.intValue().
        Object number = value;
        if (value instanceof TracingEngine.TracedValue) {
            number = ((TracingEngine.TracedValue) number).value;
        }
        assert number instanceof Number;
        return ((Number) number).intValue();
    }

    /**
     * Mutable record of one run, shared by the entry points and the visitor. values maps each step
     * to the engine value it produced, in insertion order, and a step with no entry reads as null.
     * thrown holds what the act threw, pendingException holds what a setup step threw when it
     * stopped the run, and running goes false once any step stops execution.
     */
    static final class ExecutionState<T> {
        public final ExecutionEngine<T> invoker;
        public final Map<Step, T> values;
        public final ActStep program;
        /**
         * Null when deferred tracking is off. The assertion handlers use that null to choose
         * between stopping the run and collecting the failed step.
         */
        public final Set<Step> deferredStatements;
        /**
         * Assigned by executeStatements before the first step runs; Class.forName calls in setup
         * steps resolve names through it.
         */
        public ClassLoader classLoader;
        public T returnValue;
        public Throwable thrown;
        public Throwable pendingException;
        public boolean running;
        public boolean targetReached;

        public ExecutionState(ActStep program,
            ExecutionEngine<T> invoker,
            boolean track_deferred)
        {
            this.invoker = invoker;
            // The engine receives the converted name of the class that owns the act's method as
            // soon as the state is built.
            this.invoker.logMessage(NameConverter.convert(program.getMethod().getOwner().toClass()));
            this.values = new LinkedHashMap<>();
            this.program = program;
            this.deferredStatements = track_deferred ? new HashSet<>() : null;
            this.running = true;
            this.targetReached = false;
        }

        /**
         * running becomes the result's finished flag and pendingException becomes its abortCause.
         * A null deferred set is passed through, and ExecutionResult replaces it with an empty
         * set.
         */
        public ExecutionResult<T> toResult() {
            return new ExecutionResult<>(values, deferredStatements, returnValue, thrown,
                pendingException, running);
        }
    }

    /**
     * Executes one step per visit call. It reads operand values from state.values and stores the
     * step's own value under the step. Every visit returns null, and the outcome is carried only
     * by the state. Step kinds this visitor does not execute just clear state.running.
     */
    static final class StatementVisitor<T> extends StepVisitor {
        private ExecutionState<T> state;

        StatementVisitor(final ExecutionState<T> state) {
            this.state = state;
        }

        @Override
        public Object visit(ArrayConstructor step) {
            return executeConversion(step);
        }

        @Override
        public Object visit(ArrayLength step) {
            // The value stored for this step is whatever the engine's cloneValue returns for the
            // array step's value.
            state.values.put(step, state.invoker.cloneValue(state.values.get(step.getArray())));
            return null;
        }

        @Override
        public Object visit(ArrayLiteral step) {
            // Elements are looked up in spec order, so the created array keeps that order; an
            // element step with no recorded value contributes null.
            final List<T> elements = step.getElements().stream()
                .map(state.values::get)
                .collect(Collectors.toList());
            state.values.put(
                step,
                state.invoker.newObject(step.getType().toRuntimeClass(), elements)
            );
            return null;
        }

        @Override
        public Object visit(ArrayLoad step) {
            // The index goes through intValue, so an index produced under a TracingEngine is
            // handled like a concrete one.
            final int index = intValue(state.values.get(step.getIndex()));
            state.values.put(
                step,
                state.invoker.getArrayElement(state.values.get(step.getArray()), index)
            );
            return null;
        }

        @Override
        public Object visit(ArrayStore step) {
            return executeArrayStore(step);
        }

        @Override
        public Object visit(AssertArrayEquals step) {
            return executeAssertArrayEquals(step);
        }

        @Override
        public Object visit(AssertEquals step) {
            return executeAssertEquals(step);
        }

        @Override
        public Object visit(AssertException step) {
            // Only an assertion that targets the act step checks the recorded exception. The run
            // stops if the act threw nothing or threw a different class. The test is exact class
            // equality: expecting IllegalArgumentException while NumberFormatException was thrown
            // stops the run, even though it is a subclass.
            if (step.getTarget() == state.program) {
                if (state.thrown == null) {
                    state.running = false;
                    return null;
                }
                if (!state.thrown.getClass().equals(step.getType().toClass())) {
                    // a different exception type was thrown
                    state.running = false;
                    return null;
                }
            }
            // When the checks pass, or the assertion targets some other step, the engine's
            // handleException receives state.thrown.
            state.invoker.handleException(state.thrown);
            return null;
        }

        @Override
        public Object visit(AssertInstanceOf step) {
            return executeAssertInstanceOf(step);
        }

        @Override
        public Object visit(AssertInvoke step) {
            return executeAssertInvoke(step);
        }

        @Override
        public Object visit(AssertSame step) {
            return executeAssertSame(step);
        }

        @Override
        public Object visit(Cast step) {
            // The engine converts the source step's value to the step's target type, and the
            // result becomes this step's value.
            state.values.put(step, state.invoker.castTo(state.values.get(step.getSource()), step.getType()));
            return null;
        }

        @Override
        public Object visit(FieldGet step) {
            return executeFieldGet(step);
        }

        @Override
        public Object visit(FieldPut step) {
            return executeFieldWrite(step);
        }

        @Override
        public Object visit(Literal step) {
            // The cases are checked in order. Enum types come first and use getConstant() rather
            // than getValue(). String values come next, then array literals. Anything else goes to
            // createInstance with the literal's class and value.
            if (step.getType().isEnum()) {
                final Enum literal = (Enum) step.getConstant();
                state.values.put(step, state.invoker.wrapValue(step.getType(), literal));
            } else if (step.getValue() instanceof String) {
                state.values.put(step, state.invoker.stringValue((String) step.getValue()));
            } else if (step.isArray()) {
                state.values.put(step, state.invoker.newArray(step.getType()));
            } else {
                final Class<?> type = step.getType().toClass();
                state.values.put(step, state.invoker.createInstance(type, step.getValue()));
            }
            return null;
        }

        @Override
        public Object visit(InstanceMethodCall step) {
            return executeMethodCall(step);
        }

        @Override
        public Object visit(StaticMethodCall step) {
            return executeStaticMethodCall(step);
        }

        @Override
        public Object visit(ConstructorCall step) {
            return executeConstructorCall(step);
        }

        @Override
        public Object visit(MockInstance step) {
            // The engine's createPrimitive builds the mock value from the step's type alone.
            state.values.put(step, state.invoker.createPrimitive(step.getType()));
            return null;
        }

        @Override
        public Object visit(MockClass step) {
            // This visitor does not execute class mocking. Reaching such a step stops the run with
            // no abort cause, so the result is completed but not finished.
            state.running = false;
            return null;
        }

        @Override
        public Object visit(MockDeferToSystemLoader step) {
            // Handled like MockClass: the run stops here and records no cause.
            state.running = false;
            return null;
        }

        @Override
        public Object visit(MockInstanceMethod step) {
            return executeMockInstanceMethod(step);
        }

        @Override
        public Object visit(MockStaticMethod step) {
            // Handled like MockClass: the run stops here and records no cause.
            state.running = false;
            return null;
        }

        @Override
        public Object visit(ReflectiveConstructor step) {
            return executeReflectiveConstructor(step);
        }

        @Override
        public Object visit(ReflectiveFieldGet step) {
            // Reflective field steps are not executed here either; the run stops without a cause.
            state.running = false;
            return null;
        }

        @Override
        public Object visit(ReflectiveFieldPut step) {
            state.running = false;
            return null;
        }

        @Override
        public Object visit(ReflectiveMock step) {
            // Reflective mocks and spies also stop the run without a cause.
            state.running = false;
            return null;
        }

        @Override
        public Object visit(SpyInstance step) {
            state.running = false;
            return null;
        }

        @Override
        public Object visit(ThisReference step) {
            // Each ThisReference visit asks the engine for a new instance of the step's type.
            final T object = state.invoker.instantiate(step.getType());
            state.values.put(step, object);
            return null;
        }

        @Override
        public Object visit(StaticFieldGet step) {
            return executeFieldReadReflective(step);
        }

        @Override
        public Object visit(StaticFieldPut step) {
            return executeFieldWriteReflective(step);
        }

        private Void executeConversion(ArrayConstructor step) {
            // The length comes from intValue; for example, a length literal of 3 passes 3,
            // together with the step's runtime class, to the engine's getArgument.
            final int size = intValue(state.values.get(step.getLength()));
            try {
                state.values.put(
                    step,
                    state.invoker.getArgument(size, step.getType().toRuntimeClass())
                );
            } catch (InvocationTargetException exception) {
                // An InvocationTargetException here stops the run without recording a cause, so
                // the result is completed but not finished.
                state.running = false;
            }
            return null;
        }

        private Void executeArrayStore(ArrayStore step) {
            // The index is read before the try, so a value that is not a Number is not caught here
            // and propagates out of the visitor.
            final int index = intValue(state.values.get(step.getIndex()));
            try {
                state.invoker.setArrayElement(
                    state.values.get(step.getArray()),
                    index,
                    state.values.get(step.getValue())
                );
            } catch (InvocationTargetException exception) {
                state.running = false;
            }
            return null;

        }

        /**
         * A mismatch from the engine's putField call is signalled by
         * ConcreteEngine.ArrayEqualsFailure. Any other exception is not caught here.
         */
        private Void executeAssertArrayEquals(AssertArrayEquals step) {
            try {
                state.invoker.putField(
                    state.values.get(step.getExpected()),
                    state.values.get(step.getActual()),
                    step.getFirstOption(),
                    step.getSecondOption()
                );
            } catch (ConcreteEngine.ArrayEqualsFailure exception) {
                // Without deferred tracking a mismatch stops the run. With tracking on, the step
                // is added to the set and the run continues; adding the same step twice leaves one
                // entry.
                if (state.deferredStatements == null) {
                    state.running = false;
                } else {
                    state.deferredStatements.add(step);
                }
            }
            return null;
        }

        /**
         * A mismatch from putProperty is signalled by ConcreteEngine.EqualsFailure and is handled
         * with the same stop-or-defer rule as the other assertions.
         */
        private Void executeAssertEquals(AssertEquals step) {
            try {
                state.invoker.putProperty(
                    state.values.get(step.getExpected()),
                    state.values.get(step.getActual()),
                    step.getFirstOption(),
                    step.getSecondOption()
                );
            } catch (ConcreteEngine.EqualsFailure exception) {
                if (state.deferredStatements == null) {
                    state.running = false;
                } else {
                    state.deferredStatements.add(step);
                }
            }
            return null;
        }

        /**
         * A failed type check from assignField is signalled by ConcreteEngine.InstanceOfFailure
         * and follows the same stop-or-defer rule.
         */
        private Void executeAssertInstanceOf(AssertInstanceOf step) {
            try {
                state.invoker.assignField(
                    state.values.get(step.getValue()),
                    step.getType(),
                    step.getFirstOption(),
                    step.getSecondOption()
                );
            } catch (ConcreteEngine.InstanceOfFailure exception) {
                if (state.deferredStatements == null) {
                    state.running = false;
                } else {
                    state.deferredStatements.add(step);
                }
            }
            return null;
        }

        /**
         * Calls the method through invokeVirtual on the receiver's value and stores the result
         * under the step. Any exception stops the run without recording a cause.
         * ForbiddenByPolicyException is caught ahead of the general clause so it can also be
         * rethrown.
         */
        private Void executeAssertInvoke(AssertInvoke step) {
            try {
                final MethodRef methodRef = step.getMethod();
                final T instance = state.values.get(step.getReceiver());
                final List<T> arguments = step.getArguments().stream()
                    .map(state.values::get)
                    .collect(Collectors.toList());
                final T result = state.invoker.invokeVirtual(methodRef, instance, arguments);
                state.values.put(step, result);
            } catch (InvocationTargetException exception) {
                state.running = false;
            } catch (ForbiddenByPolicyException exception) {
                state.running = false;
                // Running is cleared first, then the policy violation is rethrown and escapes
                // executeStatements.
                throw exception;
            } catch (Exception exception) {
                state.running = false;
            }
            return null;
        }

        /**
         * A failed identity check from putEntry is signalled by ConcreteEngine.SameFailure and
         * follows the same stop-or-defer rule.
         */
        private Void executeAssertSame(AssertSame step) {
            try {
                state.invoker.putEntry(
                    state.values.get(step.getExpected()),
                    state.values.get(step.getActual()),
                    step.getFirstOption(),
                    step.getSecondOption()
                );
            } catch (ConcreteEngine.SameFailure exception) {
                if (state.deferredStatements == null) {
                    state.running = false;
                } else {
                    state.deferredStatements.add(step);
                }
            }
            return null;
        }

        private Void executeFieldGet(FieldGet step) {
            try {
                final T target = state.values.get(step.getInstance());
                // resolveField gets the instance value, owning type, field name and field type. A
                // FuzzTestException from it stops the run without a cause.
                final T value = state.invoker.resolveField(target, step.getOwnerType(), step.getFieldName(), step.getType());
                state.values.put(step, value);
            } catch (FuzzTestException exception) {
                state.running = false;
            }
            return null;
        }

        private Void executeFieldWrite(FieldPut step) {
            final String field_name = step.getFieldName();
            try {
                final T target_instance = state.values.get(step.getInstance());
                final Class<?> owner_class = step.getOwnerType().toClass();
                // getDeclaredField only sees fields declared by the owner class itself, so a field
                // inherited from a superclass is not found and the run stops.
                final Field target_field = owner_class.getDeclaredField(field_name);
                final T value = state.values.get(step.getValue());
                state.invoker.setField(target_instance, target_field, value);
            } catch (NoSuchFieldException exception) {
                state.running = false;
            }
            return null;
        }

        private Void executeConstructorCall(ConstructorCall step) {
            // For the act, a throw does not stop the run. The cause of an
            // InvocationTargetException, or any other exception, goes into state.thrown, and
            // running stays true so later assertions can check it. A normal result is also kept as
            // state.returnValue.
            if (step == state.program) {
                try {
                    final MethodRef methodRef = step.getMethod();
                    final List<T> arguments = step.getArguments().stream()
                        .map(state.values::get)
                        .collect(Collectors.toList());
                    final T result = state.invoker.invokeChecked(methodRef, null, arguments, true, false);
                    state.values.put(step, result);
                    state.returnValue = result;
                } catch (InvocationTargetException exception) {
                    state.thrown = exception.getCause();
                } catch (ForbiddenByPolicyException exception) {
                    // A policy violation during the act is rethrown as it is, and the finally
                    // block in executeStatements then removes the policy.
                    throw exception;
                } catch (Exception exception) {
                    state.thrown = exception;
                }
            } else {
                try {
                    final MethodRef methodRef = step.getMethod();
                    final List<T> arguments = step.getArguments().stream()
                        .map(state.values::get)
                        .collect(Collectors.toList());
                    // Constructors outside the act go through invokeStaticMethod with false. Only
                    // InvocationTargetException is caught; its cause becomes pendingException,
                    // which the result reports as abortCause.
                    final T result = state.invoker.invokeStaticMethod(methodRef, arguments, false);
                    state.values.put(step, result);
                } catch (InvocationTargetException exception) {
                    state.pendingException = exception.getCause();
                    state.running = false;
                }
            }
            return null;
        }

        private Void executeMethodCall(InstanceMethodCall step) {
            // The act call follows the same store-and-continue rule as the act constructor, with
            // the receiver's value passed as the instance.
            if (step == state.program) {
                try {
                    final MethodRef methodRef = step.getMethod();
                    final T instance = state.values.get(step.getReceiver());
                    final List<T> arguments = step.getArguments().stream()
                        .map(state.values::get)
                        .collect(Collectors.toList());
                    final T result = state.invoker.invokeChecked(methodRef, instance, arguments, true, false);
                    state.values.put(step, result);
                    state.returnValue = result;
                } catch (InvocationTargetException exception) {
                    state.thrown = exception.getCause();
                    // unwrap once more when the cause is the runtime's wrapper exception
                    if (state.thrown.getClass().getName().equals(WrappedExceptions.wrapperClassName())) {
                        state.thrown = state.thrown.getCause();
                    }
                } catch (ForbiddenByPolicyException exception) {
                    throw exception;
                } catch (Exception exception) {
                    state.thrown = exception;
                }
            } else {
                try {
                    // The owner class must equal the interface itself, so a call owned by
                    // ArrayList or HashMap falls through to the general branches. Only the first
                    // argument is read, plus the second for put.
                    final MethodRef methodRef = step.getMethod();
                    // collection mutators go to the engine directly and record no value
                    if (methodRef.getOwner().toClass().equals(List.class)
                            && methodRef.getName().equals("add")) {
                        state.invoker.bindValues(
                            state.values.get(step.getReceiver()),
                            state.values.get(step.getArguments().get(0))
                        );
                    } else if (methodRef.getOwner().toClass().equals(Set.class)
                            && methodRef.getName().equals("add")) {
                        state.invoker.assignValue(
                            state.values.get(step.getReceiver()),
                            state.values.get(step.getArguments().get(0))
                        );
                    } else if (methodRef.getOwner().toClass().equals(Map.class)
                            && methodRef.getName().equals("put")) {
                        state.invoker.storeElement(
                            state.values.get(step.getReceiver()),
                            state.values.get(step.getArguments().get(0)),
                            state.values.get(step.getArguments().get(1))
                        );
                    } else if (step.getMethod().getDescriptor().endsWith(")V")) {
                        final T instance = state.values.get(step.getReceiver());
                        final List<T> arguments = step.getArguments().stream()
                            .map(state.values::get)
                            .collect(Collectors.toList());
                        state.invoker.callMethod(instance, step.getMethod(), arguments);
                    } else {
                        final T instance = state.values.get(step.getReceiver());
                        final List<T> arguments = step.getArguments().stream()
                            .map(state.values::get)
                            .collect(Collectors.toList());
                        // All other setup calls use invokeChecked with both flags false, and the
                        // returned value is stored under the step.
                        state.values.put(step, state.invoker.invokeChecked(
                            methodRef,
                            instance,
                            arguments,
                            false,
                            false
                        ));
                    }
                } catch (InvocationTargetException exception) {
                    // A setup call that throws stops the run and keeps its cause as
                    // pendingException. Unlike the act path, the wrapper class is not unwrapped
                    // here.
                    state.pendingException = exception.getCause();
                    state.running = false;
                } catch (ForbiddenByPolicyException exception) {
                    state.running = false;
                    throw exception;
                } catch (Exception exception) {
                    // Any other exception becomes the pending cause too; for example, the
                    // IndexOutOfBoundsException from reading a missing first argument in the
                    // collection branches.
                    state.pendingException = exception;
                    state.running = false;
                }
            }
            return null;
        }

        private Void executeStaticMethodCall(StaticMethodCall step) {
            final MethodRef methodRef = step.getMethod();
            // When this is the act, it follows the same store-and-continue rule as the other act
            // paths, with no receiver.
            if (step == state.program) {
                try {
                    final List<T> arguments = step.getArguments().stream()
                        .map(state.values::get)
                        .collect(Collectors.toList());
                    final T result = state.invoker.invokeChecked(methodRef, null, arguments, true, false);
                    state.values.put(step, result);
                    state.returnValue = result;
                } catch (InvocationTargetException exception) {
                    state.thrown = exception.getCause();
                } catch (ForbiddenByPolicyException exception) {
                    throw exception;
                } catch (Exception exception) {
                    state.thrown = exception;
                }
            } else {
                try {
                    final T result;
                    final Class<?> ownerType = methodRef.getOwner().toClass();
                    // The call is answered by the engine's loadClass with state.classLoader rather
                    // than invoked. The first argument step is read directly as a Literal and its
                    // value cast to String. Any other kind of argument step raises
                    // ClassCastException, which the general clause turns into a pending cause and
                    // a stop.
                    if (ownerType.equals(Class.class)
                            && methodRef.getName().equals("forName")) {
                        // Class.forName is resolved through the spec's class loader
                        final String type_name = (String) ((Literal) step.getArguments().get(0)).getValue();
                        result = state.invoker.loadClass(type_name, state.classLoader);
                    } else {
                        final List<T> arguments = step.getArguments().stream()
                            .map(state.values::get)
                            .collect(Collectors.toList());
                        result = state.invoker.invokeChecked(methodRef, null, arguments, false, false);
                    }
                    state.values.put(step, result);
                } catch (InvocationTargetException exception) {
                    state.pendingException = exception.getCause();
                    state.running = false;
                } catch (ForbiddenByPolicyException exception) {
                    state.running = false;
                    throw exception;
                } catch (Exception exception) {
                    state.pendingException = exception;
                    state.running = false;
                }
            }
            return null;
        }

        /**
         * A reference matcher matches against the value its target step produced in this run. A
         * value matcher carries the spec's raw value. Any other MatcherSpec subclass raises
         * IllegalArgumentException.
         */
        private ArgumentMatcher<T> toArgumentMatcher(MatcherSpec construct) {
            if (construct instanceof ReferenceMatcherSpec) {
                return new ReferenceMatcher<>(state.values.get(((ReferenceMatcherSpec) construct).target));
            } else if (construct instanceof ValueMatcherSpec) {
                return new ValueMatcher<>(((ValueMatcherSpec) construct).value);
            } else {
                throw new IllegalArgumentException("TIR executor: unknown mocking argument matcher type.");
            }
        }

        /**
         * Return and throw actions take their payload from values already produced by earlier
         * steps, so those steps must have run first. Call-real-method and do-nothing actions need
         * no payload.
         */
        private MockAction<T> toMockAction(ActionSpec construct) {
            if (construct instanceof ReturnActionSpec) {
                return new ReturnAction<>(state.values.get(((ReturnActionSpec) construct).value));
            } else if (construct instanceof ThrowActionSpec) {
                return new ThrowAction<>(state.values.get(((ThrowActionSpec) construct).exception));
            } else if (construct instanceof CallRealMethodSpec) {
                return new CallRealMethodAction<>();
            } else if (construct instanceof DoNothingSpec) {
                return new DoNothingAction<>();
            } else {
                throw new IllegalArgumentException("TIR executor: unknown mock action type.");
            }
        }

        private Void executeMockInstanceMethod(MockInstanceMethod step) {
            // Matchers and actions are built before the try, so an unknown matcher or action type
            // throws IllegalArgumentException out of the visitor instead of stopping the run.
            final List<ArgumentMatcher<T>> matchers = step.getMatchers().stream()
                .map(this::toArgumentMatcher)
                .collect(Collectors.toList());
            final List<MockAction<T>> actions = step.getActions().stream()
                .map(this::toMockAction)
                .collect(Collectors.toList());
            try {
                // The engine records the method, the mock step's value, the matchers and the
                // actions. Reflection failures while doing so stop the run without a cause.
                state.invoker.recordInvocation(
                    step.getMethod(), state.values.get(step.getMock()), matchers, actions
                );
            } catch (IllegalAccessException
                    | InstantiationException
                    | InvocationTargetException exception) {
                state.running = false;
            }
            return null;
        }

        private Void executeReflectiveConstructor(ReflectiveConstructor step) {
            // Handled like executeConstructorCall, except that both engine calls pass true as
            // their last flag.
            if (step == state.program) {
                try {
                    final MethodRef methodRef = step.getMethod();
                    final List<T> arguments = step.getArguments().stream()
                        .map(state.values::get)
                        .collect(Collectors.toList());
                    final T result = state.invoker.invokeChecked(methodRef, null, arguments, true, true);
                    state.values.put(step, result);
                    state.returnValue = result;
                } catch (InvocationTargetException exception) {
                    state.thrown = exception.getCause();
                } catch (ForbiddenByPolicyException exception) {
                    throw exception;
                } catch (Exception exception) {
                    state.thrown = exception;
                }
            } else {
                try {
                    final MethodRef methodRef = step.getMethod();
                    final List<T> arguments = step.getArguments().stream()
                        .map(state.values::get)
                        .collect(Collectors.toList());
                    final T result = state.invoker.invokeStaticMethod(methodRef, arguments, true);
                    state.values.put(step, result);
                } catch (InvocationTargetException exception) {
                    state.pendingException = exception.getCause();
                    state.running = false;
                }
            }
            return null;
        }

        /**
         * Looks up the field among those declared by the owner class and asks the engine for its
         * static value. A missing field stops the run without a cause.
         */
        private Void executeFieldReadReflective(StaticFieldGet step) {
            final String field_name = step.getFieldName();
            try {
                final Class<?> owner_class = step.getOwner().toClass();
                final Field target_field = owner_class.getDeclaredField(field_name);
                final T value = state.invoker.getStaticField(step.getOwner(), target_field);
                state.values.put(step, value);
            } catch (NoSuchFieldException exception) {
                state.running = false;
            }
            return null;
        }

        /**
         * Writes the value step's value into the owner's declared static field through the engine.
         * A missing field stops the run without a cause.
         */
        private Void executeFieldWriteReflective(StaticFieldPut step) {
            final String field_name = step.getFieldName();
            try {
                final Class<?> owner_class = step.getOwner().toClass();
                final Field target_field = owner_class.getDeclaredField(field_name);
                final T value = state.values.get(step.getValue());
                state.invoker.setStaticField(step.getOwner(), target_field, value);
            } catch (NoSuchFieldException exception) {
                state.running = false;
            }
            return null;
        }
    }

    /**
     * Immutable summary of a run. A run is completed when no setup step aborted it. A completed
     * run is normal if the act threw nothing and has a failure otherwise. isFinished tracks
     * whether any step stopped the run, so a run halted by a failed assertion is completed but not
     * finished.
     */
    public static final class ExecutionResult<T> {
        /**
         * Mapping from each executed step to the value it produced, which could be null.
         */
        public final Map<Step, T> values;
        /**
         * Assertion steps that failed and were set aside instead of stopping the run.
         */
        public final Set<Step> deferredStatements;
        /**
         * The value returned by the act step; could be null.
         */
        public final T returnValue;
        /**
         * What the act step threw; null if it did not throw.
         */
        public final Throwable failure;
        /**
         * What a setup step threw when it stopped the run; null if there was none.
         */
        public final Throwable abortCause;
        /**
         * Whether the run went through without being stopped.
         */
        private final boolean finished;

        public ExecutionResult(final Map<Step, T> values,
            final Set<Step> deferredStatements,
            final T returnValue,
            final Throwable failure,
            final Throwable abortCause,
            final boolean finished) {
            this.values = values;
            // A null set, which is what the state holds when deferred tracking is off, is replaced
            // with an empty set so callers can iterate without a null check.
            this.deferredStatements =
                deferredStatements == null ? Collections.emptySet() : deferredStatements;
            this.returnValue = returnValue;
            this.failure = failure;
            this.abortCause = abortCause;
            this.finished = finished;

            // isCompleted is defined as the absence of an abort cause, so a completed run is
            // exactly one of normal or failed. The executor only sets pendingException while also
            // clearing running, so a finished run never carries an abort cause.
            assert hasAbortCause() != isCompleted();
            assert isCompleted() == (isNormal() || hasFailure());
            assert !isCompleted() || (isNormal() != hasFailure());
            // a finished run has no abort cause and is completed
            assert !finished || !hasAbortCause();
            assert !finished || isCompleted();
        }

        private boolean hasAbortCause() {
            return abortCause != null;
        }

        public final boolean isCompleted() {
            return !hasAbortCause();
        }

        /**
         * True only when no setup step aborted the run and the act threw nothing; the act's
         * returnValue may still be null.
         */
        public final boolean isNormal() {
            return isCompleted() && failure == null;
        }

        /**
         * True when the run completed but the act threw; the exception is in failure.
         */
        public final boolean hasFailure() {
            return isCompleted() && failure != null;
        }

        /**
         * @return {@code true} if the run was not stopped.
         */
        public final boolean isFinished() {
            return finished;
        }
    }
}
