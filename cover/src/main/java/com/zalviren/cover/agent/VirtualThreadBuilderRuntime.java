package com.zalviren.cover.agent;

/** Records whether a call was found in the instrumented code under test. */
public class VirtualThreadBuilderRuntime {
    /**
     * Plain static flag. callFound sets it, and only reset clears it.
     */
    private static boolean callFound;

    /**
     * Ensure that the {@link VirtualThreadBuilderRuntime} class is always loaded irrespective
     * of if we have instrumented code.
     */
    public static void ensureLoaded() { }

    public static void callFound() {
        callFound = true;
    }

    public static void reset() {
        callFound = false;
    }

    public static boolean wasCallFound() {
        return callFound;
    }
}
