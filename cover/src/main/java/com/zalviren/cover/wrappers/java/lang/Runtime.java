/*
 * Wrappers for Runtime.exit and Runtime.halt. Each passes the live Runtime instance and the status
 * to the defender's exit check before the real call.
 */
package com.zalviren.cover.wrappers.java.lang;

@SuppressWarnings("unused")
public class Runtime {

    public static void exit(java.lang.Runtime instance, int status) {
        com.zalviren.cover.agent.defender.Runtime.checkExit("java.lang.Runtime.exit:(I)V", instance,
                new Object[]{status});
        instance.exit(status);
    }

    /**
     * Halt goes through the same exit check as exit, so one rule covers both ways of ending the
     * process.
     */
    public static void halt(java.lang.Runtime instance, int status) {
        com.zalviren.cover.agent.defender.Runtime.checkExit("java.lang.Runtime.halt:(I)V", instance,
                new Object[]{status});
        instance.halt(status);
    }
}
