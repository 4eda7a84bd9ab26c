/*
 * Names the ways a class can relate to the shadow field and accessor methods. Each constant
 * carries flags that ShadowClassVisitor reads to decide what to add to the class.
 */
package com.zalviren.shaded.cover.ris.transform;

/**
 * Constructs to describe the result of shadow transformation of a single class.
 */
public enum ShadowKind {

    /**
     * Columns are description, instrument flag, defines field, inherits field, defines method,
     * implements shadowed; only the three SUPER_ kinds define the field and only the two INHERITS
     * kinds inherit it.
     */
    PRISTINE("pristine", true, false, false, false, false),
    RETRANSFORMED_INTERFACE("retransformed interface", true, false, false, false, false),
    RETRANSFORMED_CLASS("retransformed class", true, false, false, false, false),
    NONE("none", true, false, false, true, true),
    INTERFACE("interface", true, false, false, false, true),
    SUPER_RETRANSFORMED("retransformed superclass", true, true, false, true, true),
    SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED("super has no shadow, implements retransformed iface", true, true, false, true, true),
    SUPER_NOSHADOW("super has no shadow", true, true, false, true, true),
    INHERITS_IMPLEMENTS_RETRANSFORMED("inherits shadow, implements retransformed iface", true, false, true, false, false),
    INHERITS("inherits shadow", true, false, true, false, false);

    public final String description;
    public final boolean doInstrument;
    public final boolean definesShadowField;
    public final boolean inheritsShadowField;
    public final boolean definesNewMethod;
    public final boolean implementsShadowed;

    ShadowKind(
        final String description,
        final boolean inst,
        final boolean definesField,
        final boolean inheritField,
        final boolean definesMethod,
        final boolean implS) {

        // Checked when the enum is initialized with assertions on; every SUPER_ row satisfies it
        // by also defining the method.
        assert !definesField || definesMethod : "If a class defines new field, then it must also define the new method";

        this.description = description;
        this.doInstrument = true;
        this.definesShadowField = definesField;
        this.inheritsShadowField = inheritField;
        this.definesNewMethod = definesMethod;
        this.implementsShadowed = implS;
    }

    /**
     * Log messages therefore show the description, for example "super has no shadow".
     */
    @Override
    public final String toString() {
        return this.description;
    }
}
