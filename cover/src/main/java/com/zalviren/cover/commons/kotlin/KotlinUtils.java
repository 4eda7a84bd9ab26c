package com.zalviren.cover.commons.kotlin;

/**
 * Various Kotlin utilities which help translating Kotlin constructs to Java ones (and hence are of
 * interest to us) or don't translate that well.
 */
public class KotlinUtils {
    private KotlinUtils() {
        // no instances please
    }

    /**
     * Check whether {@code candidate} is a named class constant which is a Kotlin construct that
     * doesn't translate to anything useful in Java.
     *
     * @param candidate Name of candidate class constant
     * @return True if the supplied {@code candidate} is a useless class constant
     */
    public static boolean isUselessKotlinClassConstant(String candidate) {
        // Exact, case-sensitive match; the literal comes first so a null candidate returns false
        // instead of throwing.
        return "<set-?>".equals(candidate);
    }
}
