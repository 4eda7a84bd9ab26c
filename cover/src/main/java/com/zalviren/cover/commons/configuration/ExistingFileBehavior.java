package com.zalviren.cover.commons.configuration;

/**
 * Indicates whether existing test cases should be merged, replaced or left as-is.
 */
public enum ExistingFileBehavior {
    /**
     * Indicates that existing test cases should be updated with newly generated test cases.
     */
    MERGE,
    /**
     * Indicates that existing test cases should be replaced by newly generated test cases.
     */
    REPLACE,
    /**
     * Indicates that no operations should be performed on existing test cases.
     */
    NOOP,
}
