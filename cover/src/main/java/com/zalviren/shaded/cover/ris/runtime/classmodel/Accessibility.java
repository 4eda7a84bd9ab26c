package com.zalviren.shaded.cover.ris.runtime.classmodel;

/** Describes the accessibility of a class, with a description. */
public final class Accessibility {
    /** A literal description. */
    public final String description;

    public final boolean localOrPrivate;

    public final boolean accessibleFromTarget;

    /** Set when either of the two flags above is set. */
    public final boolean requiresAccessCheck;

    /** Whether constructors and methods get entry and exit hooks: only when an access check is required. */
    public final boolean instrumentConstructors;

    public final boolean instrumentMethods;

    /** Why constructors and methods get no hooks. */
    public final String exclusionReason;

    /** Constructs a new instance using the listed values. */
    private Accessibility(String description, boolean localOrPrivate, boolean accessibleFromTarget) {
        this.description = description;
        this.localOrPrivate = localOrPrivate;
        this.accessibleFromTarget = accessibleFromTarget;
        // Either flag makes an access check required.
        this.requiresAccessCheck = localOrPrivate || accessibleFromTarget;
        this.instrumentConstructors = requiresAccessCheck;
        this.instrumentMethods = requiresAccessCheck;
        this.exclusionReason = description;
    }

    /**
     * Construct a new instance with a literal description; both flags are false.
     */
    public static Accessibility fromDescription(String description) {
        // Both flags are false here, so requiresAccessCheck is false too.
        return new Accessibility(description, false, false);
    }

    @Override
    public final String toString() {
        return description;
    }

    /** Described as "yes", with both flags set. */
    public static final Accessibility ACCESSIBLE = new Accessibility("yes", true, true);

    /** When the class is not accessible from the target. */
    public static final Accessibility INACCESSIBLE = new Accessibility("inaccessible from target", false, false);

    /** A JCL internal class. */
    public static final Accessibility JCL_INTERNAL = new Accessibility("JCL internal class", false, false);

    static {
        new Accessibility("local/anon/priv class", true, false);
    }
}
