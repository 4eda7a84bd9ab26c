package com.zalviren.cover.agent;

import javax.annotation.Nullable;

/**
 * This class is meant to be injected into the classpath of the code under test.
 * Artificial calls of its methods will be injected by the agent into instrumented code under test.
 */
@SuppressWarnings("unused") // suppress unused warnings, as these methods are not used in this code, but is instrumented to code under test and used from there
public class ValueTrackingRuntime {

    /**
     * Interface for tracking values of arguments and return value within a method.
     */
    public interface ValueTracker {
        /**
         * Implementations only need the Object overloads; each primitive overload boxes its value
         * and delegates.
         */
        void recordArgument(int argIndex, Object val);
        default void recordArgument(int argIndex, boolean val) { recordArgument(argIndex, Boolean.valueOf(val));}
        default void recordArgument(int argIndex, byte val) { recordArgument(argIndex, Byte.valueOf(val));}
        default void recordArgument(int argIndex, char val) { recordArgument(argIndex, Character.valueOf(val));}
        default void recordArgument(int argIndex, short val) { recordArgument(argIndex, Short.valueOf(val));}
        default void recordArgument(int argIndex, int val) { recordArgument(argIndex, Integer.valueOf(val));}
        default void recordArgument(int argIndex, long val) { recordArgument(argIndex, Long.valueOf(val));}
        default void recordArgument(int argIndex, float val) { recordArgument(argIndex, Float.valueOf(val));}
        default void recordArgument(int argIndex, double val) { recordArgument(argIndex, Double.valueOf(val));}

        void recordReturnValue(Object val);
        default void recordReturnValue(boolean val) { recordReturnValue(Boolean.valueOf(val));}
        default void recordReturnValue(byte val) { recordReturnValue(Byte.valueOf(val));}
        default void recordReturnValue(char val) { recordReturnValue(Character.valueOf(val));}
        default void recordReturnValue(short val) { recordReturnValue(Short.valueOf(val));}
        default void recordReturnValue(int val) { recordReturnValue(Integer.valueOf(val));}
        default void recordReturnValue(long val) { recordReturnValue(Long.valueOf(val));}
        default void recordReturnValue(float val) { recordReturnValue(Float.valueOf(val));}
        default void recordReturnValue(double val) { recordReturnValue(Double.valueOf(val));}
    }

    public interface ValueTrackerFactory {
        /**
         * Creates a new ValueTracker instance for the Nth call of the tracked method, if needed.
         * Returns {@code null}, if value tracking isn't needed for the Nth call.
         */
        @Nullable
        ValueTracker make(int nthCall);
    }

    /**
     * Returns null for every call, so by default no method execution is tracked.
     */
    enum NoOpValueTrackerFactory implements ValueTrackerFactory {
        INSTANCE;

        @Nullable
        @Override
        public final ValueTracker make(int nthCall) {
            return null;
        }
    }

    /**
     * Injected code calls getValueTracker on every tracked method entry, so the factory installed
     * here decides tracking for each nth call.
     */
    private static ValueTrackerFactory valueTrackerFactory = NoOpValueTrackerFactory.INSTANCE;

    public static void setValueTrackerFactory(ValueTrackerFactory valueTrackerFactory) {
        ValueTrackingRuntime.valueTrackerFactory = valueTrackerFactory;
    }

    /**
     * Shared stateless tracker that drops every value.
     */
    private static class NoOpValueTracker implements ValueTracker {

        public static final NoOpValueTracker INSTANCE = new NoOpValueTracker();

        @Override
        public void recordArgument(int argIndex, Object val) { }

        @Override
        public void recordReturnValue(Object val) { }
    }

    /**
     * Injected call on method enter to retrieve value tracker for current method execution.
     */
    public static ValueTracker getValueTracker(int nthCall) {
        ValueTracker valueTracker = valueTrackerFactory.make(nthCall);
        // Maps a null from the factory to the no-op tracker, so injected code never receives null.
        return valueTracker != null ? valueTracker : NoOpValueTracker.INSTANCE;
    }

    public static void resetValueTrackerFactory() {
        valueTrackerFactory = NoOpValueTrackerFactory.INSTANCE;
    }
}
