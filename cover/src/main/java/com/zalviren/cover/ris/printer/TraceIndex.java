/*
 * Builds lookup tables for a recording by reading its member table and then its hit counts, both
 * once, in the constructor. Each member goes into infos under its unique id, and also into either
 * fields or methods depending on whether its kind is a field. Hit counts are stored per member id,
 * and getCalledMethods joins them with methods to find the methods that ran. All maps are
 * LinkedHashMap, so the collections come back in read order; single lookups return null for
 * unknown ids and counts return 0.
 */
package com.zalviren.cover.ris.printer;

import com.zalviren.cover.commons.reflect.FieldIdentifier;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.recording.HitsReader;
import com.zalviren.cover.ris.runtime.recording.MembersReader;
import com.zalviren.cover.ris.runtime.recording.Recording;
import com.zalviren.cover.ris.runtime.util.StringFormat;

import java.io.IOException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TraceIndex {
    private static final Logger logger = LoggerFactory.getLogger(TraceIndex.class);

    private final Map<Integer, MethodId> infos = new LinkedHashMap<>();
    private final Map<Integer, MethodIdentifier> methods = new LinkedHashMap<>();
    private final Map<Integer, FieldIdentifier> fields = new LinkedHashMap<>();
    private final Map<Integer, Integer> invocationCounts = new LinkedHashMap<>();

    public TraceIndex(Recording reader) throws IOException {
        try (MembersReader signatures = reader.openMembersReader()) {
            for (MethodId info : signatures) {
                // A repeated id is only warned about: the later entry replaces the earlier one in
                // infos, but if the two entries differ in kind the earlier one stays in the other
                // map.
                if (this.infos.containsKey(info.uniqueId)) {
                    // The id is shown as eight hex digits, so 255 prints as "000000ff".
                    logger.warn("Repeated member index {} in trace signatures",
                            StringFormat.format("%08x", new Object[]{info.uniqueId}));
                }
                this.infos.put(info.uniqueId, info);

                if (info.kind.isField()) {
                    // The member's methodName is used as the field's name.
                    FieldIdentifier field = new FieldIdentifier(info.className, info.methodName);
                    this.fields.put(info.uniqueId, field);
                } else {
                    MethodIdentifier method = MethodIdentifier.of(info.className, info.methodName, info.descriptor);
                    this.methods.put(info.uniqueId, method);
                }
            }
        }

        try (HitsReader counts = reader.openHitsReader()) {
            for (HitsReader.Hit entry : counts) {
                // A later hit entry for the same member id overwrites the earlier count rather
                // than adding to it.
                this.invocationCounts.put(entry.memberId, entry.hitCount);
            }
        }
    }

    /**
     * Counts distinct ids, so a repeated member counts once.
     */
    public final int size() {
        return this.infos.size();
    }

    @Nullable
    public final MethodId getInfo(int memberIndex) {
        return this.infos.get(memberIndex);
    }

    @Nullable
    public final MethodIdentifier getMethod(int memberIndex) {
        return this.methods.get(memberIndex);
    }

    @Nullable
    public final FieldIdentifier getField(int memberIndex) {
        return this.fields.get(memberIndex);
    }

    public final int getCount(int memberIndex) {
        // Members that never appeared in the hit data report 0.
        return this.invocationCounts.getOrDefault(memberIndex, 0);
    }

    // signatures

    public final Collection<MethodId> getInfos() {
        // Returns the map's values view, not a copy.
        return this.infos.values();
    }

    public final Collection<MethodIdentifier> getMethods() {
        return this.methods.values();
    }

    public final Collection<FieldIdentifier> getFields() {
        return this.fields.values();
    }

    public final Set<MethodIdentifier> getCalledMethods() {
        // Keeps only ids with a positive count that resolve to a method; field ids and ids missing
        // from the member table are dropped.
        return this.invocationCounts.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .map(entry -> this.methods.get(entry.getKey()))
                .filter(Objects::nonNull)
                .collect(StreamCollectors.toSet());
    }
}
