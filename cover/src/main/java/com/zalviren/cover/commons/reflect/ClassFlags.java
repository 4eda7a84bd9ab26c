package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Encapsulates information about a specific class.
 */
public final class ClassFlags {
    @JsonIgnore
    private Modifiers kind;

    @JsonIgnore
    private boolean allowPrivate;

    @JsonIgnore
    private boolean allowStatic;

    /**
     * The shared default uses Modifiers.NO_MODIFIERS with private and static both disallowed. Every field
     * carries JsonIgnore.
     */
    @JsonIgnore
    public static final ClassFlags DEFAULT =
            new ClassFlags(Modifiers.NO_MODIFIERS, false, false);

    public ClassFlags(final Modifiers kind, final boolean allowPrivate, final boolean allowStatic) {
        this.kind = kind;
        this.allowPrivate = allowPrivate;
        this.allowStatic = allowStatic;
    }
}
