/*
 * Adds the mutating counterparts to ReadableStore: writing the version, resetting, and putting or
 * removing the entries that the read methods return, such as file entries, class info, children,
 * factories and the administrative string collections.
 */
package com.zalviren.codec;

import com.zalviren.fuzztest.store.model.FileEntry;
import com.zalviren.classmodel.ClassInfo;

import java.util.Collection;
import java.util.Set;

public interface WritableStore extends ReadableStore {

    //
    // Mutation methods.
    //

    void writeVersion();
    void reset();

    void putFileEntry(String key, FileEntry value);

    void putClassInfo(String normalisedName, ClassInfo classInfo);

    void removeClassInfo(String key);
    void removeFileEntry(String key);

    void putChildren(String key, Collection<String> value);

    void putFactories(String key, Set<String> value);

    void putSpringConfigurations(Collection<String> values);

    void putDubiousClasses(Collection<String> values);
}
