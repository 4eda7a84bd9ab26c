/*
 * Read side of the index store: queries for its state and format version plus lookups of file
 * entries, class info, child lists, factories and administrative sets. close does nothing unless
 * an implementation overrides it. Version checks accept 5 and 6 for the range test and only 6 for
 * isVersionSix.
 */
package com.zalviren.codec;

import com.zalviren.fuzztest.store.model.FileEntry;
import com.zalviren.classmodel.ClassInfo;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ReadableStore extends Closeable {
    //
    // State querying methods.
    //
    @Override
    default void close() {
        // Intentionally blank
    }

    boolean isEmpty();

    boolean hasClassInfo();

    int getVersion();

    //
    // Methods for retrieving values.
    //
    FileEntry getFileEntry(String key);

    ClassInfo getClassInfo(String normalisedName);

    Collection<String> getChildren(String key);

    Set<String> getFactories(String key);

    Collection<String> getDubiousClasses();

    List<String> getIndexedFiles();

    Collection<String> getSpringConfigurations();

    default boolean isVersionInRange() {
        final int ver = getVersion();
        return (ver >= 5 && ver <= 6);
    }

    default boolean isVersionSix() {
        return (getVersion() == 6);
    }
}
