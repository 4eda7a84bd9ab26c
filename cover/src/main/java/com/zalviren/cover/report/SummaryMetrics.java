/*
 * Holds run-wide totals for the report: code-to-count maps for method testability, method outcome,
 * test outcome, test validation and warnings, plus test, method and class counts. The maps are
 * final but the counts are public and mutable, so code holding an instance can adjust the totals
 * after construction.
 */
package com.zalviren.cover.report;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

@JsonPropertyOrder( {
        "classesCount" ,
        "methodsCount" ,
        "completeTestCount" ,
        "incompleteTestCount" ,
        "skeletonTestCount" ,
        "perMethodTestability" ,
        "perMethodOutcome" ,
        "perTestOutcome" ,
        "perTestValidation" ,
        "warnings"
} )
public class SummaryMetrics
{
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> PerMethodTestability;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> PerMethodOutcome;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> PerTestOutcome;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> PerTestValidation;
    // Non-final, unlike every other field here, and written even when zero because no NON_EMPTY
    // rule applies.
    public long CompleteTestCount;
    public long IncompleteTestCount;
    public long SkeletonTestCount;
    public long MethodsCount;
    public long ClassesCount;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> Warnings;

    // Starts from empty TreeMaps rather than null, so a summary built here can be filled in place
    // and is written with only the counts until entries are added.
    @SuppressWarnings( "unused" )
    public SummaryMetrics()
    {
        this.PerMethodTestability = new TreeMap<>();
        this.PerMethodOutcome = new TreeMap<>();
        this.PerTestOutcome = new TreeMap<>();
        this.PerTestValidation = new TreeMap<>();
        this.CompleteTestCount = 0;
        this.IncompleteTestCount = 0;
        this.SkeletonTestCount = 0;
        this.ClassesCount = 0;
        this.MethodsCount = 0;
        this.Warnings = new TreeMap<>();
    }

    // Every list must be non-null, since CodeMetrics.toSortedMap streams each one.
    public SummaryMetrics( List<CodeMetrics> perMethodTestability , List<CodeMetrics> perMethodOutcome , List<CodeMetrics> perTestOutcome , List<CodeMetrics> perTestValidation , long completeTestCount , long incompleteTestCount , long skeletonTestCount , long classesCount , long methodsCount , List<CodeMetrics> warnings )
    {
        this.PerMethodTestability = CodeMetrics.toSortedMap( perMethodTestability );
        this.PerMethodOutcome = CodeMetrics.toSortedMap( perMethodOutcome );
        this.PerTestOutcome = CodeMetrics.toSortedMap( perTestOutcome );
        this.PerTestValidation = CodeMetrics.toSortedMap( perTestValidation );
        this.CompleteTestCount = completeTestCount;
        this.IncompleteTestCount = incompleteTestCount;
        this.SkeletonTestCount = skeletonTestCount;
        this.ClassesCount = classesCount;
        this.MethodsCount = methodsCount;
        this.Warnings = CodeMetrics.toSortedMap( warnings );
    }

    // Sums two boxed counts, so 3 and 4 give 7. A null argument throws NullPointerException on
    // unboxing, and a sum past Long.MAX_VALUE wraps to a negative number. The (Long, Long) to Long
    // shape matches the remapping function of Map.merge.
    private static Long addTestabilityCount( Long a , Long b )
    {
        return a + b;
    }

    private static Long addOutcomeCount( Long a , Long b )
    {
        return a + b;
    }

    private static Long addTestOutcomeCount( Long a , Long b )
    {
        return a + b;
    }

    private static Long addValidationCount( Long a , Long b )
    {
        return a + b;
    }

    private static Long addWarningCount( Long a , Long b )
    {
        return a + b;
    }
}
