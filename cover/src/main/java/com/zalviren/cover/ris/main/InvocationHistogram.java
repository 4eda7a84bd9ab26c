/*
 * Gathers statistics over one pass of a trace tape and prints them as tables. beginTape resets
 * every counter and gives each member from the TraceIndex a zero count, sorting members into
 * fields or methods by kind. beginRecord measures the byte gap between successive record starts.
 * visitRecord and visitSimpleRecord raise a method or field count and tally each value they carry
 * by its kind. printSummary reads what was gathered since the last beginTape and prints
 * record-size percentiles, value-kind counts, and the fields and methods hit at least once, each
 * table ordered by descending count.
 */
package com.zalviren.cover.ris.main;

import com.zalviren.cover.commons.reflect.FieldIdentifier;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.ris.printer.ProgressReporter;
import com.zalviren.cover.ris.printer.TraceIndex;
import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.trace.tape.ArrayRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ClassRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ReferenceRecord;
import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;
import com.zalviren.cover.ris.runtime.trace.tape.ValueRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class InvocationHistogram extends ProgressReporter {
    private final TraceIndex traceIndex;
    /**
     * Keyed by member index and pre-seeded with 0 for every indexed method in beginTape.
     */
    private final Map<Integer, Integer> methodCounts;
    /**
     * Keyed by member index like methodCounts, counting puts per field; beginTape seeds it with 0
     * for every member whose kind is a field.
     */
    private final Map<Integer, Integer> fieldCounts;
    /**
     * Counts non-null ValueRecord payloads by runtime class; recordValue creates entries on
     * demand, so keys appear in first-seen order.
     */
    private final Map<Class<?>, Integer> typeCounts;
    private int arrayCount;
    private int classCount;
    private int nullCount;
    private int oidCount;

    /**
     * One byte gap per record after the first, appended by beginRecord; printSummary sorts this
     * list in place.
     */
    private List<Integer> recordSizes;
    /**
     * Holds the bytesRead offset of the previous update; -1 means no record has been seen yet.
     */
    private long lastRecordOffset;


    /**
     * LinkedHashMap keeps insertion order, which decides the printed order of rows whose counts
     * are equal.
     */
    public InvocationHistogram(TraceIndex traceIndex) {
        this.traceIndex = traceIndex;
        this.methodCounts = new LinkedHashMap<>();
        this.fieldCounts = new LinkedHashMap<>();
        this.typeCounts = new LinkedHashMap<>();
        this.recordSizes = new ArrayList<>();
    }

    @Override
    public final void beginTape(long totalBytes) {
        super.beginTape(totalBytes);
        methodCounts.clear();
        fieldCounts.clear();
        typeCounts.clear();
        recordSizes.clear();
        // Members are seeded in TraceIndex order, and that order carries through to printSummary's
        // listing.
        for (MethodId memberInfo : traceIndex.getInfos()) {
            MethodId member = memberInfo;
            if (member.kind.isField()) {
                fieldCounts.put(member.uniqueId, 0);
            } else {
                methodCounts.put(member.uniqueId, 0);
            }
        }
        arrayCount = 0;
        classCount = 0;
        nullCount = 0;
        oidCount = 0;
        lastRecordOffset = -1;
    }

    public final void printSummary() {
        // The size table is left out when no gap was recorded, which includes a tape with only one
        // record, since the first record adds no size.
        if (!recordSizes.isEmpty()) {
            Collections.sort(recordSizes);
            int size = recordSizes.size();
            LinkedHashMap<String, Integer> recordSizeBreakdown = new LinkedHashMap<>();
            recordSizeBreakdown.put("min", recordSizes.get(0));
            recordSizeBreakdown.put("max", recordSizes.get(size - 1));
            // Each percentile is the element at floor(size * p) of the sorted list, and p < 1
            // keeps the index below size; with 20 sizes the 10th percentile is index 2, and the
            // 99.99th is (int) 19.998 = 19, the maximum.
            recordSizeBreakdown.put("10th-percentile", recordSizes.get((int) (size * 0.1)));
            recordSizeBreakdown.put("50th-percentile (median)", recordSizes.get((int) (size * 0.5)));
            recordSizeBreakdown.put("80th-percentile", recordSizes.get((int) (size * 0.8)));
            recordSizeBreakdown.put("90th-percentile", recordSizes.get((int) (size * 0.9)));
            recordSizeBreakdown.put("95th-percentile", recordSizes.get((int) (size * 0.95)));
            recordSizeBreakdown.put("99th-percentile", recordSizes.get((int) (size * 0.99)));
            recordSizeBreakdown.put("99.9th-percentile", recordSizes.get((int) (size * 0.999)));
            recordSizeBreakdown.put("99.99th-percentile", recordSizes.get((int) (size * 0.9999)));
            // Summing into a long keeps many int sizes from overflowing; the average is truncated
            // integer division, e.g. sizes 3, 4, 4 give 11 / 3 = 3.
            long sum = 0;
            for (int s : recordSizes) {
                sum += s;
            }
            recordSizeBreakdown.put("average", (int) (sum / recordSizes.size()));

            System.out.println("=========== ====================================");
            System.out.println("Record size Percentile or other");
            System.out.println("=========== ====================================");
            printTable(recordSizeBreakdown);
            System.out.println("=========== ====================================");
            System.out.println();

        }

        // Keys mix Class objects and strings; printTable prints each with %s, so classes appear
        // through Class.toString, e.g. "class java.lang.Integer".
        LinkedHashMap<Object, Integer> typeSummary = new LinkedHashMap<>();
        typeSummary.putAll(typeCounts);
        typeSummary.put("arrays", arrayCount);
        // ClassRecord values are listed under the key Class.class.
        typeSummary.put(Class.class, classCount);
        typeSummary.put("nulls", nullCount);
        typeSummary.put("oids", oidCount);

        System.out.println("=========== ====================================");
        System.out.println("Count       Type");
        System.out.println("=========== ====================================");
        printTable(typeSummary);
        System.out.println("=========== ====================================");
        System.out.println();

        LinkedHashMap<String, Integer> fieldSummary = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> entry : fieldCounts.entrySet()) {
            FieldIdentifier field = traceIndex.getField(entry.getKey());
            assert field != null : "Expected non-null field";
            String fieldName = field.getClassName() + "." + field.getFieldName();
            int count = entry.getValue();
            // Only fields with at least one put get their own row; the rest are folded into one
            // summary row with count 0, which sorts after them, e.g. 50 fields with 3 written give
            // "(all other 47 fields)".
            if (count > 0) {
                fieldSummary.put(fieldName, count);
            }
        }
        int nSkippedFields = fieldCounts.size() - fieldSummary.size();
        fieldSummary.put(String.format("(all other %d fields)", nSkippedFields), 0);
        System.out.println("=========== ====================================");
        System.out.println("Puts        Field");
        System.out.println("=========== ====================================");
        printTable(fieldSummary);
        System.out.println("=========== ====================================");
        System.out.println();

        LinkedHashMap<String, Integer> methodSummary = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> entry : methodCounts.entrySet()) {
            MethodIdentifier method = traceIndex.getMethod(entry.getKey());
            assert method != null : "Expected non-null method";
            String methodName = method.className + "." + method.methodName + method.descriptor;
            int count = entry.getValue();
            // Zero-count methods are folded into one summary row in the same way as the fields
            // above.
            if (count > 0) {
                methodSummary.put(methodName, count);
            }
        }
        int nSkippedMethods = methodCounts.size() - methodSummary.size();
        methodSummary.put(String.format("(all other %d methods)", nSkippedMethods), 0);
        System.out.println("=========== ====================================");
        System.out.println("Invocations Method");
        System.out.println("=========== ====================================");
        printTable(methodSummary);
        System.out.println("=========== ====================================");
        System.out.println();
    }

    private static void printTable(LinkedHashMap<?, Integer> table) {
        // The comparator puts larger counts first, and the stream sort is stable, so equal counts
        // keep map order; each count is right-aligned in 11 columns to fit under the "==========="
        // header column.
        table.entrySet().stream().sorted((o1, o2) -> o2.getValue() - o1.getValue()).forEach(e -> System.out.printf("%11d %s%n", e.getValue(), e.getKey()));
    }

    /**
     * One method record raises the method's count by one and passes the receiver, the result and
     * every argument to the value tallies, so a single record can add to several counters.
     * methodId must have been seeded by beginTape; otherwise get returns null and unboxing it
     * throws NullPointerException.
     */
    public final void visitRecord(int threadId, long clock, long callerClock, int methodId, int flags, TapeValue result, @Nullable ReferenceRecord thisRef, TapeValue[] arguments) {
        recordNullable(thisRef);
        methodCounts.put(methodId, methodCounts.get(methodId) + 1);
        recordValue(result);
        for (TapeValue value : arguments) {
            recordValue(value);
        }
    }

    /**
     * Field counterpart of visitRecord: one put per record, plus the receiver and the stored
     * value; fieldId must have been seeded by beginTape for the same unboxing reason.
     */
    public final void visitSimpleRecord(int threadId, long clock, long callerClock, int fieldId, @Nullable ReferenceRecord thisRef, TapeValue value) {
        recordNullable(thisRef);
        fieldCounts.put(fieldId, fieldCounts.get(fieldId) + 1);
        recordValue(value);
    }

    @Override
    public final void beginRecord(long bytesRead, int recordCount) {
        super.beginRecord(bytesRead, recordCount);
        // A record's size is known only when the next record begins, as the difference of the two
        // offsets; starts at 16, 40 and 90 give sizes 24 and 50, and the last record on the tape
        // is never measured.
        if (lastRecordOffset < 0) {
            lastRecordOffset = bytesRead;
        } else {
            int recordSize = (int) (bytesRead - lastRecordOffset);
            lastRecordOffset = bytesRead;
            recordSizes.add(recordSize);
        }
    }

    private void recordNullable(@Nullable ReferenceRecord thisRef) {
        // An absent 'this' reference counts as a null; a present one is tallied by recordValue.
        if (thisRef == null) {
            nullCount++;
        } else {
            recordValue(thisRef);
        }
    }

    private void recordValue(TapeValue argument) {
        // A ReferenceRecord instance is tallied under oids. The nulls count holds only Java nulls inside
        // a ValueRecord and absent 'this' references.
        if (argument instanceof ReferenceRecord) {
            oidCount++;
        } else if (argument instanceof ValueRecord) {
            Object valueObject = ((ValueRecord) argument).value;
            if (valueObject == null) {
                nullCount++;
            } else {
                Class<?> type = valueObject.getClass();
                Integer count = typeCounts.get(type);
                if (count == null) {
                    count = Integer.valueOf(0);
                }
                typeCounts.put(type, count + 1);
            }
        } else if (argument instanceof ClassRecord) {
            classCount++;
        } else {
            // Any value that is not a reference, value or class record is handled as an array; its
            // elements are tallied recursively, so each nested array adds one to arrayCount and
            // its leaves count under their own kinds.
            assert argument instanceof ArrayRecord : String.format("Expected value of type TapeArray but got %s", argument.getClass().getName());
            for (TapeValue element : ((ArrayRecord) argument).elements) {
                recordValue(element);
            }
            arrayCount++;
        }
    }
}
