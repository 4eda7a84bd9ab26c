package com.zalviren.combiner.jacocoutils;

/**
 * Marks code as generated.
 */
public @interface Generated {
}
