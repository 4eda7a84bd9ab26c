package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.runtime.output.hook.WriteEventHook;
import com.zalviren.shaded.cover.ris.runtime.util.DiagnosticLog;
import com.zalviren.shaded.cover.ris.runtime.util.FormatBuffer;
import com.zalviren.shaded.cover.ris.runtime.util.IdentitySet;
import com.zalviren.shaded.cover.ris.runtime.util.ReflectionUtil;
import com.zalviren.shaded.cover.ris.runtime.util.SimpleStack;
import com.zalviren.shaded.cover.ris.runtime.shadow.Invocation;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;

import java.lang.reflect.Array;

/**
 * Invocation recorder: record Invocation and Shadow objects.
 *
 * <p> It offers recordInvocation(...). Invocations are written to an underlying write event
 * hook.
 *
 * <p> Recording synchronizes on the lock object.
 */
public final class InvocationRecorder implements AutoCloseable {
    private final WriteEventHook hook;

    /** Expose statistics. */
    private final Statistics context;

    private final Object lock;

    /**
     * True when assertions are disabled for this class. All state checks guarded by it are then
     * skipped.
     */
    private static boolean checksDisabled = !InvocationRecorder.class.desiredAssertionStatus();

    public InvocationRecorder(WriteEventHook hook, Object lock, Statistics context) {
        this.hook = hook;
        this.lock = lock;
        this.context = context;
    }

    /**
     * Claims an invocation of a target member as act while the member's budget lasts. With max-ipm
     * 5, the first five claimed invocations become act, and the fifth sets exhausted for
     * instrumentable members. Later ones keep whatever selection they already have. The argument
     * must not already be act.
     */
    public static boolean claimInvocation(Invocation invocation) {
        if (!checksDisabled && invocation.isAct())
            throw new AssertionError("Invocation in unexpected state: " + invocation);

        // Select target members while they have remaining calls.
        if (invocation.member.target && invocation.member.remainingCalls > 0) {
            invocation.member.remainingCalls--;
            invocation.setAct();
            if (invocation.member.isInstrumentable && (invocation.member.remainingCalls == 0)) {
                invocation.member.exhausted = true;
            }
            return true;
        }

        // Otherwise keep the current selection.
        return invocation.isSelected();
    }

    /**
     * Record an Invocation: write the Invocation to the underlying hook if not already written,
     * then visit and write the invocations reachable from it.
     *
     * @param invocation the invocation to be visited.
     */
    public final void recordInvocation(Invocation invocation) {
        // State changes and hook writes below are serialised on the lock passed to the
        // constructor.
        synchronized (lock) {
            if (!checksDisabled && !invocation.isSelected())
                throw new AssertionError("Unexpected state: " + invocation);
            if (!checksDisabled && !invocation.isComplete())
                throw new AssertionError("Unexpected state: " + invocation);

            // This must run before the branch below. For a static member it unselects the
            // invocation and marks it as caller, which changes the tests that follow.
            InvocationRecorder.releaseCallers(invocation);

            if (invocation.isAct() || invocation.isArrange()) {
                writeShadows(invocation);
            } else {
                if (!checksDisabled && !invocation.isCaller())
                    throw new AssertionError();
                if (!checksDisabled && (invocation.caller != null))
                    if (!invocation.caller.isCaller()) throw new AssertionError();
                    else if (invocation.caller.isComplete()) throw new AssertionError();

                // Caller, non complete in stack.
                writeInvocation(invocation);
            }
        }
    }

    /**
     * Release the caller invocations of a static invocation.
     *
     * <p> The given act Invocation is unselected, then it and its callers are marked as callers,
     * up to the first one already marked.
     *
     * @param start the Invocation to release the caller Invocations of.
     */
    private static void releaseCallers(Invocation start) {
        // Invocations of non-static members are left untouched.
        if (start.member.isStatic) {
            Invocation caller = start;
            if (!checksDisabled && !caller.isAct())
                throw new AssertionError();
            caller.unselect();
            // The walk stops at the first invocation already marked as caller, so a chain released
            // earlier is not walked again.
            while ((caller != null) && !caller.isCaller()) {
                caller.setCaller();
                caller = caller.caller;
            }
        }
    }

    /**
     * Walk the object graph for shadow objects, and record invocations visited in each shadow.
     *
     * <p> The invocation visited are arrange and act invocations, and the caller of the act
     * invocations.
     *
     * @param start the first invocation to start filtering.
     */
    private void writeShadows(Invocation start) {
        // The seen set is per call, so each recording walks the graph from scratch.
        final ShadowVisitor visitor = new ShadowVisitor();
        visitInvocation(start, visitor);
        Shadow shadowik;
        // dequeue returns null once no shadow is pending, which ends the walk. Shadows enqueued
        // while visiting are handled by this same loop.
        while ((shadowik = visitor.dequeue()) != null) {
            // DUMMY carries no invocations to record.
            if (shadowik == Shadow.DUMMY) {
                continue;
            }

            final Shadow shadow = shadowik;

            if (DiagnosticLog.debugShadows) {
                int selected = 0;
                int total = 0;
                for (Invocation invocation : shadow.invocations()) {
                    total += 1;
                    if (invocation.isWritten()) {
                        selected += 1;
                    }
                }
                final long id = Thread.currentThread().getId();
                final Object[] args = {id, ReflectionUtil.describe(shadow), shadow.size(), total,
                        total - selected};
                if (total > shadow.size()) {
                    DiagnosticLog.log(
                        "runtime: data race bug: shadow object with more Invocations than "
                            + "Shadow.invocationSize declares: %s", shadow);
                }
            }

            // Mark the invocations of the shadow as arrange and visit them.
            for (Invocation invocation : shadow.invocations()) {
                // visited must be read before setArrange, which makes the arrange test true for
                // every invocation.
                final boolean visited = invocation.isArrange() || invocation.isAct();
                invocation.setArrange();

                // Already visited invocations are only visited again when mocking is enabled.
                if (visited && !AgentSettings.MOCKING_ENABLED) continue;

                // With mocking enabled, repeated visits do not duplicate output, because
                // writeInvocation writes each invocation once.
                visitInvocation(invocation, visitor);
            }

            // Consistency check: every invocation must have been visited.
            if (DiagnosticLog.checksEnabled) {
                // This check must run before chop below, which drops these invocations when
                // mocking is disabled.
                for (Invocation invocation : shadow.invocations()) {
                    final boolean check = invocation.isArrange()
                          && (invocation.isWritten() || !invocation.isComplete());
                    if (!check) {
                        DiagnosticLog.log(
                            "online filtering bug: unvisited shadow '%s' with outstanding "
                                + "invocations:", ReflectionUtil.describe(shadow));
                        DiagnosticLog.log("%s", shadow);
                    }
                }
            }

            // Chop the invocations of the shadow when mocking is disabled.
            if (!AgentSettings.MOCKING_ENABLED) shadow.chop();

            // Process the invocations returning the shadow.
            for (Invocation invocation : shadow.invocationsReturning()) {
                // The same rule applies as for the shadow's own invocations.
                final boolean visited = invocation.isArrange() || invocation.isAct();
                invocation.setArrange();

                // Already visited invocations are only visited again when mocking is enabled.
                if (visited && !AgentSettings.MOCKING_ENABLED) continue;

                visitInvocation(invocation, visitor);
            }

            // Consistency check: every invocation must have been visited.
            if (DiagnosticLog.checksEnabled) {
                for (Invocation invocation : shadow.invocationsReturning()) {
                    final boolean check = invocation.isArrange()
                        && (invocation.isWritten() || !invocation.isComplete());
                    if (!check) {
                        DiagnosticLog.log("online filtering bug: "
                            + "unvisited invocation returning shadow '%s': %s",
                            ReflectionUtil.describe(shadow), invocation);
                    }
                }
            }

            // Chop the invocations returning the shadow when mocking is disabled.
            if (!AgentSettings.MOCKING_ENABLED) shadow.chopReturn();
        }
    }

    /**
     * Recursively process an Invocation and caller Invocations for writing.
     *
     * <p> Write the Invocation, visit its arguments, this and return value, then mark and write
     * its caller Invocations.
     */
    private void visitInvocation(Invocation start, ShadowVisitor visitor) {
        // Precondition: start has been marked act or arrange.
        if (!checksDisabled && !start.isAct() && !start.isArrange())
            throw new AssertionError();

        // Arg, return value, this, or thrown exception not set.
        if (!start.isComplete())
            return;

        // Write the start Invocation.
        writeInvocation(start);

        // Visit arguments, this and return value.
        this.visitArguments(start, visitor);

        // Mark and write the caller Invocations.
        Invocation invocation = start;
        // The walk stops at the first caller already marked, so shared caller chains are written
        // once. Because the assignment is in the condition, the continue below still advances to
        // the next caller.
        while (((invocation = invocation.caller) != null) && !invocation.isCaller()) {

            invocation.setCaller();

            // Incomplete invocations are not written.
            if (!invocation.isComplete()) continue;

            writeInvocation(invocation);
        }
    }

    /**
     * Write an Invocation that is being visited to the underlying hook, unless it has already
     * been written.
     *
     * @param invocation the invocation to write.
     */
    private void writeInvocation(Invocation invocation) {
        if (!checksDisabled && !invocation.isSelected()) throw new AssertionError();
        if (!checksDisabled && !invocation.isComplete()) throw new AssertionError();
        if (!checksDisabled && (invocation.member == null)) throw new AssertionError();

        // Logging happens before the written check, so repeated visits also appear in the state
        // log.
        logInvocationState(invocation);

        // Write only once.
        if (invocation.isWritten()) return;

        // setWritten runs only after write returns. If the hook throws, the invocation stays
        // unwritten and a later visit writes it again.
        hook.write(invocation);
        if (invocation.member.isStatic) {
            // Static-final-field snapshots are counted separately, in addition to the
            // saved-invocation count.
            if (invocation.member.descriptor.methodName.equals("staticFinalField")) {
                context.countSavedStaticField();
            }
        }
        invocation.setWritten();

        // Statistics.
        context.countSavedInvocation();
    }

    private static void logInvocationState(Invocation invocation) {
        if (!DiagnosticLog.logState) return;

        final SimpleStack<String> states = new SimpleStack<>();
        if (invocation.isAct()) states.add("act");
        if (invocation.isArrange()) states.add("arrange");
        if (invocation.isCaller()) states.add("caller");
        if (invocation.isWritten()) states.add("already written");
        if (!invocation.isComplete()) states.add("incomplete");
        final String string = String.join(", ", states);
        final long id = Thread.currentThread().getId();
        final Object[] args = {id, invocation.tid, invocation.clock, string};
    }

    /**
     * Visit the arguments, returned object, and object holding the method for an Invocation.
     *
     * @param invocation the Invocation to visit the arguments of.
     * @param visitor    the callback to expose visited objects to.
     */
    private void visitArguments(Invocation invocation, ShadowVisitor visitor) {
        // Same precondition as visitInvocation.
        if (!checksDisabled && !invocation.isAct() && !invocation.isArrange())
            throw new AssertionError();
        if (!checksDisabled && !invocation.isComplete()) throw new AssertionError();

        // Visit and filter arguments.
        for (final Object arg : invocation.arguments) visitObject(arg, visitor);

        // Visits and filter on the object on which a method is being called.
        if (invocation.this_ != null) visitor.enqueue(invocation.this_);

        // Visits and filter the returned object of the method.
        if (AgentSettings.MOCKING_ENABLED) {
            // The return value is walked only with mocking enabled. Otherwise, shadows reachable
            // only through it are not found.
            final Object returnedObj = invocation.getReturn();
            visitObject(returnedObj, visitor);
        }
    }

    /**
     * Filter and visit/recurse into an object.
     *
     * @param object  the object to be visited for shadows.
     * @param visitor the callback to expose visited objects to.
     */
    private void visitObject(Object object, ShadowVisitor visitor) {
        // Skip null and already seen objects.
        if ((object == null) || visitor.isSeen(object))
            return;

        // Shadow, array, or other object.
        final Class<?> clazz = object.getClass();
        // This is an exact class test: only instances of Shadow itself are enqueued here, not
        // subclasses. enqueue marks the shadow seen.
        if (clazz == Shadow.class) {
            visitor.enqueue((Shadow) object);
            return;
        }

        if (clazz.isArray()) {
            // The array is marked seen before recursing, so an array that contains itself does not
            // loop.
            visitor.markSeen(object);

            // Only arrays of references are recursed into.
            if (clazz.getComponentType().isPrimitive()) return;

            // Visit at most the first 128 elements.
            final int length = Integer.min(Array.getLength(object), 128);
            // For example, an Object[1000] has only elements 0 to 127 visited. Later elements are
            // not searched for shadows.
            for (int i = 0; i < length; i++) {
                visitObject(Array.get(object, i), visitor);
            }
            return;
        }

        // Values of these types are not marked seen, so they are tested again on every occurrence.
        switch (clazz.getName()) {
            case "java.lang.Boolean":
            case "java.lang.Byte":
            case "java.lang.Character":
            case "java.lang.Short":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Float":
            case "java.lang.Double":
            case "java.lang.String":
            case "java.lang.Class":
                // Boxed primitives, strings and classes are not visited.
                return;
            default:
                // POJO - visit users object
                visitor.markSeen(object);
                // The object's fields are not walked. Only its shadow is enqueued, and only when
                // that shadow differs from the object.
                final Object useShadowAtRuntime = Runtime.getUseShadowAtRuntime(object);
                if (object != useShadowAtRuntime) {
                    visitor.enqueue((Shadow) useShadowAtRuntime);
                }
        }
    }

    /**
     * Shut off the output hook.
     */
    @Override
    public final void close() {
        this.hook.close();
    }

    /**
     * A Java object graph visitor that builds a sequence of shadow object.
     *
     * <p> It holds a set of seen objects, and a stack of shadow objects.
     */
    public static class ShadowVisitor {
        private final SimpleStack<Shadow> shadows;
        private final IdentitySet<Object> seenObjects;

        private ShadowVisitor() {
            shadows = new SimpleStack<>();
            seenObjects = new IdentitySet<>();
        }

        //
        // Visitor APIs: check for visited object, and enqueue new shadow objects.
        //
        public final boolean isSeen(Object object) {
            return this.seenObjects.contains(object);
        }

        public final boolean markSeen(Object object) {
            return this.seenObjects.add(object);
        }

        /**
         * Duplicates are detected by identity, so a shadow reached along several paths is queued
         * once.
         */
        public final void enqueue(Shadow instance) {
            if (!this.seenObjects.contains(instance)) {
                this.seenObjects.add(instance);
                this.shadows.add(instance);
            }
        }

        public final Shadow dequeue() {
            if (this.shadows.isEmpty()) return null;
            Shadow instance = this.shadows.peek();
            this.shadows.remove();
            return instance;
        }

        /**
         * Format a string using a minimal set of format specifiers: each specifier is replaced
         * by the next argument, flags, width and precision are ignored.
         *
         * @param format the format description.
         * @param args   the arguments as per the format string.
         * @return a new string.
         */
        public static String format(String format, Object... args) {
            // For example, format("id %08x, %b", 255, true) ignores "08" and the radix, and
            // appends 255 and true as FormatBuffer renders them. "%%" yields '%' and a trailing
            // lone '%' is dropped. Fewer arguments than specifiers throws
            // ArrayIndexOutOfBoundsException.
            var buffer = new FormatBuffer();
            final int length = format.length();
            for (int i = 0, arg = 0; i < length; i++) {
                char chr;
                if ((chr = format.charAt(i)) != '%') {
                    buffer.append(chr);
                    continue;
                }
                // Got '%'
                if (++i >= length) break;
                if ((chr = format.charAt(i)) == '%') {
                    buffer.append('%');
                    continue;
                }

                // Ignore everything until the conversion character.
                while (i < length) {
                    // Flag, width and precision characters are skipped until a conversion letter.
                    boolean conversion;
                    switch (chr) {
                        case '%':
                        case 'A':
                        case 'B':
                        case 'C':
                        case 'E':
                        case 'G':
                        case 'H':
                        case 'S':
                        case 'T':
                        case 'X':
                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                        case 'g':
                        case 'h':
                        case 'n':
                        case 'o':
                        case 's':
                        case 't':
                        case 'x':
                            conversion = true;
                            break;
                        default:
                            conversion = false;
                            break;
                    }
                    if (conversion) break;
                    i++;
                    chr = format.charAt(i);
                }
                buffer.append(args[arg++]);
            }
            return buffer.toString();
        }

        /**
         * Check that the given object is not <code>null</code>.
         *
         * @param object the object to check.
         * @throws NullPointerException if the given object is <code>null</code>.
         */
        public static void checkNotNull(Object object) {
            // With checks disabled, a null passes silently.
            if (!DiagnosticLog.checksEnabled)
                return;
            if (object != null) return;
            final var exception = new NullPointerException();
            DiagnosticLog.log("unexpected null pointer:");
            DiagnosticLog.logThrowable(exception);
            throw exception;
        }

        /**
         * Split a string, without using a Pattern.
         *
         * @param input     the string to split.
         * @param separator the character used as a separator.
         * @return a stack of strings split on the given separator.
         */
        public static SimpleStack<String> split(String input, char separator) {
            // "a,b" gives "a" and "b". "a,,b" gives an empty middle entry, and "a," ends with an
            // empty entry. Input without a separator gives one entry, so the result is never
            // empty. A null input throws NullPointerException.
            final SimpleStack<String> stack = new SimpleStack<>();
            int last = -1;
            int index = input.indexOf(separator);
            while (index != -1) {
                stack.add(input.substring(last + 1, index));
                last = index;
                index = input.indexOf(separator, index + 1);
            }
            stack.add(input.substring(last + 1));
            return stack;
        }
    }
}
