/*
 * Runs the defender exit check, with a null receiver and no arguments, before calling System.exit
 * with the status.
 */
package com.zalviren.cover.wrappers.java.lang;

@SuppressWarnings("unused")
public class System {

    public static void exit(int status) {
        com.zalviren.cover.agent.defender.Runtime.checkExit("java.lang.System.exit:(I)V", (java.lang.System)null,
                new Object[0]);
        java.lang.System.exit(status);
    }
}
