/*
 * Holds the facts recorded for one class: checksum, reference count, modifiers, constructor
 * visibility, classpath and Spring flags, outer class, parents, per-method MethodInfo2 entries and
 * a Dictionary. Instances come only from the Builder, which copies parents and methods into
 * unmodifiable collections so later changes to the caller's collections do not reach a built
 * object. Most fields are final, but refcount and inAppClasspath stay writable after construction.
 * equals and hashCode cover every field except the derived hash.
 */
package com.zalviren.classmodel;

import com.zalviren.indexer.Dictionary;
import com.zalviren.indexer.MethodSignature;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.util.Strings;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ClassInfo {

    public final long checksum;
    /**
     * Because this field and inAppClasspath take part in equals and hashCode, changing either one
     * changes the hash code of an instance that is already stored in a hash-based collection.
     */
    public int refcount;
    public final int modifiers;

    public final boolean hasPublicConstructors;
    public final boolean hasPackageConstructors;

    public boolean inAppClasspath;
    public final boolean springConfiguration;

    /** The name of the immediate outer class, or null if this class is not nested. */
    public final String outerClass;

    /** The names of the direct parents: the super-class (0 or 1 class)
     *  followed by the implemented interfaces.
     */
    public final Collection<String> parents;

    /** Information about the methods of this class. */
    public final Map<MethodSignature, MethodInfo2> methods;

    public final Dictionary dictionary;

    /**
     * Derived only from checksum, so leaving it out of equals and hashCode keeps them consistent.
     */
    public final int hash;

    static {
        LoggerFactory.getLogger(ClassInfo.class);
    }

    private ClassInfo(
        final long checksum,
        final int refcount,
        final int modifiers,
        final boolean hasPublicConstructors,
        final boolean hasPackageConstructors,
        final boolean inAppClasspath,
        final boolean springConfiguration,
        final String outerClass,
        final Collection<String> parents,
        final Map<MethodSignature, MethodInfo2> methods,
        final Dictionary dictionary) {

        this.checksum = checksum;
        this.refcount = refcount;
        this.modifiers = modifiers;
        this.hasPublicConstructors = hasPublicConstructors;
        this.hasPackageConstructors = hasPackageConstructors;
        this.inAppClasspath = inAppClasspath;
        this.springConfiguration = springConfiguration;
        this.outerClass = outerClass;
        this.parents = parents;
        this.methods = methods;
        this.dictionary = dictionary;
        // Built from the decimal text of the checksum, which begins with '-' when the checksum is
        // negative.
        this.hash = Strings.pickIndex(Long.toString(checksum), 5, 0, 1, false);
    }

    @Override
    public String toString() {

        final StringBuilder buf = new StringBuilder();
        buf.append("Class information: ");
        buf.append("checksum=");
        // Printed in hexadecimal here, although hash is derived from the decimal form.
        buf.append(Long.toHexString(checksum));
        buf.append("; refcount="); buf.append(refcount);
        // Modifier.toString renders the flag bits as keywords, e.g. 0x11 becomes "public final";
        // with no modifiers it yields an empty string, leaving "; ; " in the text.
        buf.append("; "); buf.append(Modifier.toString(modifiers));

        if (hasPublicConstructors) buf.append("; has public constructors");
        if (hasPackageConstructors) buf.append("; has package-visible constructors");
        if (inAppClasspath) buf.append("; is in app classpath");
        if (springConfiguration) buf.append("; is a Spring configuration");
        if (outerClass != null) { buf.append("; outer class="); buf.append(outerClass); }

        buf.append("; parents="); buf.append(parents);
        buf.append("; methods="); buf.append(methods);
        buf.append("; dictionary="); buf.append(dictionary);

        return buf.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof ClassInfo)) return false;
        final ClassInfo that = (ClassInfo)other;

        // Compares every field except hash, matching the field list used by hashCode.
        if (this.refcount != that.refcount) return false;
        if (this.checksum != that.checksum) return false;
        if (this.modifiers != that.modifiers) return false;
        if (this.hasPublicConstructors != that.hasPublicConstructors) return false;
        if (this.hasPackageConstructors != that.hasPackageConstructors) return false;
        if (this.inAppClasspath != that.inAppClasspath) return false;
        if (this.springConfiguration != that.springConfiguration) return false;

        if (!Objects.equals(this.outerClass, that.outerClass)) return false;
        if (!Objects.equals(this.parents, that.parents)) return false;
        if (!Objects.equals(this.methods, that.methods)) return false;
        if (!Objects.equals(this.dictionary, that.dictionary)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            this.checksum, this.refcount,
            this.modifiers,
            this.hasPublicConstructors, this.hasPackageConstructors,
            this.inAppClasspath, this.springConfiguration,
            this.outerClass, this.parents, this.methods, this.dictionary);
    }


    /**
     * Unset fields keep Java defaults: zero, false, a null outerClass, empty parents and methods,
     * and Dictionary.empty(). Each build takes fresh copies, so one builder can produce several
     * independent instances.
     */
    public static final class Builder {

        private long checksum;
        private int refcount;
        private int modifiers;
        private boolean hasPublicConstructors;
        private boolean hasPackageConstructors;
        private boolean inAppClasspath;
        private boolean springConfiguration;
        private String outerClass;
        /**
         * These defaults mean a build without setParents or setMethods yields empty collections
         * instead of null, since the ArrayList and HashMap copies in build would throw
         * NullPointerException on null.
         */
        private Collection<String> parents = Collections.emptyList();
        private Map<MethodSignature, MethodInfo2> methods = Collections.emptyMap();
        private Dictionary dictionary = Dictionary.empty();

        public Builder setRefcount(final int refcount) { this.refcount = refcount; return this; }
        public Builder setChecksum(final long checksum) { this.checksum = checksum; return this; }
        public Builder setModifiers(final int modifiers) { this.modifiers = modifiers; return this; }

        public Builder setHasPublicConstructors(final boolean hasPublicConstructors) {
            this.hasPublicConstructors = hasPublicConstructors; return this;
        }

        public Builder setHasPackageConstructors(final boolean hasPackageConstructors) {
            this.hasPackageConstructors = hasPackageConstructors; return this;
        }

        public Builder setInAppClasspath(final boolean inAppClasspath) {
            this.inAppClasspath = inAppClasspath; return this;
        }

        public Builder setSpringConfiguration(final boolean springConfiguration) {
            this.springConfiguration = springConfiguration; return this;
        }

        public Builder setOuterClass(final String outerClass) {
            this.outerClass = outerClass; return this;
        }

        public Builder setParents(final Collection<String> parents) {
            this.parents = parents; return this;
        }

        public Builder setMethods(final Map<MethodSignature, MethodInfo2> methods) {
            this.methods = methods; return this;
        }

        public Builder setDictionary(final Dictionary dictionary) {
            this.dictionary = dictionary; return this;
        }

        public ClassInfo build() {
            return new ClassInfo(
                checksum, refcount, modifiers,
                hasPublicConstructors, hasPackageConstructors,
                inAppClasspath, springConfiguration,
                outerClass,
                Collections.unmodifiableList(new ArrayList<>(parents)),
                Collections.unmodifiableMap(new HashMap<>(methods)),
                dictionary);
        }
    }
}
