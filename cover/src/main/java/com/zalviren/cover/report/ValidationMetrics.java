/*
 * Holds the names of failing tests, wrapped read-only; the list is omitted from the JSON when
 * empty.
 */
package com.zalviren.cover.report;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.List;

public class ValidationMetrics
{
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final List<String> failingTests;

    @SuppressWarnings( "unused" )
    public ValidationMetrics()
    {
        failingTests = null;
    }

    public ValidationMetrics( List<String> failingTests )
    {
        // A view, not a copy; a null list throws.
        this.failingTests = Collections.unmodifiableList( failingTests );
    }
}
