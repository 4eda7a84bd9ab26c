package com.zalviren.cover.ris.printer;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.InstanceMethodReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.text.StringFormat;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.runtime.RuntimeSignature;
import com.zalviren.cover.ris.runtime.io.InvocationCountReader;
import com.zalviren.cover.ris.runtime.io.SignatureReader;
import com.zalviren.cover.ris.runtime.io.TraceReader;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Lookup tables keyed by member index, built once from the signature section and then the
 * invocation-count section of a trace. Iteration follows reader order.
 */
public class TraceIndex {
    private static final Logger logger = LoggerFactory.getLogger(TraceIndex.class);

    private final Map<Integer, RuntimeSignature> infos = new LinkedHashMap<>();
    private final Map<Integer, MethodSignature> methods = new LinkedHashMap<>();
    private final Map<Integer, InstanceMethodReference> fields = new LinkedHashMap<>();
    private final Map<Integer, Integer> invocationCounts = new LinkedHashMap<>();

    public TraceIndex(TraceReader reader) {
        // Signatures are read before counts, and each reader is closed before the next one is
        // opened.
        try (SignatureReader signatures = reader.readSignatures()) {
            for (RuntimeSignature info : signatures) {
                // For a repeated index, the later signature replaces the earlier one in infos and
                // in the map of its own kind.
                if (this.infos.containsKey(info.index)) {
                    StringFormat.format("%08x", new Object[]{info.index});
                }
                this.infos.put(info.index, info);

                // Each signature lands in exactly one of fields or methods, chosen by its kind.
                if (info.kind.isField()) {
                    InstanceMethodReference field = new InstanceMethodReference(info.className, info.memberName);
                    this.fields.put(info.index, field);
                } else {
                    MethodSignature method = MethodSignature.of(info.className, info.memberName, info.descriptor);
                    this.methods.put(info.index, method);
                }
            }
        }

        try (InvocationCountReader counts = reader.readInvocationCounts()) {
            for (InvocationCountReader.Entry entry : counts) {
                // A repeated member index keeps the last count read.
                this.invocationCounts.put(entry.memberIndex, entry.count);
            }
        }
    }

    public final int size() {
        // Counts distinct indexes, fields and methods together.
        return this.infos.size();
    }

    @Nullable
    public final RuntimeSignature getInfo(int memberIndex) {
        return this.infos.get(memberIndex);
    }

    @Nullable
    public final MethodSignature getMethod(int memberIndex) {
        return this.methods.get(memberIndex);
    }

    @Nullable
    public final InstanceMethodReference getField(int memberIndex) {
        return this.fields.get(memberIndex);
    }

    public final int getCount(int memberIndex) {
        // Members missing from the count section report 0.
        return this.invocationCounts.getOrDefault(memberIndex, 0);
    }

    // signatures

    public final Collection<RuntimeSignature> getInfos() {
        return this.infos.values();
    }

    public final Collection<MethodSignature> getMethods() {
        return this.methods.values();
    }

    public final Collection<InstanceMethodReference> getFields() {
        return this.fields.values();
    }

    public final Set<MethodSignature> getCalledMethods() {
        // Only methods with a positive count are kept. Field indexes and counts without a
        // signature map to null in methods and are dropped.
        return this.invocationCounts.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .map(entry -> this.methods.get(entry.getKey()))
                .filter(Objects::nonNull)
                .collect(StreamCollectors.toSet());
    }
}
