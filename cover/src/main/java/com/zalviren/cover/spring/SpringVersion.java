package com.zalviren.cover.spring;

/**
 * The version of the Spring framework in use (if any).
 */
public enum SpringVersion {

    /** A Spring 5.x version is in use */
    SPRING_5,

    /** A Spring 4.x version is in use */
    SPRING_4,

    /** There is no Spring framework in use */
    NON_SPRING;

    /**
     * Look at a class loader and determine if a version of the Spring framework
     * is present, and if a Spring version is present, determine the major
     * version in use.
     *
     * @param loader the class loader to be searched
     * @return the result of the scan
     */
    public static SpringVersion check(ClassLoader loader) {
        // Spring core is checked first so that the version probes only run when core is present.
        // Spring 5 is tested before Spring 4, so a loader that satisfies both probes reports
        // SPRING_5.
        if (!SpringReflection.isSpringCorePresent(loader)) {
            return NON_SPRING;
        } else if (SpringReflection.isSpringCore5Present(loader)) {
            return SPRING_5;
        } else if (SpringReflection.isSpringFour(loader)) {
            return SPRING_4;
        } else {
            // Spring core is present but neither major version is recognised, which is reported
            // the same as no Spring at all.
            return NON_SPRING;
        }
    }
}
