package com.zalviren.cover.ris.runtime.classinfo;

/** A wrapper to reflect a class' accessibility from a class defined elsewhere. */
public final class Accessibility {
    /** for JCL internal classes */
    public static final Accessibility JCL_INTERNAL = new Accessibility("JCL internal class", false, false);

    static {
        new Accessibility("local/anon/priv class", true, false);
    }

    /** for classes that can't be accessed from the target */
    public static final Accessibility INACCESSIBLE = new Accessibility("inaccessible from target", false, false);

    public static final Accessibility ACCESSIBLE = new Accessibility("yes", true, true);

    /** Short description of the accessibility */
    public final String description;
    /**
     * JCL_INTERNAL, INACCESSIBLE and custom entries set all three flags false; only ACCESSIBLE is
     * accessible.
     */
    public final boolean localOrPrivate;
    public final boolean accessible;
    public final boolean reachable;

    private Accessibility(final String description, final boolean localOrPrivate, final boolean accessible) {
        this.description = description;
        this.localOrPrivate = localOrPrivate;
        this.accessible = accessible;
        // A local or private class counts as reachable even when it is not accessible.
        this.reachable = localOrPrivate || accessible;
    }

    /**
     * Custom entries are neither local/private nor accessible, so they are never reachable.
     */
    public static Accessibility custom(final String description) {
        return new Accessibility(description, false, false);
    }

    @Override
    public String toString() {
        return description;
    }
}
