/*
 * Builds UseSite objects, each pointing at one replaceable operand slot inside an expression
 * graph: a method argument, one part of an array access, an argument of an array or bean
 * expression, the value of a return or throw action, a field's value, or a chain node's thisValue.
 * Callers read the slot with getOperand and overwrite it with setOperand. The other getters supply
 * context: the enclosing step, the current expression, the owning chain node and the optional
 * action. Every setter writes into the expression it was built from, so a replacement is visible
 * to anything else holding that expression.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.cover.ris.extraction.model.graph.action.ActionOutcome;
import com.zalviren.cover.ris.extraction.model.graph.action.ActionReturn;
import com.zalviren.cover.ris.extraction.model.graph.action.ActionThrow;
import com.zalviren.cover.ris.expression.ArrayAccessExpr;
import com.zalviren.cover.ris.expression.ArrayExpr;
import com.zalviren.cover.ris.expression.BeanExpr;
import com.zalviren.cover.ris.expression.ChainNode;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.InstanceFieldExpr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;

import javax.annotation.Nullable;

/**
 * Factory for {@link UseSite} instances.
 */
public final class StepFactory {
    private StepFactory() {
    }

    /**
     * The slot is the node's thisValue, which the constructor asserts to be non-null; the node
     * itself is returned as step, current and instance.
     */
    public static UseSite instanceStep(final ChainNode<?> instance) {
        return new InstanceStep(instance);
    }

    public static UseSite operandStep(
            final int index,
            final MethodInvocationExpr invocation) {
        return new OperandStep(index, invocation);
    }

    /**
     * Passing true makes getOperand and setOperand work on the array part of the access.
     */
    public static UseSite returnStep(
            final ArrayAccessExpr arrayAccess,
            @Nullable final ActionOutcome action,
            final ChainNode<?> instance) {
        return new ReturnStep(arrayAccess, true, action, instance);
    }

    /**
     * Passing false makes getOperand and setOperand work on the index part of the access, unlike
     * returnStep.
     */
    public static UseSite throwStep(
            final ArrayAccessExpr arrayAccess,
            @Nullable final ActionOutcome action,
            final ChainNode<?> instance) {
        return new ReturnStep(arrayAccess, false, action, instance);
    }

    /**
     * Dispatches on the runtime type of step: an ArrayExpr gives an ArrayOperandStep, and anything
     * else is treated as a BeanExpr. The index selects which entry of step.arguments is the slot.
     */
    public static UseSite invocationStep(
            final int index,
            final Expr step,
            @Nullable final ActionOutcome action,
            final ChainNode<?> instance) {
        if (step instanceof ArrayExpr) {
            final ArrayExpr arrayExpr = (ArrayExpr) step;
            return new ArrayOperandStep(index, arrayExpr, action, instance);
        }

        // This assertion runs only when assertions are enabled; without it, a step of another type
        // fails at the cast below with ClassCastException.
        assert step instanceof BeanExpr : String.format(
                "Expected step of type SpringBeanInitStep but got %s",
                step.getClass().getName());
        final BeanExpr bean = (BeanExpr) step;
        return new SpringBeanStep(index, bean, action, instance);
    }

    public static UseSite mockStep(
            final ActionOutcome action,
            final ChainNode<?> instance) {
        return new MockStep(action, instance);
    }

    public static UseSite fieldStep(final InstanceFieldExpr field) {
        return new FieldStep(field);
    }

    /**
     * Shared base for steps that may carry an action; it holds the step expression, the owning
     * chain node and the derived current expression.
     */
    private abstract static class BaseStep<T extends Expr>
            implements UseSite {
        final T step;
        private ChainNode<?> instance;
        private Expr current;
        @Nullable
        private final ActionOutcome action;

        public BaseStep(
                final T stepArg,
                @Nullable final ActionOutcome actionArg,
                final ChainNode<?> instanceArg) {
            this.step = stepArg;
            // When an action is given, current is the receiver of that action's call; otherwise it
            // is the instance itself. For example, with actionArg null, getCurrent returns
            // instanceArg.
            this.current = actionArg != null ? actionArg.call.receiver : instanceArg;
            this.action = actionArg;
            this.instance = instanceArg;
        }

        @Override
        public final Expr getStep() {
            return this.step;
        }

        @Override
        public final ChainNode<?> getInstance() {
            return this.instance;
        }

        @Override
        public final Expr getCurrent() { return this.current; }

        @Nullable
        @Override
        public final ActionOutcome getAction() {
            return this.action;
        }
    }

    /**
     * Treats entry index of step.arguments as the slot; getOperand and setOperand index that array
     * directly, so a replacement changes the shared expression in place.
     */
    private abstract static class IndexedStep<T extends Expr>
            extends BaseStep<T> {
        private final int index;

        public IndexedStep(
                final int indexArg,
                final T stepArg,
                @Nullable final ActionOutcome actionArg,
                final ChainNode<?> instanceArg) {
            super(stepArg, actionArg, instanceArg);

            // Bounds are checked only with assertions enabled; otherwise a bad index surfaces
            // later as ArrayIndexOutOfBoundsException in getOperand or setOperand. With three
            // arguments, valid indexes are 0 to 2.
            assert indexArg >= 0 : String.format(
                    "Expected index >= 0 but got %d",
                    indexArg);
            assert indexArg < stepArg.arguments.length : String.format(
                    "Expected index < %d but got %d",
                    stepArg.arguments.length,
                    indexArg);
            this.index = indexArg;
        }

        @Override
        public final Expr getOperand() {
            return this.step.arguments[index];
        }

        @Override
        public final void setOperand(final Expr operand) {
            this.step.arguments[index] = operand;
        }

    }

    /**
     * Slot for a chain node's own thisValue; there is no action, so getAction is always null.
     */
    private static final class InstanceStep
            implements UseSite {
        private final ChainNode<?> instance;

        public InstanceStep(final ChainNode<?> instanceArg) {
            assert instanceArg.thisValue != null
                    : "Expected non-null instance.this_";
            this.instance = instanceArg;
        }

        @Override
        public final Expr getOperand() {
            return this.instance.thisValue;
        }

        @Override
        public final Expr getStep() {
            return this.instance;
        }

        @Override
        public final ChainNode<?> getInstance() {
            return this.instance;
        }

        @Override
        public final Expr getCurrent() {
            return this.instance;
        }

        @Nullable
        @Override
        public final ActionOutcome getAction() {
            return null;
        }

        @Override
        public final void setOperand(final Expr next) {
            // Replaces the node's thisValue field while keeping the node itself, so getStep and
            // getInstance still return the same object.
            this.instance.thisValue = next;
        }
    }

    /**
     * returnValue chooses between the two parts of the array access: true means array, false means
     * index.
     */
    private static final class ReturnStep
            extends BaseStep<ArrayAccessExpr> {
        private final boolean returnValue;

        public ReturnStep(
                final ArrayAccessExpr step,
                final boolean returnValueArg,
                @Nullable final ActionOutcome actionArg,
                final ChainNode<?> instanceArg) {
            super(step, actionArg, instanceArg);
            this.returnValue = returnValueArg;
        }

        @Override
        public final Expr getOperand() {
            // The same flag drives both the read and the write, so getOperand always returns what
            // setOperand last stored.
            if (this.returnValue) {
                return this.step.array;
            } else {
                return this.step.index;
            }
        }

        @Override
        public final void setOperand(final Expr value) {
            if (this.returnValue) {
                this.step.array = value;
            } else {
                this.step.index = value;
            }
        }
    }

    /**
     * Adds no behaviour to IndexedStep; the constructor only limits the step it accepts to an
     * ArrayExpr.
     */
    private static final class ArrayOperandStep
            extends IndexedStep<Expr> {

        public ArrayOperandStep(
                final int indexArg,
                final ArrayExpr arrayExpr,
                @Nullable final ActionOutcome action,
                final ChainNode<?> instance) {
            super(indexArg, arrayExpr, action, instance);
        }
    }

    /**
     * Slot for one argument of a method invocation; the invocation serves as step, current and
     * instance, and no action is attached.
     */
    private static final class OperandStep
            implements UseSite {
        private final int index;
        private final MethodInvocationExpr invocation;

        public OperandStep(
               final int indexArg,
               final MethodInvocationExpr invocationArg) {
            // Index bounds are asserted as in IndexedStep; with assertions off, a bad index fails
            // only on access.
            assert indexArg >= 0 : String.format(
                    "Expected index >= 0 but got %d",
                    indexArg);
            assert indexArg < invocationArg.arguments.length : String.format(
                    "Expected index < invocation.operands.length but "
                            + "index = %d and "
                            + "invocation.operands.length = %d",
                    indexArg,
                    invocationArg.arguments.length);
            this.index = indexArg;
            this.invocation = invocationArg;
        }

        @Override
        public final Expr getOperand() {
            return this.invocation.arguments[index];
        }

        @Override
        public final Expr getStep() {
            return invocation;
        }

        @Override
        public final Expr getCurrent() {
            return invocation;
        }

        @Nullable
        @Override
        public final ActionOutcome getAction() {
            return null;
        }

        @Override
        public final void setOperand(final Expr operand) {
            // Writes straight into the invocation's argument array, so the invocation itself is
            // mutated.
            this.invocation.arguments[index] = operand;
        }

        @Override
        public final ChainNode<?> getInstance() {
            return invocation;
        }
    }

    /**
     * Slot for the value carried by an action; the constructor asserts the action is an
     * ActionReturn or an ActionThrow.
     */
    private static final class MockStep
            implements UseSite {
        private final ActionOutcome action;
        private final ChainNode<?> instance;

        public MockStep(
                final ActionOutcome actionArg,
                final ChainNode<?> instanceArg) {
            assert actionArg instanceof ActionReturn
                    || actionArg instanceof ActionThrow
                    : String.format(
                    "Expected mock return or throw action but got %s",
                    actionArg.getClass().getName());
            this.action = actionArg;
            this.instance = instanceArg;
        }

        @Override
        public final Expr getOperand() {
            // The action value is expected to be non-null; with assertions off, a null value is
            // returned to the caller.
            final Expr step = this.action.getValue();
            assert step != null : "Expected non-nul step";
            return step;
        }

        @Override
        public final Expr getStep() {
            // Step and current are both the receiver of the action's call, and no chain node is
            // consulted.
            return this.action.call.receiver;
        }

        @Override
        public final ChainNode<?> getInstance() {
            return this.instance;
        }

        @Override
        public final Expr getCurrent() {
            return this.action.call.receiver;
        }

        @Override
        public final ActionOutcome getAction() {
            return this.action;
        }

        @Override
        public final void setOperand(final Expr stepArg) {
            // A return action takes the value through its field, a throw action through setValue;
            // an action of any other type is left unchanged.
            if (this.action instanceof ActionReturn) {
                ((ActionReturn) this.action).value = stepArg;
            }

            if (this.action instanceof ActionThrow) {
                ((ActionThrow) this.action).setValue(stepArg);
            }
        }
    }

    /**
     * Adds no behaviour to IndexedStep; the constructor only limits the step it accepts to a
     * BeanExpr, whose arguments hold the slot.
     */
    private static final class SpringBeanStep
            extends IndexedStep<Expr> {

        public SpringBeanStep(
                final int indexArg,
                final BeanExpr bean,
                @Nullable final ActionOutcome action,
                final ChainNode<?> instance) {
            super(indexArg, bean, action, instance);
        }
    }

    /**
     * Slot for a field's value; the field expression itself is returned as step, current and
     * instance, and there is no action.
     */
    private static final class FieldStep
            implements UseSite {
        private final InstanceFieldExpr header;

        public FieldStep(final InstanceFieldExpr headerArg) {
            this.header = headerArg;
        }

        @Override
        public final Expr getOperand() {
            return this.header.value;
        }

        @Override
        public final Expr getStep() {
            return this.header;
        }

        @Override
        public final ChainNode<?> getInstance() {
            return this.header;
        }

        @Override
        public final Expr getCurrent() {
            return header;
        }

        @Nullable
        @Override
        public final ActionOutcome getAction() {
            return null;
        }

        @Override
        public final void setOperand(final Expr value) {
            // Overwrites the value on the field expression in place, so other holders of this
            // expression see the new value.
            this.header.value = value;
        }
    }
}
