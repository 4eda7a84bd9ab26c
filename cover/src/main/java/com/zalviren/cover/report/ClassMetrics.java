/*
 * Holds one class's test-generation counts in the shape written to JSON. The constructor folds
 * lists of CodeMetrics into code-to-count sorted maps, and Jackson writes the fields in the fixed
 * order below, dropping empty maps.
 */
package com.zalviren.cover.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.SortedMap;

/**
 * These are the serialized names after Report's naming strategy lowercases the first letter, so
 * field PerMethodOutcome appears as perMethodOutcome.
 */
@JsonPropertyOrder( {
        "methodsCount" ,
        "completeTestCount" ,
        "incompleteTestCount" ,
        "perMethodTestability" ,
        "perMethodOutcome" ,
        "perTestOutcome" ,
        "warnings"
} )
public class ClassMetrics
{
    // Left out of the JSON because StructuredReport already uses this value as the key of its
    // Classes map.
    @JsonIgnore
    public final String Class;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> PerMethodTestability;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> PerMethodOutcome;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> PerTestOutcome;
    // Plain counts carry no NON_EMPTY rule, so they are written even when zero.
    public final long CompleteTestCount;
    public final long IncompleteTestCount;
    public final long MethodsCount;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> Warnings;

    // Lets Jackson construct an instance when reading JSON back; every field starts null or zero.
    @SuppressWarnings( "unused" )
    public ClassMetrics()
    {
        this.Class = null;
        PerMethodOutcome = null;
        PerTestOutcome = null;
        PerMethodTestability = null;
        CompleteTestCount = 0;
        this.IncompleteTestCount = 0;
        this.MethodsCount = 0;
        this.Warnings = null;
    }

    public ClassMetrics( String className , List<CodeMetrics> perMethodTestability , List<CodeMetrics> perMethodOutcome , List<CodeMetrics> perTestOutcome , long completeTestCount , long incompleteTestCount , long methodsCount , List<CodeMetrics> warnings )
    {
        this.Class = className;
        this.PerMethodTestability = CodeMetrics.toSortedMap( perMethodTestability );
        this.PerMethodOutcome = CodeMetrics.toSortedMap( perMethodOutcome );
        this.PerTestOutcome = CodeMetrics.toSortedMap( perTestOutcome );
        this.CompleteTestCount = completeTestCount;
        this.IncompleteTestCount = incompleteTestCount;
        this.MethodsCount = methodsCount;
        this.Warnings = CodeMetrics.toSortedMap( warnings );
    }
}
