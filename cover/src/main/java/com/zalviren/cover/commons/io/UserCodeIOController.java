/*
 * Wraps System.out and System.err in ControlledPrintStream instances as soon as the class loads
 * and INSTANCE is built, so output printed through the standard streams can be switched off and
 * back on together.
 */
package com.zalviren.cover.commons.io;

import com.zalviren.cover.logging.LoggerFactory;

import org.slf4j.Logger;

/**
 * A singleton controller class for user code standard IO.
 */
public class UserCodeIOController {
    public static final UserCodeIOController INSTANCE = new UserCodeIOController();
    private static final Logger logger = LoggerFactory.getLogger(UserCodeIOController.class);
    private ControlledPrintStream stdout;
    private ControlledPrintStream stderr;

    private UserCodeIOController() {
        init();
    }

    private void init() {
        stdout = new ControlledPrintStream(System.out);
        System.setOut(stdout);
        stderr = new ControlledPrintStream(System.err);
        System.setErr(stderr);
    }

    void enableStandardIO() {
        stdout.enableOutput();
        stderr.enableOutput();
    }

    /**
     * Returns whether output was on before the call; only the stdout flag is checked, and both
     * streams change together.
     */
    boolean disableStandardIO() {
        boolean outputEnabled = stdout.isOutputEnabled();
        if (outputEnabled) {
            stdout.disableOutput();
            stderr.disableOutput();
        }
        return outputEnabled;
    }
}
