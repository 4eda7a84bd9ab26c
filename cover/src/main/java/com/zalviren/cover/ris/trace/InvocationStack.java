package com.zalviren.cover.ris.trace;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.runtime.util.StringFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Helper class used to record the nested invocations of each thread during the
 * loading of the trace.
 */
final class InvocationStack {
    /**
     * The logger is not used in this class; the warning text below is only formatted.
     */
    private static final Logger logger = LoggerFactory.getLogger(InvocationStack.class);

    /**
     * Currently active invocations for each thread, as a stack of invocation
     * records.
     */
    private final Map<Integer, List<InvocationRecord>> invocationStacks = new LinkedHashMap<>();

    /**
     * Number of warnings about a caller missing from the stack that may still be
     * formatted.
     */
    private int warningBudget = 25;

    public InvocationStack() {}

    /**
     * Register an invocation or a field write made from a thread.
     *
     * <p>
     * The invocations on the thread's stack that are not the caller are ended and
     * removed from the stack. If the caller is not found in the stack, the
     * invocation becomes a top-level one.
     *
     * <p>
     * This instance method updates the fields of the argument, and returns a list
     * of the previous invocations, i.e., the invocations that have "just ended"
     * according to this invocation's {@code start}.
     */
    @SuppressWarnings({"checkstyle:declarationorder", "checkstyle:executablestatementcount"})
    public final List<InvocationRecord> record(Event call, long callerSequence) {
        // the thread ID doubles as the initial capacity of a new stack
        final List<InvocationRecord> stack = this.invocationStacks.computeIfAbsent(call.threadId, ArrayList::new);
        // Assigned once, after the sanity checks have passed.
        final List<InvocationRecord> endedInvocations;

        // 0- sanity checks
        if (callerSequence > call.sequence) {
            // An equal caller sequence is allowed. It marks a call recorded without a caller,
            // which the loop below then treats as top-level without a warning.
            throw new IllegalStateException(String.format("Wrong caller information: "
                            + "the caller of invocation t%d/%09d is t%d/%09d, i.e., an invocation with a higher clock",
                    call.threadId, call.sequence, call.threadId, callerSequence));
        }
        // Start 0 is trace index 0, so it is only valid while this thread's stack is still empty.
        if (!stack.isEmpty() && call.start == 0) {
            final int tid = call.threadId;
            throw new IllegalStateException(String.format("Uninitialized invocation: "
                            + "invocation t%d/%09d seems to be the first one recorded for thread %d (trace index 0), but the stack of "
                            + "thread %d is not empty",
                    tid, call.sequence, tid, tid));
        }

        // 1- update last invocation "end" time, and remember as "ended invocations"
        endedInvocations = new ArrayList<>();
        InvocationRecord previous;
        // Pops from the top until the caller is on top or the stack is empty. Every popped record
        // is ended and returned to the caller of this method.
        while (true) {
            // 1.1- decide what to do when we didn't find the caller
            if (stack.isEmpty()) {
                // Equal sequences mean the call has no caller, so only a caller that cannot be
                // found spends the warning budget.
                if (call.sequence != callerSequence) {
                    // The decrement comes before the check, so a budget of 25 formats at most 24
                    // warnings.
                    this.warningBudget--;
                    if (this.warningBudget > 0) {
                        StringFormat.format("Warning: method invocation t%d/%09d was made from t%d/%09d, but the later invocation "
                                        + "is not in the stack. Making t%d/%09d a top-level invocation, this  might be problematic.",
                                new Object[]{call.threadId, call.sequence, call.threadId, callerSequence, call.threadId,
                                        call.sequence});
                    }
                }

                // Depth -1 marks a top-level call; the size-1 case of the assertion after the push
                // relies on it.
                call.depth = -1;
                break;
            }

            previous = peek(stack);
            if (previous.sequence == callerSequence) {
                // Depth stores the caller's start index, not a nesting level.
                call.depth = previous.start;
                break;
            }

            // This is not the caller. End the invocation and check the next one.
            assert call.start > 0 : String.format("Expected invocation.index >= 1 but got %d", call.start);
            // Ends one index before the new call starts. For example, call.start 10 gives
            // previous.end 9.
            previous.end = call.start - 1;
            endedInvocations.add(previous);
            assert !stack.isEmpty() : "Expected non-empty stack";
            assert peek(stack).end >= peek(stack).start
                    : String.format("Expected peek(stack).indexLastCallee >= peek(stack).index"
                    + " but peek(stack).indexLastCallee = %d and peek(stack).index = %d", peek(stack).end, peek(stack).start);
            // The record is removed only after its end is set and it has been added to the ended
            // list.
            stack.remove(stack.size() - 1);
        }

        // 2- assuming assertions of step 1.1 hold, update the new invocation to make
        // it ready for future invocations
        if (call instanceof FieldAssignment) {
            // Each field change is a leaf in the invocation tree
            // -> record it now as ended.
            call.end = call.start;
        } else {
            // Only invocation records are pushed; field assignments never stay on the stack.
            assert call instanceof InvocationRecord : String.format(
                    "Expected invocation of type AbstractInvocation but got %s", call.getClass().getName());
            final InvocationRecord invocation = (InvocationRecord) call;
            stack.add(invocation);
            assert stack.size() == 1 && invocation.depth == -1
                    || stack.size() >= 2 && invocation.depth == stack.get(stack.size() - 2).start
                    : String.format("Unexpected values: stack.size = %d and invocation.indexCaller = %d",
                    stack.size(), invocation.depth);
        }
        // Empty when the caller was already on top of the stack.
        return endedInvocations;
    }

    /**
     * Retrieve the last remaining invocations, i.e., when the end of the trace is
     * reached.
     */
    public final List<InvocationRecord> drainInvocations() {
        final List<InvocationRecord> endedInvocations = new ArrayList<>();
        for (final Map.Entry<Integer, List<InvocationRecord>> stackEntry : this.invocationStacks.entrySet()) {
            final List<InvocationRecord> stack = stackEntry.getValue();
            if (!stack.isEmpty()) {
                // Every record still open ends at the start of the top one. For example, starts 3,
                // 7 and 12 all get end 12.
                final InvocationRecord last = peek(stack);
                for (final InvocationRecord invocation : stack) {
                    invocation.end = last.start;
                }
                // every invocation still on the stack ends where the top one starts
                endedInvocations.addAll(stack);
            }
        }
        return endedInvocations;
    }

    /**
     * Returns the top of the given stack.
     */
    private static InvocationRecord peek(List<InvocationRecord> stack) {
        // With assertions disabled, an empty stack instead fails in get(-1) with
        // IndexOutOfBoundsException.
        assert !stack.isEmpty() : "Expected non-empty stack";
        return stack.get(stack.size() - 1);
    }

}
