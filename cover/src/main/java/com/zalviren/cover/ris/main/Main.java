/*
 * Command-line tool for inspecting a recording. It takes the recording directory from an
 * environment variable or the agent default, builds a TraceManager, then dispatches on the first
 * argument. Each command first prints the recording header, then opens the selected trace and
 * prints members with hit counts, the whole trace, the Spring model, the loadable user methods, or
 * an invocation histogram. Every run that reaches the switch ends with System.exit(0), which stops
 * the JVM even if other threads are still running.
 */
package com.zalviren.cover.ris.main;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.ris.printer.TraceIndex;
import com.zalviren.cover.ris.printer.TraceWriter;
import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.recording.Recording;
import com.zalviren.cover.ris.runtime.recording.RecordingHeader;
import com.zalviren.cover.ris.runtime.recording.TraceManager;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;

import java.lang.reflect.Executable;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Main {

    /**
     * Set once in main before any command runs; printRuntimeInfo also opens the selected trace
     * through it.
     */
    private static TraceManager trace;

    public static void main(String[] args) throws Exception {

        // With no arguments main prints usage and returns without calling System.exit.
        if (args.length == 0) {
            System.out.println("Usage: Main instrument [PATH]...");
            System.out.println("Usage: Main print-method-ids");
            System.out.println("Usage: Main print-trace");
            System.out.println("Usage: Main print-trace-index");
            System.out.println("Usage: Main load-known-methods");
            System.out.println("Usage: Main print-trace-histogram");
            return;
        }

        String recDir = DiffblueEnvironmentVariable.DIFFBLUE_REPLAY_REC_DIR.getValue();

        // A null value from the environment variable falls back to the agent's default recording
        // directory.
        Path recPath = recDir != null ? Paths.get(recDir) : AgentConfig.defaultRecDir;

        trace = new TraceManager(recPath);

        switch (args[0]) {
            case "print-members":
                printRuntimeInfo();
                // A separate Recording from the one printRuntimeInfo opened for the header.
                Recording reader = trace.openSelectedTrace();
                TraceIndex memberMap = new TraceIndex(reader);
                // Prints each member together with its hit count
                for (MethodId memberInfo : memberMap.getInfos()) {
                    int count = memberMap.getCount(memberInfo.uniqueId);
                    System.out.printf(
                        "idx %6d, kind %-6s, static %d, hits %d, class %-80s method %-40s descr %s%n", memberInfo.uniqueId, memberInfo.kind,
                        memberInfo.isStatic ? 1 : 0, count, memberInfo.className, memberInfo.methodName, memberInfo.descriptor);
                }
                // Methods and fields are expected to split the members with no overlap; the assert
                // checks this only when assertions are enabled.
                int methods = memberMap.getMethods().size();
                int fields = memberMap.getFields().size();
                assert methods + fields == memberMap.getInfos().size() : String.format(
                    "Expected methods + fields == memberMap.members().size() but " +
                    "methods = %d and fields = %d and memberMap.members().size() = %d", methods, fields, memberMap.getInfos().size());
                System.out.printf("Total: %d members, %d fields, %d methods%n", methods + fields, fields, methods);
                break;

            case "print-trace":
                printRuntimeInfo();
                Recording traceReader = trace.openSelectedTrace();
                TraceWriter.print(traceReader);
                break;

            case "print-trace-index":
                printRuntimeInfo();
                Recording r = trace.openSelectedTrace();
                SpringModel model = SpringModel.load(r.getDirectory());
                model.dump();
                break;

            case "load-known-methods":
                printRuntimeInfo();
                Recording recording = trace.openSelectedTrace();
                model = SpringModel.load(recording.getDirectory());
                ClassLoader cl = model.getClassLoader();
                // Each user method signature is resolved through the model's class loader; a
                // failure is printed with its stack trace and the loop moves on to the next
                // signature.
                for (MethodIdentifier sig : model.getUserClasses()) {
                    try {
                        Executable m = sig.toExecutable(cl);
                        System.out.printf("method     '%s'\n", sig);
                        System.out.printf("executable '%s'\n", m);
                        System.out.printf("\n");
                    } catch (Exception e) {
                        System.out.printf("Unable to load method: %s\n", e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;

            case "print-trace-histogram":
                printRuntimeInfo();
                Recording histogramTraceReader = trace.openSelectedTrace();
                TraceIndex traceIndex = new TraceIndex(histogramTraceReader);
                // The histogram is handed to openTapeReader, and its summary is printed only after
                // read() returns and try-with-resources has closed the reader.
                InvocationHistogram histogram = new InvocationHistogram(traceIndex);
                try (TapeFileReader records = histogramTraceReader.openTapeReader(histogram)) {
                    records.read();
                }
                histogram.printSummary();
                break;

            default:
                // An unknown command still reaches "Terminating normally" and exit status 0.
                System.out.println("Invalid command: " + args[0]);
        }
        System.out.println("Terminating normally");
        System.exit(0);
    }

    /**
     * Opens the selected trace only to read and print its header; every command then opens its own
     * Recording.
     */
    private static void printRuntimeInfo() throws Exception {
        Recording traceReader = trace.openSelectedTrace();
        RecordingHeader.Header runConfig = traceReader.readHeader();
        System.out.println(runConfig);
    }
}
