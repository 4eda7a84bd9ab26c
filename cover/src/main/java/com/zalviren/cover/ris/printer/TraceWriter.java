/*
 * Prints each record of a trace as one text line on standard output, and ends with a summary line.
 * print builds a TraceIndex from the recording and registers a TraceWriter as the tape reader's
 * visitor. For every record, appendPrefix clears the shared line buffer and writes the byte
 * offset, thread, sequence numbers and a kind/flag tag; appendMember then names the member, using
 * the index to resolve the member id. The byte offset and record count come from the fields kept
 * by ProgressReporter.
 */
package com.zalviren.cover.ris.printer;

import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.MethodKind;
import com.zalviren.cover.ris.runtime.exceptions.ClassFileLimitException;
import com.zalviren.cover.ris.runtime.recording.Recording;
import com.zalviren.cover.ris.runtime.trace.tape.ReferenceRecord;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;
import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

/**
 * The {@link TraceWriter} class reads the parsed binaries events and prints the events as text for human consumption.
 */
public class TraceWriter extends ProgressReporter {
    /**
     * Convenience method for printing the content of a trace file.
     */
    @SuppressWarnings("checkstyle:magicnumber")
    public static void print(Recording reader) throws IOException, ClassFileLimitException {
        // Uses the platform default charset; the writer is created with autoFlush, so each println
        // flushes.
        OutputStreamWriter out = new OutputStreamWriter(System.out, Charset.defaultCharset());
        final TraceIndex index = new TraceIndex(reader);
        // The writer is the record visitor, so read drives the print and update callbacks.
        try (TapeFileReader records = reader.openTapeReader(new TraceWriter(out, index, true))) {
            records.read();
        }
    }

    private final PrintWriter out;
    private final StringBuffer line;
    private TraceIndex index;

    private TraceWriter(Writer writer, TraceIndex index, boolean autoFlush) {
        this.out = new PrintWriter(writer, autoFlush);
        this.line = new StringBuffer();
        this.index = index;
    }

    public final void endTape() {
        // Converts bytes to KiB, so 5120 bytes prints as 5.0.
        final float kib = this.bytesRead / 1024f;
        // The final offset is printed as eight hex digits, like the prefix of every record.
        this.out.printf("%08x: *** end of trace: %d records, %.1f KiB%n", this.bytesRead, this.recordCount, kib);
        this.out.flush();

        // This check only runs when assertions are enabled.
        assert this.bytesRead == this.totalBytes : "We should have read the entire file";
    }

    @SuppressWarnings("checkstyle:magicnumber")
    public final void visitRecord(int threadId, long sequence, long callerSequence, int memberIndex, int flags, TapeValue result,
                                      @Nullable ReferenceRecord target, TapeValue[] args) {
        MethodId info = this.index.getInfo(memberIndex);

        this.appendPrefix(threadId, sequence, callerSequence, info, flags);

        // Flag bit 0x80 marks a record whose result is a thrown value; it is then printed after ":
        // throws" instead of before the member.
        final boolean thrown = (flags & 0x80) != 0;
        if (!thrown && info != null) {
            // Methods print their return value first and constructors print the created target, as
            // in "42 = obj.size(...)"; field and class-init records print nothing before the
            // member.
            if (info.kind == MethodKind.METHOD) {
                this.line.append(result);
                this.line.append(" = ");
            } else if (info.kind == MethodKind.CTOR) {
                this.line.append(target);
                this.line.append(" = ");
            }
        }

        this.appendMember(memberIndex, info, target);

        // Arguments are separated by ", ", so two arguments print as "(1, x)" and an empty array
        // prints "()".
        this.line.append('(');
        for (int i = 0; i < args.length; ++i) {
            if (i != 0) {
                this.line.append(", ");
            }
            this.line.append(args[i]);
        }
        this.line.append(')');

        if (thrown) {
            this.line.append(": throws ");
            this.line.append(result);
        }
        this.out.println(this.line.toString());
    }

    public final void visitSimpleRecord(int threadId, long sequence, long callerSequence, int memberIndex, @Nullable ReferenceRecord target,
                                      TapeValue value) {
        MethodId info = this.index.getInfo(memberIndex);

        // Simple records pass flags 0, so both tag columns show '-'.
        this.appendPrefix(threadId, sequence, callerSequence, info, 0);

        this.appendMember(memberIndex, info, target);

        // Prints the member followed by its value, as in "Foo.count = 3".
        this.line.append(" = ");
        this.line.append(value);

        this.out.println(this.line.toString());
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private void appendPrefix(int threadId, long sequence, long callerSequence,
                              @Nullable MethodId info, int flags) {
        this.line.setLength(0);

        char member;
        // An id missing from the index gets '?' as its kind letter.
        if (info == null) {
            member = '?';
        } else {
            switch (info.kind) {
                case CTOR:
                case CLINIT:
                    member = 'c';
                    break;
                case METHOD:
                    member = 'm';
                    break;
                case FIELD:
                    member = 'f';
                    break;
                default:
                    // Any other kind throws even when assertions are disabled.
                    throw new AssertionError("Unhandled case: " + info.kind);
            }

            // Static members use upper case, giving 'M', 'F' or 'C'.
            if (info.isStatic) {
                member = Character.toUpperCase(member);
            }
        }

        // Flag bit 0x20 prints 'A' and bit 0x10 prints 'a'; a clear bit prints '-'.
        final int actTag = (flags & 0x20) != 0 ? 'A' : '-';
        final int arrangeTag = (flags & 0x10) != 0 ? 'a' : '-';

        // For example, offset 0x1a2, thread 3, sequence 42 and caller 57 on an instance method print
        // "000001a2: t3/000000042 000000057 m--  ".
        this.line.append(String.format("%08x: t%d/%09d %09d %c%c%c  ",
                this.bytesRead, threadId, sequence, callerSequence, member, (char) actTag, (char) arrangeTag));
    }

    private void appendMember(int memberIndex, @Nullable MethodId info, @Nullable ReferenceRecord target) {
        if (info == null) {
            // An unknown id prints in hex, so 26 gives "<unknown-member-1a>".
            this.line.append("<unknown-member-");
            this.line.append(Integer.toHexString(memberIndex));
            this.line.append('>');
        } else {
            final String owner;
            final String member;

            switch (info.kind) {
                case CLINIT:
                case METHOD:
                case FIELD:
                    // if static: written as Foo.method() (otherwise identical)
                    if (info.isStatic) {
                        owner = info.className;
                    } else {
                        // Instance members are named by the target's string form; a null target
                        // prints "null".
                        owner = String.valueOf(target);
                    }
                    member = info.methodName;
                    this.line.append(owner);
                    this.line.append('.');
                    this.line.append(member);
                    break;
                case CTOR:
                    // here target is the return value anyway
                    this.line.append(info.className);
                    break;
                default:
                    throw new AssertionError("Unhandled case: " + info.kind);
            }
        }
    }
}
