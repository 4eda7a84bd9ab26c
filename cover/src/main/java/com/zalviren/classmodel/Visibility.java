package com.zalviren.classmodel;

/** The visibility of a class. */
public enum Visibility {
    PRIVATE, PACKAGE, PUBLIC;

    /**
     * Returns the more restrictive of the two by declaration order PRIVATE < PACKAGE < PUBLIC;
     * PUBLIC merged with PACKAGE gives PACKAGE.
     */
    final Visibility merge(final Visibility that) {
        return values()[Integer.min(this.ordinal(), that.ordinal())];
    }
}
