package com.zalviren.shaded.cover.ris.runtime.util;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.util.TextBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Logging function used by the agent at runtime. Output goes to the console
 * or to agent.log under the log root, depending on the runtime configuration.
 */
public final class Log {

    public static final boolean debugEnabled;
    public static final boolean traceEnabled;
    public static final boolean trace2Enabled;
    /** Whether the recorder counts what it writes of each shadow (shown stats). */
    public static final boolean statsEnabled;
    /** Whether the recorder checks that every reached invocation was handled. */
    public static final boolean checksEnabled;

    static {
        // Levels nest: TRACE2 implies TRACE, and TRACE implies DEBUG.
        trace2Enabled = AgentConfig.logLevel ==
                AgentConfig.LogLevel.TRACE2;
        traceEnabled = (
                AgentConfig.logLevel == AgentConfig.LogLevel.TRACE || trace2Enabled
        );

        debugEnabled = (
                AgentConfig.logLevel == AgentConfig.LogLevel.DEBUG || traceEnabled
        );
        statsEnabled = AgentConfig.showStats;
        checksEnabled = traceEnabled;

        // The log root is needed only when debug output goes to a file or classes are dumped.
        final boolean createLogRoot = debugEnabled && !AgentConfig.logStderr;
                if (createLogRoot || AgentConfig.saveClasses) {
            assert AgentConfig.agentPath != null :
                    "Expected non-null log root";
            File dir = Paths.get(AgentConfig.agentPath).toFile();
            // A plain file at the root path is deleted so the directory can be created in its
            // place.
            if (dir.isFile()) {
                dir.delete();
            }
            dir.mkdirs();
            // Files left from an earlier run are deleted. File.delete does not remove a non-empty
            // subdirectory.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }

        // Open the log output
        if (debugEnabled) {
            if (AgentConfig.logStderr) {
                output = System.err;
            } else {
                Path logFile = Paths.get(AgentConfig.agentPath, "agent.log");
                OutputStream fos;
                Exception logE = null;
                try {
                    fos = new FileOutputStream(logFile.toString());
                } catch (FileNotFoundException e) {
                    // If agent.log cannot be opened, output falls back to stderr and the failure
                    // is reported there.
                    fos = System.err;
                    logE = e;
                }
                // Output must be assigned before Log.log below, which writes through it.
                Log.output = fos;
                if (logE != null) {
                    Log.log("Unable to to open log '%s': %s", logFile, logE.toString());
                }
            }
        } else {
            // Output stays null when debug is off. Every public logging method returns before
            // reaching it.
            output = null;
        }
    }

    private Log() {}

    /**
     * This field has no initializer. One here would run after the static block above and overwrite
     * the stream it set.
     */
    private static OutputStream output;

    /**
     * Logging function.
     * @param message message to log (printf format used for trailing arguments)
     * @param args arguments in case of format
     */
    public static void warn(String message, Object ...args){
        if (!debugEnabled){
            return;
        }
        message = "warning: " + message;
        writeLine(message, args);
    }

    /**
     * Throwable logging functions (prints its backtrace).
     * @param throwable The object to be logged
     */
    public static void warnThrowable(Throwable throwable){
        if (!debugEnabled){
            return;
        }
        writeThrowable(throwable);
    }


    /**
     * Logging function.
     * @param message message to log (printf format used for trailing arguments)
     * @param args arguments in case of format
     */
    public static void log(String message, Object ...args){
        if (!debugEnabled){
            return;
        }
        writeLine(message, args);
    }

    /**
     * Logging function for trace detail, written only at the trace levels.
     * @param message message to log (printf format used for trailing arguments)
     * @param args arguments in case of format
     */
    public static void trace(String message, Object ...args){
        if (!traceEnabled){
            return;
        }
        writeLine(message, args);
    }

    /**
     * Throwable logging functions (prints its backtrace).
     * @param throwable The object to be logged
     */
    public static void logThrowable(Throwable throwable){
        if (!debugEnabled){
            return;
        }
        writeThrowable(throwable);
    }

    private static void writeLine(String message, Object ...args){
        TextBuilder builder = new TextBuilder(
                message.length() + 32
        );
        builder.append("Cover: ");
        builder.append(message);
        builder.append('\n');
        // The prefix contains no conversions, so args fill only those in message.
        String s = StringFormat.format(builder.toString(), args);
        writeRaw(s);
    }

    private static void writeThrowable(Throwable throwable){
        TextBuilder builder = new TextBuilder(4096);
        while (true) {
            builder.append("Cover: ");
            builder.append(throwable.getClass().getName());
            builder.append(": ");
            builder.append(throwable.getMessage());
            builder.append('\n');
            for (StackTraceElement call : throwable.getStackTrace()) {
                builder.append("Cover: ");
                builder.append(" at ");
                builder.append(call);
                builder.append('\n');
            }
            String nextThrowableType;
            // triggered by is for exceptions in initializers
            if (throwable instanceof ExceptionInInitializerError) {
                // An initializer error is followed through getException, a plain throwable through
                // getCause. The chain ends at the first null.
                throwable = ((ExceptionInInitializerError) throwable).getException();
                nextThrowableType = "triggered by:";
            } else {
                throwable = throwable.getCause();
                nextThrowableType = "caused by:";
            }
            if (throwable == null) {
                break;
            }
            builder.append("Cover: ");
            builder.append(nextThrowableType);
            builder.append('\n');
        }

        writeRaw(builder.toString());

    }

    private static void writeRaw(String message) {
        // Each char keeps only its low 8 bits. ASCII passes unchanged; text outside Latin-1 does
        // not.
        byte[] chrs =  new byte [message.length()];
        for (int n = 0; n < chrs.length; ++n) {
            chrs[n] = (byte) message.charAt(n);
        }

        try {
            output.write(chrs);
            output.flush();
        } catch (IOException ignored) {}
    }

    public static void dumpClass(String name, byte[] buffer, String fileSuffix){
        if (!AgentConfig.saveClasses) {
            return;
        }
        // A nameless class is named from the signed byte sum and length. For example, bytes {1,
        // -2, 5} give "anon.4.3".
        if (name == null){
            int hash = 0;
            for (byte b : buffer){
                hash += b;
            }
            name = "anon." + hash + "." + buffer.length;
        }
        try {
            Path logFile = Paths.get(AgentConfig.agentPath).resolve(
                    fileSuffix + name.replace('/', '.') + ".class"
            );
            try (FileOutputStream fos = new FileOutputStream(logFile.toFile())){
                fos.write(buffer);
            }
        } catch (IOException e) {
            Log.log("Error: '%s': unable to dump class bytes, ignoring: %s", name, e.getMessage());
        }
    }
}
