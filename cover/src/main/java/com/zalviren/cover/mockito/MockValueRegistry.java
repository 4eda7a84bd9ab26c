/*
 * Keeps dependency-value pairs in insertion order and answers lookups with a linear scan, so
 * duplicate keys are all kept and the earliest added one wins.
 */
package com.zalviren.cover.mockito;

import com.zalviren.tir.Dependency;
import com.zalviren.tir.injection.ValueRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Value registry for mocks. */
public final class MockValueRegistry implements ValueRegistry {
    private static final class MockValueEntry {
        public final Dependency key;
        public final Object value;

        private MockValueEntry(Dependency key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    private final List<MockValueEntry> entries = new ArrayList<>();

    public void add(Dependency key, Object value) {
        entries.add(new MockValueEntry(key, value));
    }

    @Nullable
    @Override
    public Object lookup(Dependency key) {
        // A key with a null qualifier matches any entry of equal type, whatever that entry's
        // qualifier, e.g. it returns the first value added for that type.
        return entries.stream()
                .filter(
                        entry ->
                                key.type.equals(entry.key.type)
                                        && (key.qualifier == null || key.qualifier.equals(entry.key.qualifier)))
                .map(entry -> entry.value)
                .findFirst()
                .orElse(null);
    }

    /**
     * Neither method removes entries, so values stay for the registry's lifetime.
     */
    public void clear() {}

    public void flush() {}
}
