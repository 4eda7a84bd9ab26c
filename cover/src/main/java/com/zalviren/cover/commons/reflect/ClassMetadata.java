package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Class reflection metadata
 */
public class ClassMetadata {
    @JsonIgnore
    public final Modifiers classModifiers;

    @JsonIgnore
    public final boolean isLocal;

    @JsonIgnore
    public final boolean isAnonymous;

    /**
     * All fields are final, so an instance never changes after construction.
     */
    public ClassMetadata(Modifiers classModifiers, boolean isLocal, boolean isAnonymous) {
        this.classModifiers = classModifiers;
        this.isLocal = isLocal;
        this.isAnonymous = isAnonymous;
    }

    /**
     * Empty metadata to fall back on when we cannot or are unwilling to
     * find any metadata.
     */
    @JsonIgnore
    public static final ClassMetadata NO_METADATA =
        new ClassMetadata(Modifiers.NO_MODIFIERS, false, false);
}
