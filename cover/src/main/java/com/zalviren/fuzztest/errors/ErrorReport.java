/*
 * Collects pairs of method signature and ReportedError, writes them as JSON, reads such JSON back
 * and prints counts grouped by error code. add stores each entry after forcing the signature's
 * string form and the stack traces along the error's cause chain. writeJson and the private
 * fromJson share five string fields under an "entries" array. main reads each JSON file named as
 * an argument with fromJson and prints its summary to standard output.
 */
package com.zalviren.fuzztest.errors;

import com.zalviren.indexer.MethodSignature;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ErrorReport {
    /**
     * Kept in insertion order; getEntries returns a read-only view of this same list, so later add
     * or clear calls show through that view.
     */
    private List<Entry> entries = new ArrayList<>();

    public static final class Entry {
        public final ReportedError error;
        public final MethodSignature signature;

        public Entry(MethodSignature signature, ReportedError error) {
            this.error = error;
            this.signature = signature;
        }
    }

    public final void add(MethodSignature signature, ReportedError error) {
        assert (error != null);

        // The result is discarded; the call only makes the string form get computed when the entry
        // is added.
        signature.asString();
        inspectCauses(error);
        entries.add(new Entry(signature, error));
    }

    public final void clear() {
        entries.clear();
    }

    public final List<Entry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public final void writeJson(Writer out) {
        JsonArray array = new JsonArray();
        for (ErrorReport.Entry report : entries) {
            JsonObject entry = new JsonObject();
            entry.addProperty("signature", report.signature.asString());
            // Each Entry becomes one object whose keys match those fromJson reads back; the
            // error's message field holds the title and details holds the longer text.
            entry.addProperty("code", report.error.code);
            entry.addProperty("message", report.error.message);
            entry.addProperty("details", report.error.details);
            entry.addProperty("hint", report.error.hint);
            array.add(entry);
        }

        JsonObject json = new JsonObject();
        json.add("entries", array);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        gson.toJson(json, out);
        try {
            // An IOException from flushing is wrapped in Gson's unchecked JsonIOException, so
            // writeJson needs no throws clause.
            out.flush();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    private static ErrorReport fromJson(Reader in) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonObject json = gson.fromJson(in, JsonObject.class);

        ErrorReport report = new ErrorReport();
        // Every entry must carry a signature and all four error fields as strings; the original
        // cause is not stored, so a re-read error has no cause.
        JsonArray array = json.getAsJsonArray("entries");
        for (JsonElement entryJson : array) {
            JsonObject entry = entryJson.getAsJsonObject();
            String signature = entry.get("signature").getAsString();
            ReportedError error = new ReportedError(
                entry.get("code").getAsString(),
                entry.get("message").getAsString(),
                entry.get("details").getAsString(),
                entry.get("hint").getAsString());

            report.entries.add(new Entry(MethodSignature.parse(signature), error));
        }
        return report;
    }

    private void inspectCauses(Throwable t) {
        t.getStackTrace(); // Force trace to be calculated.
        Set<Throwable> previous = new HashSet<>();
        previous.add(t);
        // Touches the stack trace of each cause in turn; the visited set ends the walk at the
        // first repeated cause, e.g. for A caused by B caused by A the loop touches B, then A
        // again, and stops.
        for (Throwable e = t.getCause(); e != null; e = e.getCause()) {
            boolean cycle = previous.contains(e);
            previous.add(e);
            e.getStackTrace(); // Force trace to be calculated.
            if (cycle)
                break;
        }
    }

    public final void printSummary(Writer out, int generated) {
        PrintWriter pw = new PrintWriter(out);

        // Groups entries by error code, e.g. three entries with codes X, Y and X give X a group of
        // two and Y a group of one.
        Map<String, List<Entry>> groups = new HashMap<>();
        for (Entry e : entries) {
            groups.putIfAbsent(e.error.code, new ArrayList<Entry>());
            groups.get(e.error.code).add(e);
        }

        Object[] keys = groups.keySet().toArray();
        // Codes are ordered by group size, largest first; the sort is stable, so equal-sized
        // groups keep whatever order the HashMap's key set yields.
        Arrays.sort(keys, (Object a, Object b) -> {
            int sizeA = groups.get(a).size(), sizeB = groups.get(b).size();
            return sizeB - sizeA;
        });

        for (List<Entry> group : groups.values()) {
            // Within a group entries are ordered by details, so the message printed for a code
            // comes from the entry with the smallest details text.
            Collections.sort(group, (e1, e2) -> e1.error.details.compareTo(e2.error.details));
        }

        // The header shows the count passed in; toString passes -1 and main passes 0.
        pw.printf("%6d  Methods to test\n", generated);
        for (Object key : keys) {
            List<Entry> group = groups.get(key);
            assert (group.size() > 0);
            ReportedError anError = group.get(0).error;
            // One line per code, giving the group size right-aligned in six columns, then the code
            // and the chosen entry's message.
            pw.printf("%6d  Error %s: %s\n", group.size(), key, anError.message);
        }
        pw.flush();
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        printSummary(writer, -1);
        return writer.toString();
    }

    // Prints a summary of each JSON report file named on the command line.
    public static void main(String[] args) {
        // With no file arguments only the usage text is printed.
        if (args.length == 0) {
            System.out.println("Usage: java -jar fuzztest.jar c.d.f.e.ErrorReport [FILE...]\n");
            System.out.println("where FILE is one or more report files in JSON format\n");
            return;
        }

        try {
            Writer out = new OutputStreamWriter(System.out);
            out.write("\n");
            for (String path : args) {
                // Each file is opened and closed in turn; an IOException on any file ends the loop
                // and reaches the catch below.
                try (FileReader in = new FileReader(path)) {
                    ErrorReport report = fromJson(in);
                    out.flush();
                    out.write("== begin report ==\n");
                    out.write("File: '" + path + "':\nStatistics:\n");
                    report.printSummary(out, 0);
                    out.write("== end report ==\n\n");
                }
            }
            out.flush();
        } catch (IOException e) {
            // Rethrown unchecked, as main declares no exceptions.
            throw ErrorReport.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static Logger logger = LoggerFactory.getLogger(ErrorReport.class);
}
